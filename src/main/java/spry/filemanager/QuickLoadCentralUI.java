/*
 * Builds the main window and its menus on the event dispatch thread, and asks for a license serial
 * number when one is needed. The window shows a single sortable table driven by an
 * AnalysisDashboard over the manager's DataStoreList. Menu actions hand off to that dashboard, the
 * store list, the options manager or the StdfFileManager. Each option in NewOptionsManager becomes
 * a check box, and the license dialog keeps asking until a serial passes the given validation or
 * the user cancels.
 */
package spry.filemanager;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import spry.model.tables.StatSummaryTableModel;
import spry.model.util.license.LicenseChecker;
import spry.util.NewOptionsManager;

/** The main window and the license dialog. */
public class QuickLoadCentralUI {

    public static void create() {
        SwingUtilities.invokeLater(() -> {
            StdfFileManager manager = StdfFileManager.getInstance();
            JFrame frame = new JFrame(StdfFileManager.app + " " + manager.getVersion());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JTable table = new JTable();
            // Clicking a header sorts the view only; the model's row order is unchanged.
            table.setAutoCreateRowSorter(true);
            AnalysisDashboard dashboard = new AnalysisDashboard(manager.storeList, table, null);
            manager.setBatchProcessingEnabled(manager.getBatchProcessingEnabled());

            JMenuBar bar = new JMenuBar();
            JMenu file = bar.add(new JMenu("File"));
            file.add("Add Data Store...").addActionListener(e -> {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setMultiSelectionEnabled(true);
                if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    // Adding stores reads every new STDF file, so it runs on its own thread to
                    // keep the window responsive; the table is updated later through setRows on
                    // the event thread.
                    new Thread(() -> manager.storeList.addStores(Arrays.asList(chooser.getSelectedFiles()))).start();
                }
            });
            file.add("Export Dashboard...").addActionListener(e -> dashboard.exportDashboard());
            file.add("Exit").addActionListener(e -> System.exit(0));

            JMenu files = bar.add(new JMenu("Files"));
            files.add("Show Stats").addActionListener(e -> showStats(frame, manager.getStatsModel(dashboard.makeFileList())));
            files.add("Filter by Lot...").addActionListener(e -> {
                // A null answer means the dialog was cancelled, so the filter is left as it is.
                String lot = JOptionPane.showInputDialog(frame, "Show the lots containing:");
                if (lot != null) {
                    dashboard.redrawFileTable(Map.of(1, lot));
                }
            });
            files.add("Recreate Reports").addActionListener(e -> dashboard.recreateReports());

            JMenu options = bar.add(new JMenu("Options"));
            NewOptionsManager optionsManager = NewOptionsManager.getInstance();
            for (String name : optionsManager.getOptionNames()) {
                // Each option check box starts from the option's current value and writes the new
                // state back when clicked.
                check(options, name, optionsManager.optionIsTrue(name), on -> optionsManager.setOption(name, on));
            }
            options.addSeparator();
            check(options, "Batch Processing", manager.getBatchProcessingEnabled(), manager::setBatchProcessingEnabled);
            // Starts unchecked, so the file listener stays off until the user turns it on.
            check(options, "Listen for Files", false, on -> {
                if (on) {
                    manager.enableFileListener();
                } else {
                    manager.disableFileListener();
                }
            });

            JMenu help = bar.add(new JMenu("Help"));
            help.add("About").addActionListener(e -> JOptionPane.showMessageDialog(frame, manager.getAboutString(), "About",
                JOptionPane.INFORMATION_MESSAGE));

            frame.setJMenuBar(bar);
            frame.add(new JScrollPane(table));
            frame.setSize(1200, 700);
            frame.setVisible(true);
        });
    }

    /**
     * Adds a check box item and passes its state to action after each click.
     */
    private static void check(JMenu menu, String name, boolean selected, Consumer<Boolean> action) {
        JMenuItem item = menu.add(new JCheckBoxMenuItem(name, selected));
        item.addActionListener(e -> action.accept(item.isSelected()));
    }

    private static void showStats(JFrame frame, StatSummaryTableModel stats) {
        // A null model and an empty one get separate messages, and no dialog opens for either.
        if (stats == null || stats.getRowCount() == 0) {
            JOptionPane.showMessageDialog(frame, stats == null ? "The chosen files could not be read." : "Check or select files with test results.");
            return;
        }
        JDialog dialog = new JDialog(frame, "Test Statistics");
        dialog.add(new JScrollPane(new JTable(stats)));
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Returns false only when the user cancels. Invalid or non-numeric input shows a message and
     * asks again, and a serial that passes validation is saved under appNameForLicense before the
     * method returns true.
     */
    public static boolean showLicenseErrorDialog(Function<BigInteger, Boolean> validation) {
        while (true) {
            String text = JOptionPane.showInputDialog(null, "Serial number:",
                StdfFileManager.app + " License", JOptionPane.WARNING_MESSAGE);
            if (text == null) {
                return false;
            }
            try {
                // Surrounding spaces are trimmed, so " 123 " is read as 123; anything else that is
                // not an integer goes to the catch below.
                BigInteger serial = new BigInteger(text.trim());
                if (validation.apply(serial)) {
                    LicenseChecker.saveSerialNumber(StdfFileManager.appNameForLicense, serial);
                    return true;
                }
                JOptionPane.showMessageDialog(null, "This serial number is not valid.");
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(null, "A serial number is a whole number.");
            }
        }
    }
}
