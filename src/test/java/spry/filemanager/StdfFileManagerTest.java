/*
 * Drives the shared StdfFileManager and NewOptionsManager singletons against the H2 database, so
 * state and options set in Preferences carry from one test to the next. Each test therefore sets
 * the options it depends on and restores them. Files come from StdfWriter in a temporary folder
 * and are registered through storeList.addStores. Results are then checked in the file table
 * model, the stats model, database rows, report CSVs, the Swing dashboard and the TCP listener.
 * Reports and received files land in the folder from FileUtils.getAppDir rather than the temporary
 * folder, so tests delete them before checking.
 */
package spry.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.input.DataFile;
import spry.input.StdfWriter;
import spry.output.DatabaseConnectionManager;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

public class StdfFileManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StdfFileManager manager = StdfFileManager.getInstance();
    private final NewOptionsManager options = NewOptionsManager.getInstance();
    private final JTable table = new JTable();

    /**
     * Waiting on an empty task lets everything already queued on the event thread run, so updates
     * the manager posted there are visible before the rows are read.
     */
    private List<DataFile> filesOf(String lot) throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        return manager.storeList.getFileTableModel().getRows().stream().filter(row -> row.getLot().equals(lot))
            .map(row -> row.getSourceFile()).collect(Collectors.toList());
    }

    /**
     * Reads through the JTable, so rows follow the current sort and filter.
     */
    private List<Object> column(int column) {
        List<Object> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            values.add(table.getValueAt(row, column));
        }
        return values;
    }

    private String rendered(int row, int column) {
        // DefaultTableCellRenderer is a JLabel, so the text shows the cell exactly as formatted
        // for display.
        return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, column), row, column)).getText();
    }

    @Test
    public void readsBothByteOrders() throws Exception {
        for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            // One passing part, one failing part with a failed PTR, and one more passing part,
            // written in each byte order.
            DataFile file = new DataFile(new StdfWriter(order).mir(1700000000L, "LOT1", "DEV").ptr(7, "Idd", 2.5f, false)
                .prr(true).ptr(7, "", -1f, true).prr(false).prr(true).write(folder.newFile()));
            file.read();
            // The start time is written in seconds and read back in milliseconds: 1700000000
            // becomes 1700000000000. Three PRRs with two good flags give 3 parts and 2 good.
            assertEquals(List.of("LOT1", "DEV", "N", "", 1700000000000L, 3, 2), List.of(file.getMir("LOT_ID"), file.getMir("PART_TYP"),
                file.getMir("RTST_COD"), file.getMir("NODE_NAM"), file.getStart().getTime(), file.getParts(), file.getGood()));
            // The second PTR has an empty name and still reads back as "Idd", the name of the
            // earlier record for test 7.
            assertEquals(new DataFile.Result(7, "Idd", -1, true), file.getResults().get(1));
        }
    }

    @Test
    public void storesStatsAndDeletedFiles() throws Exception {
        File gone = StdfWriter.lot(folder.getRoot(), "a.stdf", "STATS", 0, "");
        StdfWriter.lot(folder.getRoot(), "b.std", "STATS", 0, "");
        // A file that is not STDF must not turn up as a row, which filesOf("") checks below.
        Files.writeString(folder.newFile("c.stdf").toPath(), "not stdf");
        // With this option on while the folder is added, results are written to test_results,
        // which the query below reads.
        options.setOption(StdfFileManager.YIELD_TOOL_MODE, true);
        manager.storeList.addStores(List.of(folder.getRoot()));
        options.setOption(StdfFileManager.YIELD_TOOL_MODE, false);
        PreparedStatement query = DatabaseConnectionManager.getInstance().getConnection()
            .prepareStatement("SELECT lot, test, name, result, failed FROM test_results WHERE file = ? ORDER BY result");
        query.setString(1, gone.getAbsolutePath());
        ResultSet rows = query.executeQuery();
        List<Object> saved = new ArrayList<>();
        while (rows.next()) {
            saved.addAll(List.of(rows.getString(1), rows.getLong(2), rows.getString(3), rows.getDouble(4), rows.getBoolean(5)));
        }
        // Ordered by result: test 100 with 1.0 passing and 3.0 failing, then test 5 with 4.0. The
        // second test-100 row carries the name of the first, since its own PTR had none.
        assertEquals(List.of("STATS", 100L, "Vdd \"max\", V", 1.0, false, "STATS", 100L, "Vdd \"max\", V", 3.0, true, "STATS", 5L, "Vih", 4.0, false), saved);
        assertTrue(manager.getDaoManager().getStores().contains(folder.getRoot()));
        assertEquals(List.of(), filesOf(""));
        List<DataFile> files = filesOf("STATS");
        // 4 and 2 are twice the two test-100 results and one failure that each lot() file holds,
        // the two files being a.stdf and b.std.
        assertEquals(List.of(4, 2), List.of(manager.getStatsModel(files).getValueAt(1, 2), manager.getStatsModel(files).getValueAt(1, 3)));

        // With removal off, a deleted file stays listed but its stats model is null; with removal
        // on, refresh drops it.
        options.setOption("Remove Deleted Files From Dashboard", false);
        gone.delete();
        assertNull(manager.getStatsModel(files));
        manager.storeList.refresh();
        assertEquals(2, filesOf("STATS").size());
        options.setOption("Remove Deleted Files From Dashboard", true);
        manager.storeList.refresh();
        assertEquals(1, filesOf("STATS").size());
    }

    @Test
    public void writesLotReports() throws Exception {
        // Removes reports of earlier runs of the same lot before starting.
        manager.reportRunner.deleteLotReports("REPORT/1");
        StdfWriter.lot(folder.getRoot(), "r.stdf", "REPORT/1", 0, "");
        manager.storeList.addStores(List.of(folder.getRoot()));
        // The slash in the lot name becomes an underscore in the report file name.
        File report = new File(FileUtils.getAppDir(), "reports/REPORT_1_summary.csv");
        manager.sbp.process();
        // Tests sort by number. The quoted, comma-bearing name has its quotes doubled inside a
        // quoted field. Std Dev uses n-1: results 1 and 3 around a mean of 2 give sqrt(2/1) =
        // 1.4142135623730951.
        assertEquals(List.of("Test,Name,Count,Fails,Min,Max,Mean,Std Dev", "5,Vih,1,0,4.0,4.0,4.0,0.0", "100,\"Vdd \"\"max\"\", V\",2,1,1.0,3.0,2.0,1.4142135623730951"),
            Files.readAllLines(report.toPath()));

        // Once a lot is remembered as generated, a deleted report is not rebuilt until the option
        // is turned off.
        options.setOption(StdfFileManager.REMEMBER_GENERATED, true);
        report.delete();
        manager.sbp.process();
        assertFalse(report.exists());
        options.setOption(StdfFileManager.REMEMBER_GENERATED, false);
        manager.sbp.process();
        assertTrue(report.exists());

        options.setOption(StdfFileManager.REMEMBER_GENERATED, true);
        manager.setBatchProcessingEnabled(false);
        assertFalse(manager.getBatchProcessingEnabled());
        // With batch processing off nothing is written, even for a lot whose reports were just
        // deleted. Enabling it writes the report again while REMEMBER_GENERATED is still on, so
        // deleting the reports also clears the remembered state.
        manager.reportRunner.deleteLotReports("REPORT/1");
        manager.sbp.process();
        assertFalse(report.exists());
        manager.setBatchProcessingEnabled(true);
        manager.sbp.process();
        assertTrue(report.exists());
    }

    @Test
    public void lotAndFileDashboards() throws Exception {
        // The lot dashboard has 13 columns, the file dashboard 17, and the option switch changes
        // them on the live table.
        options.setOption(AnalysisDashboard.USE_FILE_DASHBOARD, false);
        StdfWriter.lot(folder.getRoot(), "b.stdf", "DASH_B", 2000, "a");
        StdfWriter.lot(folder.getRoot(), "a1.stdf", "DASH_A", 3000, "a");
        StdfWriter.lot(folder.getRoot(), "a2.stdf", "DASH_A", 4000, "a");
        manager.storeList.addStores(List.of(folder.getRoot()));
        manager.setBatchProcessingEnabled(false);
        // Swing calls run on the event thread. A failed assertion inside comes back as an
        // InvocationTargetException, which fails the test.
        SwingUtilities.invokeAndWait(() -> {
            table.setAutoCreateRowSorter(true);
            AnalysisDashboard dashboard = new AnalysisDashboard(manager.storeList, table, null);
            assertEquals(13, table.getColumnCount());
            // The lowercase filter text still keeps both DASH_A and DASH_B, so matching ignores
            // case.
            dashboard.redrawFileTable(Map.of(1, "dash_"));
            assertEquals(List.of("DASH_B", "DASH_A", "DASH_A"), column(10));
            // Sorting on view column 2 changes the row order read through the table.
            table.getRowSorter().toggleSortOrder(2);
            assertEquals(List.of("DASH_A", "DASH_A", "DASH_B"), column(10));

            // Checks the first row and selects the third. The list holds exactly those two files:
            // the selected DASH_B, then the checked DASH_A, but not the other DASH_A.
            table.setValueAt(true, 0, 0);
            table.setRowSelectionInterval(2, 2);
            assertEquals(List.of("DASH_B", "DASH_A"), dashboard.makeFileList().stream().map(f -> f.getMir("LOT_ID")).collect(Collectors.toList()));
            table.clearSelection();

            options.setOption(AnalysisDashboard.USE_FILE_DASHBOARD, true);
            assertEquals(17, table.getColumnCount());
            int row = column(1).indexOf("DASH_B");
            // lot() writes one good part out of two, so the yield shows 0.5 as "50.0%", and the
            // file column shows the name without its path.
            assertEquals(List.of("50.0%", "b.stdf"), List.of(rendered(row, 12), rendered(row, 16)));
            File report = new File(FileUtils.getAppDir(), "reports/DASH_A_summary.csv");
            ReportRunner.getReportRunner().runReports("DASH_A", List.of());
            assertTrue(report.exists());
            // With batch processing off, recreating reports leaves the deleted report absent.
            dashboard.recreateReports();
            assertFalse(report.exists());
            options.setOption(AnalysisDashboard.USE_FILE_DASHBOARD, false);
            assertEquals(13, table.getColumnCount());
        });
        manager.setBatchProcessingEnabled(true);
    }

    @Test
    public void receivesFilesWhileListening() throws Exception {
        // The listener saves into server_incoming under the application folder, which the test
        // reaches on port 26094.
        manager.enableFileListener();
        File sent = StdfWriter.lot(folder.getRoot(), "sent.stdf", "SENT", 0, "");
        File received = new File(FileUtils.getAppDir(), "server_incoming/sent.stdf");
        received.delete();
        try (Socket socket = new Socket("localhost", 26094); OutputStream out = socket.getOutputStream()) {
            // Only the last name element is kept, so the file arrives as sent.stdf. Closing the
            // socket ends the stream, which lets the server finish the copy.
            out.write("some/dir/sent.stdf\n".getBytes());
            out.write(Files.readAllBytes(sent.toPath()));
        }
        // Polls for up to 100 × 50 ms. The file appears under its final name only once the copy is
        // complete.
        for (int i = 0; i < 100 && !received.exists(); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        manager.storeList.refresh();
        assertEquals(1, filesOf("SENT").size());

        manager.disableFileListener();
        try {
            // Once the listener is disabled, its socket is closed, so a connection attempt is
            // refused.
            new Socket("localhost", 26094).close();
            throw new AssertionError("the port is still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void aboutAndLicense() {
        String about = manager.getAboutString();
        assertTrue(about.startsWith("QuickLoad-Central version 1.4.101"));
        // The database URL in the about text shows the tests run on H2.
        assertTrue(about.contains("Current database jdbc:h2:") && about.contains("License Unknown"));
        assertFalse(StdfFileManager.verifyLicense());
        // The license check refuses null, this fixed value and ONE alike.
        for (BigInteger refused : new BigInteger[] {null, BigInteger.valueOf(287464175233613L), BigInteger.ONE}) {
            assertFalse(StdfFileManager.getValidation().apply(refused));
        }
    }
}
