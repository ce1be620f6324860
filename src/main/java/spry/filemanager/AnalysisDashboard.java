/*
 * Drives the dashboard table of the file manager window. It wraps the store list's file table
 * model in one of two views: a column-filtered file view, or a lot view that gets a row sorter. It
 * attaches renderers and width limits to the chosen view, and rebuilds it whenever the
 * USE_FILE_DASHBOARD option changes. The width maps saved by the two enable methods are reused by
 * redrawFileTable, which installs a LotTableFilter on each table's sorter. Row operations go
 * through changeSelectedFiles, which walks the visible rows and hands model indices to a callback;
 * makeFileList and recreateReports are built on it.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.output.FileExportManager;
import spry.output.TableDataStreamer;
import spry.ui.QuickEditApp;
import spry.ui.QuickEditExceptionHandler;
import spry.ui.util.ColumnResizer;
import spry.ui.util.FileTableCellRenderer;
import spry.ui.util.FilteredTableModel;
import spry.ui.util.LotTableFilter;
import spry.ui.util.MultiLineTableCellRenderer;
import spry.ui.util.NumberRenderer;
import spry.util.NewOptionsManager;

public class AnalysisDashboard {

    /**
     * Serves both as the option key and its displayed name; the constructor registers it with a
     * false default, which selects the lot view.
     */
    public static final String USE_FILE_DASHBOARD = "Use File-based Dashboard";
    /**
     * Keeps getLotDashboardTable returning fileTable, so the lot view replaces the files table and
     * its widths land in ftMaxWidths.
     */
    private static final boolean SHOW_LOT_DETAILS_DASHBOARD = false;
    private DataStoreList storeList;
    //the files table
    private JTable fileTable;
    /**
     * Only filtered and resized by redrawFileTable when it already has a row sorter; no code in
     * this class installs one while SHOW_LOT_DETAILS_DASHBOARD is false.
     */
    private JTable detailsTable;

    /**
     * Width limits keyed by view column index, as last applied to each table; kept so
     * redrawFileTable can reapply them after filtering, and replaced whenever a dashboard mode is
     * enabled.
     */
    private Map<Integer, Integer> ftMaxWidths = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> dtMaxWidths = new HashMap<Integer, Integer>();

    public AnalysisDashboard(DataStoreList list, JTable fileTable, JTable detailsTable) {
        this.storeList = list;
        this.fileTable = fileTable;
        this.detailsTable = detailsTable;
        // The option is created before it is read below, with a false default that picks the lot
        // view.
        NewOptionsManager.getInstance().createOption(USE_FILE_DASHBOARD, Boolean.FALSE, null);

        if (NewOptionsManager.getInstance().optionIsTrue(USE_FILE_DASHBOARD)) {
            enableFileDashboard();
        } else {
            enableLotDashboard();
        }
        // Each later change of the option rebuilds the table with a new model, so switching modes
        // needs no restart; changes to other keys are ignored.
        NewOptionsManager.getInstance().addListener((key, value) -> {
            if (key.equals(USE_FILE_DASHBOARD)) {
                if (value.equals(Boolean.TRUE)) {
                    enableFileDashboard();
                } else {
                    enableLotDashboard();
                }
            }
        });
    }

    private void enableFileDashboard() {
        // The filter picks columns from the store list's file table model by model index;
        // seventeen indices are listed below.
        FilteredTableModel filteredRecentsModel = new FilteredTableModel(storeList.getFileTableModel());
        filteredRecentsModel.clearColumns();
        filteredRecentsModel.showColumn(0);
        filteredRecentsModel.showColumn(1);
        filteredRecentsModel.showColumn(2);
        filteredRecentsModel.showColumn(3);
        filteredRecentsModel.showColumn(6);
        filteredRecentsModel.showColumn(33);
        filteredRecentsModel.showColumn(9);
        filteredRecentsModel.showColumn(7);
        filteredRecentsModel.showColumn(8);
        filteredRecentsModel.showColumn(11);
        filteredRecentsModel.showColumn(12);
        filteredRecentsModel.showColumn(13);
        filteredRecentsModel.showColumn(10);
        filteredRecentsModel.showColumn(16);
        filteredRecentsModel.showColumn(15);
        filteredRecentsModel.showColumn(34);
        filteredRecentsModel.showColumn(14);

        fileTable.setModel(filteredRecentsModel);
        //inhibit resizing because ColumnResizer.adjustColumnPreferredWidths will handle it
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // getColumn(13) and getColumn(12) address positions in the table's column model after
        // filtering, not the underlying model indices, so they must be kept in step with the
        // showColumn calls above.
        fileTable.getColumnModel().getColumn(13).setCellRenderer(NumberRenderer.getMetricUnitRenderer());
        fileTable.getColumnModel().getColumn(12).setCellRenderer(getYieldRenderer());

        FileTableCellRenderer fileRenderer = new FileTableCellRenderer();
        fileRenderer.setShowPath(false);
        fileTable.setDefaultRenderer(File.class, fileRenderer);
        // dateRenderer is an instance field initializer, which Java runs before the constructor
        // body, so it is already set when the constructor calls this method.
        fileTable.setDefaultRenderer(Date.class, dateRenderer);
        // Removing before adding keeps the table registered once even when the option is toggled
        // back and forth, so it does not receive duplicate change events.
        storeList.getFileTableModel().removeTableModelListener(fileTable);
        storeList.getFileTableModel().addTableModelListener(fileTable);
        // Arguments map pass to 2, source to 1, device to 4, file size to 7, size to 8, date to 6,
        // and give no host column. This yields limits of 50, 90, 120, 90, 50 and 80 for those view
        // columns.
        ftMaxWidths = setWidths(fileTable, 2, 1, 4, 7, 8, 6, null);
    }

    private void enableLotDashboard() {
        JTable dashboardTable = getLotDashboardTable();
        // A new lot model wraps the same file table model on every call; setModel below replaces
        // whatever model the table had.
        LotDashboardTableModel lotTableModel = new LotDashboardTableModel(storeList.getFileTableModel());
        dashboardTable.setModel(lotTableModel);
        dashboardTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Renderer indices are view column positions of the lot model; columns 2, 5, 7, 8 and 9
        // each get their own multi-line renderer instance.
        dashboardTable.getColumnModel().getColumn(12).setCellRenderer(getYieldRenderer());
        dashboardTable.getColumnModel().getColumn(2).setCellRenderer(getMultiLineRenderer());
        dashboardTable.getColumnModel().getColumn(9).setCellRenderer(getMultiLineRenderer());
        dashboardTable.getColumnModel().getColumn(7).setCellRenderer(getMultiLineRenderer());
        dashboardTable.getColumnModel().getColumn(5).setCellRenderer(getMultiLineRenderer());
        dashboardTable.getColumnModel().getColumn(8).setCellRenderer(getMultiLineRenderer());
        dashboardTable.setDefaultRenderer(Date.class, dateRenderer);
        storeList.getFileTableModel().removeTableModelListener(dashboardTable);
        storeList.getFileTableModel().addTableModelListener(dashboardTable);
        // The limits are stored in the map that matches the table actually used, so
        // redrawFileTable reapplies the right set.
        Map ourMaxWidths = setLotDashboardWidths(dashboardTable);
        if (dashboardTable == fileTable) {
            ftMaxWidths = ourMaxWidths;
        } else {
            dtMaxWidths = ourMaxWidths;
        }

        // Array-valued columns get the element-wise comparator because the sorter's default falls
        // back to comparing toString output, which for arrays does not reflect their contents.
        TableRowSorter sorter = new TableRowSorter<>();
        sorter.setModel(lotTableModel);
        for (int i = 0; i < lotTableModel.getColumnCount(); i++) {
            if (lotTableModel.getColumnClass(i) == String[].class) {
                sorter.setComparator(i, (o1, o2) -> compareStringArrays((String[]) o1, (String[]) o2));
            }
        }
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        //default sort on columns 1, 2 and 3; string columns compare case-insensitively with nulls last
        for (Integer sortColumn : ImmutableList.of(1, 2, 3)) {
            sortKeys.add(new RowSorter.SortKey(sortColumn, SortOrder.ASCENDING));
            // Only columns whose class is String get the null-last comparator; a String[] column
            // among 1 to 3 keeps the array comparator set above.
            if (lotTableModel.getColumnClass(sortColumn) == String.class) {
                sorter.setComparator(sortColumn, (o1, o2) -> {
                    if (o1 == null) {
                        if (o2 == null) {
                            return 0;
                        }
                        return 1;
                    }
                    if (o2 == null) {
                        return -1;
                    }
                    return o1.toString().compareToIgnoreCase(o2.toString());
                });
            }
        }
        // Setting the keys before setRowSorter means the rows are sorted as soon as the sorter is
        // attached.
        sorter.setSortKeys(sortKeys);
        dashboardTable.setRowSorter(sorter);
    }

    /**
     * Compares element by element, padding the shorter array with nulls, so nulls and missing
     * entries sort last. Example: {"a"} vs {"A","b"} first finds "a" and "A" equal, then compares
     * null with "b" and returns 1, so the longer array sorts first. A null array sorts after any
     * non-null one, and the same reference or two nulls compare equal.
     */
    private int compareStringArrays(String[] s1, String[] s2) {
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return 1;
        }
        if (s2 == null) {
            return -1;
        }
        int length = Math.max(s1.length, s2.length);
        for (int i = 0; i < length; i++) {
            int compare = compareNullableStrings(i < s1.length ? s1[i] : null, i < s2.length ? s2[i] : null);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    /**
     * Same null-last rule for single strings: two nulls hit the reference check and return 0, and
     * non-null values compare ignoring case.
     */
    private int compareNullableStrings(String s1, String s2) {
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return 1;
        }
        if (s2 == null) {
            return -1;
        }
        return s1.compareToIgnoreCase(s2);
    }

    private JTable getLotDashboardTable() {
        if (SHOW_LOT_DETAILS_DASHBOARD) {
            return detailsTable;
        } else {
            return fileTable;
        }
    }

    /**
     * Builds a map from view column to width limit and applies it through ColumnResizer. The host,
     * device and size columns are optional and skipped when null; the other four indices are
     * always entered. If two arguments share an index, the later put wins.
     */
    private Map<Integer, Integer> setWidths(JTable table, Integer passColumnIndex, Integer sourceColumnIndex, Integer deviceColumnIndex,
        Integer fileSizeColumnIndex, Integer sizeColumnIndex, Integer dateColumnIndex, Integer hostColumnIndex) {

        Map<Integer, Integer> maxWidths = new HashMap<>();
        //pass column
        maxWidths.put(passColumnIndex, 50);
        if (hostColumnIndex != null) {
            maxWidths.put(hostColumnIndex, 50);
        }
        maxWidths.put(sourceColumnIndex, 90);
        if (deviceColumnIndex != null) {
            maxWidths.put(deviceColumnIndex, 120);
        }
        maxWidths.put(fileSizeColumnIndex, 90);
        if (sizeColumnIndex != null) {
            maxWidths.put(sizeColumnIndex, 50);
        }
        //date column
        maxWidths.put(dateColumnIndex, 80);
        ColumnResizer.adjustColumnPreferredWidths(table, maxWidths);
        return maxWidths;
    }

    /**
     * Fixed limits for view columns 1 to 9 of the lot model; other columns get no entry. The map
     * is returned so redrawFileTable can reapply it.
     */
    private Map<Integer, Integer> setLotDashboardWidths(JTable lotDashboardTable) {
        Map<Integer, Integer> maxWidths = new HashMap<>();
        //date column
        maxWidths.put(1, 80);
        //comment column
        if (lotDashboardTable == fileTable) {
            maxWidths.put(2, 200);
        } else {
            maxWidths.put(2, 200);
        }
        //step column
        maxWidths.put(3, 90);
        //pass column
        maxWidths.put(4, 50);
        //device column
        maxWidths.put(5, 90);
        //size column
        maxWidths.put(6, 50);
        //source column
        maxWidths.put(7, 105);
        //file size column
        maxWidths.put(8, 115);
        //filename column
        maxWidths.put(9, 160);
        ColumnResizer.adjustColumnPreferredWidths(lotDashboardTable, maxWidths);
        return maxWidths;
    }

    private NumberRenderer getYieldRenderer() {
        return NumberRenderer.getYieldRenderer();
    }

    private MultiLineTableCellRenderer getMultiLineRenderer() {
        return new MultiLineTableCellRenderer();
    }

    /**
     * A single SimpleDateFormat is shared by every cell this renderer paints; non-Date values,
     * including null, go to the default renderer unchanged.
     */
    private TableCellRenderer dateRenderer = new DefaultTableCellRenderer() {
        DateFormat format = new SimpleDateFormat("dd-MMM-yy HH:mm");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof Date) {
                value = format.format(value);
            }
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    };

    /**
     * Writes fileTable.getModel(), the model behind the view, so rows hidden by the row filter are
     * still exported and the sort order is ignored, whichever dashboard mode is active.
     */
    public void exportDashboard() {
        Preferences preferences = Preferences.userNodeForPackage(QuickEditApp.class);

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setDialogTitle("Export Dashboard");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        //use our own custom filter here...
        fileChooser.setFileFilter(FileExportManager.getInstance().getFormat("CSV"));

        // Reopens the chooser in the directory recorded after the previous export.
        String path = preferences.get("SaveDirectory", "");

        if (path != null) {
            fileChooser.setCurrentDirectory(new File(path));
        }

        //grab filename to save to...
        int returnVal = fileChooser.showSaveDialog(null);

        // Cancelling the dialog, or an error in it, returns here before the saved directory is
        // updated.
        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileChooser.getSelectedFile()))) {
            TableDataStreamer formatter = FileExportManager.getInstance().getOutputFormatter("CSV");

            // The formatter takes its stream first, then start, the table data, and finally finish
            // with the target file.
            formatter.setOutputStream(out);

            formatter.start();

            formatter.outputTabularData(fileTable.getModel());

            //finish and close file
            formatter.finish(fileChooser.getSelectedFile());

            out.close();

            //success dialog
            JOptionPane.showMessageDialog(null, "Exported dashboard to " + fileChooser.getSelectedFile().getAbsolutePath(), "Export Complete", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException e) {
            // I/O failures are shown to the user and echoed to standard output, and any other
            // exception goes to the application handler. In both cases the method carries on and
            // records the directory.
            String error = "Error saving file: " + e.getMessage();
            JOptionPane.showMessageDialog(null, error);
            System.out.println(error);
        } catch (Exception e) {
            QuickEditExceptionHandler.getInstance().handleException(e);
        }
        // Stores the parent of the chosen file so the next export opens there.
        preferences.put("SaveDirectory", fileChooser.getSelectedFile().getParentFile().getAbsolutePath());
    }

    /**
     * Create a list of the files in the checked or selected rows of the files dashboard
     *
     * @return the source files of those rows
     */
    public List<DataFile> makeFileList() {
        // Because changeSelectedFiles visits rows from the bottom up, files come out in reverse of
        // the on-screen order; rows without a unit are skipped.
        LinkedList<DataFile> files = new LinkedList<>();

        Consumer<Integer> getFileFromRow = row -> {
            LotInsertion unit = storeList.getFileTableModel().getRowUnit(row);
            if (unit != null) {
                files.add(unit.getSourceFile());
            }
        };
        this.changeSelectedFiles(getFileFromRow, false);
        return files;
    }

    /**
     * Make a change (setProperty or similar) to each of the selected files. The supplied function processes each
     * checked or selected row, then afterwards the file table is optionally redrawn.
     *
     * @param fileProcessor
     * @param redraw        Whether to re-filter the table after the change.
     */
    public void changeSelectedFiles(Consumer<Integer> fileProcessor, boolean redraw) {
        // Walks view rows bottom to top, converting each to a model index before the check and the
        // callback, so processors always receive model rows whatever the sorting or filtering. An
        // empty table skips the loop.
        int lastRow = fileTable.getRowCount() - 1;
        if (lastRow >= 0) {
            for (int i = lastRow; i >= 0; i--) {
                int modelRow = fileTable.convertRowIndexToModel(i);
                //process if the user has checked or selected this row
                if (fileTable.getModel().getValueAt(modelRow, 0).equals(Boolean.TRUE) || fileTable.isRowSelected(i)) {
                    fileProcessor.accept(modelRow);
                }
            }
        }
        if (redraw) {
            // Redrawing passes null filter values, so each sorter gets a LotTableFilter built from
            // null.
            this.redrawFileTable(null);
        }
    }

    /**
     * Applies the given filter to each table's sorter, which keeps its sort keys and comparators.
     * Then it reapplies the stored width limits, because the row set may have changed.
     */
    public void redrawFileTable(Map<Integer, Object> filterValues) {
        // A new LotTableFilter is built for each table; the cast relies on the installed sorter
        // being a TableRowSorter, as enableLotDashboard sets up.
        Consumer<JTable> filterTable = (table) -> {
            LotTableFilter ltf = new LotTableFilter(filterValues, storeList.getFileTableModel());
            ((TableRowSorter<?>) table.getRowSorter()).setRowFilter(ltf);
        };
        // A table with no row sorter gets neither the filter nor the width adjustment.
        if (fileTable != null && fileTable.getRowSorter() != null) {
            filterTable.accept(fileTable);
            ColumnResizer.adjustColumnPreferredWidths(fileTable, ftMaxWidths);
        }
        if (detailsTable != null && detailsTable.getRowSorter() != null) {
            filterTable.accept(detailsTable);
            ColumnResizer.adjustColumnPreferredWidths(detailsTable, dtMaxWidths);
        }
    }


    public void recreateReports() {
        Consumer<Integer> deleteReports = row -> {
            // The value in column 1 of the store list's model is cast to String and passed as the
            // lot to deleteLotReports; the table is redrawn after all checked or selected rows are
            // handled.
            Object lot = storeList.getFileTableModel().getValueAt(row, 1);
            ReportRunner.getReportRunner().deleteLotReports((String) lot);
        };
        this.changeSelectedFiles(deleteReports, true);
    }

    public DataStoreList getStoreList() {
        return storeList;
    }

}
