/*
 * Holds the application's single core instance and its startup sequence. main checks the license,
 * creates the instance and opens the UI unless -headless is given; the constructor registers
 * options, creates the SQL DAO manager, builds the DataStoreList on it and starts the background
 * processor. The instance also runs an optional listener for incoming files, whose directory is
 * added as a store, and a batch-processing switch persisted in user preferences. Helpers build the
 * About text from the version, build time, database, JVM and license details. License checks use
 * the static key and blacklist sets through one shared validation function.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import spry.input.DataFile;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.qlc.dao.DaoSingletonManager;
import spry.qlc.dao.SqlDaoManager;
import spry.server.ListenServer;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.VersionFile;

public class StdfFileManager {

    public static final String appNameForLicense = "QuickLoadCentral";

    public static final String app = "QuickLoad-Central";

    /**
     * Port the ListenServer is started on by enableFileListener.
     */
    private static final int SERVER_PORT = 26094;

    public static final int debug = 0;

    public static final String ONLY_SHOW_FILTERED = "Only Show Files When Filter is Set";

    public static final String YIELD_TOOL_MODE = "Save All Data in DB (Postgres Only)";
    public static final String REPORT_LOGGING = "Extra Logging of Report Generation";
    public static final String REMEMBER_GENERATED = "Remember Generated Files";
    //keys accepted when validating the license serial number
    private static Set<Long> keys = new TreeSet<Long>();

    static {
        keys.add(666808669L);
        keys.add(800974417L);
        keys.add(426635154782039L);
        keys.add(346992021571266L);
        keys.add(399468994638498L);
        keys.add(499904201081393L);
    }

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static StdfFileManager instance = null;
    Logger logger = Logger.getLogger("spry.filemanager");
    DataStoreList storeList;
    /**
     * Field initializers run before the constructor body, so sbp and reportRunner are already set
     * when the constructor calls sbp.init.
     */
    StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
    ReportRunner reportRunner = ReportRunner.getReportRunner();

    /**
     * Built once in the static block after both sets are filled; main hands it to the license
     * error dialog, and getValidation exposes it to subclasses and the package.
     */
    private static Function<BigInteger, Boolean> validationCall;

    private DaoSingletonManager daoManager = null;

    private static final long apiKey = 427817604796220L;

    //serial numbers that are always rejected
    static Set<BigInteger> blackList = new TreeSet<>();

    static {
        blackList.add(BigInteger.valueOf(287464175233613L));
        blackList.add(BigInteger.valueOf(116742323917899L));
        // Static blocks run in source order, so keys is populated before this lambda is created;
        // the lambda reads both sets only when it is called.
        validationCall = (bi) -> LicenseChecker.VerifyValidSerialNumber(bi, keys, blackList, apiKey);
    }

    private StdfFileManager() {
        NewOptionsManager.getInstance().createOption("Remove Deleted Files From Dashboard", true, null);
        NewOptionsManager.getInstance().createOption(YIELD_TOOL_MODE, false, null);
        NewOptionsManager.getInstance().createOption(REPORT_LOGGING, false, null);
        NewOptionsManager.getInstance().createOption(REMEMBER_GENERATED, true, null);

        // The DAO manager must exist before DataStoreList is built on it; reversing these lines
        // would hand the store list null.
        initializeDaos();

        storeList = new DataStoreList(daoManager);

        // The processor is initialised with the store list before it is started in the background.
        sbp.init(storeList);
        sbp.runInBackground();

        storeList.logCounts();

    }

    void enableFileListener() {
        File fileInput = new File(FileUtils.getAppDir(), "server_incoming");
        // A plain file at the incoming path is deleted and replaced by a directory, so the
        // listener and the store list are given a directory.
        if (fileInput.exists() && !fileInput.isDirectory()) {
            fileInput.delete();
        }
        if (!fileInput.exists()) {
            fileInput.mkdir();
        }
        ListenServer listener = ListenServer.getInstance();
        listener.run(fileInput, SERVER_PORT);
        // The incoming directory is also registered as a data store with the store list.
        storeList.addStores(ImmutableList.of(fileInput));
    }

    void disableFileListener() {
        // Stops the shared ListenServer; nothing here removes the incoming directory from the
        // store list.
        ListenServer listener = ListenServer.getInstance();
        listener.stop();
    }

    public void initializeDaos() {
        // Replaces the field with a new SqlDaoManager; a DataStoreList already built keeps the
        // manager object it was given.
        daoManager = new SqlDaoManager();
    }

    public String getAboutString() {
        String vm = System.getProperty("java.vm.version");
        String java = System.getProperty("java.version");
        String home = System.getProperty("java.home");
        // Null when no serial is found; the text then shows "Unknown", and the expiration lookup
        // receives null.
        BigInteger licNum = LicenseChecker.findSerialNumber(appNameForLicense);

        String lineSeparator = System.getProperty("line.separator");

        StringBuilder b = new StringBuilder();
        b.append(app);
        b.append(" version ");
        b.append(getVersion());
        b.append(lineSeparator);
        b.append("Copyright Example Software Inc, 2012-2025");
        b.append(lineSeparator);
        b.append("Built ");
        b.append(makeBuildDate());
        b.append(lineSeparator);
        b.append("Current database ");
        b.append(DatabaseConnectionManager.getInstance().getLocationValue());
        b.append(lineSeparator);

        b.append("Java VM version ").append(vm).append(lineSeparator);
        b.append("Java version: ").append(java).append(lineSeparator);
        b.append("Java Home ").append(home).append(lineSeparator);

        String osname = System.getProperty("os.name");
        String osversion = System.getProperty("os.version");
        b.append("OS: ").append(osname).append(" Version ").append(osversion).append(lineSeparator);

        b.append(lineSeparator);

        b.append("License ");
        String serial = licNum == null ? "Unknown" : licNum.toString();
        b.append(serial).append(lineSeparator);

        // An expiration line is added only when LicenseChecker returns a date, formatted
        // month/day/year.
        Date expires = LicenseChecker.getExpiration(licNum);
        if (expires != null) {
            DateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
            b.append("Temporary license will expire on ").append(fmt.format(expires)).append(".");
        }
        b.append(lineSeparator);
        // The remaining lines are fixed third-party notices; several end with a literal newline
        // rather than the platform separator used above.
        b.append("Includes components developed by the Apache Commons project");
        b.append(lineSeparator);
        b.append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");

        b.append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
        b.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
        b.append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
        b.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
        b.append("The Google Guava libary is used under the Apache license. \n");
        b.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
        b.append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n\tpublished by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
        b.append("Custom modifications to JFreeChart are published at https://repo.example/jfreechart-mods\n");

        return b.toString();
    }

    /**
     * Loads summary stats for the files and computes detailed stats only when the loaded model
     * lacks them; an IOException is logged and null is returned, so callers must check for null.
     */
    public StatSummaryTableModel getStatsModel(Collection<DataFile> files) {
        try {
            StatSummaryTableModel model = StatSummaryTableModel.loadForFiles(files, false, true);
            if (!model.hasDetailedStats()) {
                model.updateAllStats(null);
            }
            return model;
        } catch (IOException e) {
            logger.warning(e.toString());
            return null;
        }
    }

    public boolean getBatchProcessingEnabled() {
        // Stored under this class's package node; defaults to true when never set.
        Preferences pref = Preferences.userNodeForPackage(StdfFileManager.class);
        return pref.getBoolean("BatchProcessingEnabled", true);
    }

    public void setBatchProcessingEnabled(boolean enabled) {
        Preferences pref = Preferences.userNodeForPackage(StdfFileManager.class);
        // The processor is started or stopped only when a report runner exists, but the preference
        // is written either way.
        if (reportRunner != null) {
            if (enabled) {
                sbp.start();
            } else {
                sbp.stop();
            }
        }
        pref.putBoolean("BatchProcessingEnabled", enabled);
    }

    /**
     * The first call runs the constructor, which starts background processing; later calls return
     * the same instance.
     */
    static StdfFileManager getInstance() {
        synchronized (StdfFileManager.class) {
            if (instance == null) {
                instance = new StdfFileManager();
            }
        }
        return instance;
    }

    public String getVersion() {
        // Reads a version resource named after app; a null, empty or "Unknown" result falls back
        // to the fixed version below.
        String retValue = VersionFile.getVersionFromLoader(this.getClass().getClassLoader(), "/spry/filemanager/" + app + ".version");
        if (retValue == null || retValue.isEmpty() || retValue.equals("Unknown")) {
            retValue = "1.4.101";
        }
        return retValue;
    }


    /* UTILITY METHODS */

    public String makeBuildDate() {
        String buildDate = null;

        // Both names are relative, so they resolve against the current working directory.
        File program = new File("quickEditPro.jar");

        //try variants of our file name and see if we can figure out which one they used to run
        if (!program.exists()) {
            program = new File("QuickEdit.jar");
        }

        if (program.exists()) {
            //found it, now pick the last mod date
            Date d = new Date(program.lastModified());
            // Gives a two-digit day, short month name, four-digit year and time to the second.
            DateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            buildDate = fmt.format(d);
        }

        //if we didn't get a date, just return 'Unknown'
        if (buildDate == null) {
            buildDate = "Unknown";
        }

        return buildDate;
    }

    public DaoSingletonManager getDaoManager() {
        return daoManager;
    }

    public void setDaoManager(DaoSingletonManager daoManager) {
        this.daoManager = daoManager;
    }

    /**
     * Returns the same function that main passes to the license error dialog.
     */
    protected static Function<BigInteger, Boolean> getValidation() {
        return validationCall;
    }

    protected static boolean verifyLicense() {
        // Looks up the serial on each call and checks it against the same sets and key as
        // validationCall; a null serial goes straight to the checker.
        BigInteger licNum = LicenseChecker.findSerialNumber(appNameForLicense);
        return LicenseChecker.VerifyValidSerialNumber(licNum, keys, blackList, apiKey);
    }


    public static void main(String[] args) {
        try {
            if (verifyLicense()) {
                getInstance();
                boolean headless = false;
                if (args.length > 0) {
                    for (int i = 0; i < args.length; i++) {
                        // Any argument exactly equal to -headless, in any position, suppresses the
                        // UI; the instance and its background processing still start.
                        if (args[i].equals("-headless")) {
                            headless = true;
                        }
                    }
                }
                if (!headless) {
                    QuickLoadCentralUI.create();
                }
            } else if (QuickLoadCentralUI.showLicenseErrorDialog(validationCall)) {
                getInstance();
            }
        } catch (Throwable t) {
            // Startup failures are printed to standard error and also shown in two dialogs, the
            // second carrying the full stack trace.
            t.printStackTrace();
            StringWriter writer = new StringWriter();
            PrintWriter pWriter = new PrintWriter(writer);
            t.printStackTrace(pWriter);
            try {

                JOptionPane.showMessageDialog(null, "Error starting up: " + t.toString() + ", please report this to technical support");
                JOptionPane.showMessageDialog(null, "More details for tech support: " + writer.toString());
            } catch (Throwable t3) {
                ;
            }
        }
    }
}
