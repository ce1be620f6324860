/*
 * Table model for the file dashboard, one row per loaded file with its MIR fields, part counts,
 * yield and file details. Rows arrive from DataStoreList through setRows. Columns in COLUMNS are
 * filled from the file's MIR fields unless getValueAt handles their index itself, and only the
 * check box in column 0 can be edited.
 */
package spry.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import spry.input.DataFile;
import spry.model.LotInsertion;

/** The file dashboard's rows, one loaded file each. */
public class FileTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"", "LOT_ID", "RTST_COD", "TEST_COD", "SBLOT_ID", "MODE_COD", "PART_TYP", "Store", "Parts",
        "Start", "Yield", "Good", "Failed", "NODE_NAM", "File", "JOB_NAM", "File Size", "TSTR_TYP", "JOB_REV", "EXEC_TYP", "EXEC_VER",
        "TST_TEMP", "USER_TXT", "PKG_TYP", "FAMLY_ID", "DATE_COD", "FACIL_ID", "FLOOR_ID", "PROC_ID", "FLOW_ID", "SETUP_ID", "SPEC_NAM",
        "SPEC_VER", "OPER_NAM", "ENG_ID"};
    /**
     * Column indices here must match positions in COLUMNS; any column not listed is shown as
     * String.
     */
    private static final Map<Integer, Class<?>> CLASSES = Map.of(0, Boolean.class, 8, Integer.class, 9, Date.class, 10, Double.class,
        11, Integer.class, 12, Integer.class, 14, File.class, 16, Long.class);

    private List<LotInsertion> rows = new ArrayList<>();

    public LotInsertion getRowUnit(int row) {
        return rows.get(row);
    }

    public List<LotInsertion> getRows() {
        return rows;
    }

    /**
     * The swap and the change event run later on the event dispatch thread, so a caller on another
     * thread never changes rows under a table that is painting; until then getRows still returns
     * the old list.
     */
    public void setRows(List<LotInsertion> rows) {
        SwingUtilities.invokeLater(() -> {
            this.rows = rows;
            fireTableDataChanged();
        });
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return CLASSES.getOrDefault(column, String.class);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Only column 0 is editable, so the value is the check box's Boolean, and it marks the
        // row's LotInsertion as selected.
        rows.get(row).setSelected((Boolean) value);
        fireTableCellUpdated(row, column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        LotInsertion unit = rows.get(row);
        DataFile file = unit.getSourceFile();
        return switch (column) {
            case 0 -> unit.isSelected();
            case 7 -> unit.getStore().getName();
            case 8 -> file.getParts();
            case 9 -> file.getStart();
            // Yield as a fraction, e.g. 95 good of 100 parts gives 0.95; a file with no parts
            // shows an empty cell instead of dividing by zero.
            case 10 -> file.getParts() == 0 ? null : (double) file.getGood() / file.getParts();
            case 11 -> file.getGood();
            case 12 -> file.getParts() - file.getGood();
            case 14 -> file.getFile();
            case 16 -> file.getFile().length();
            // The remaining columns are named after MIR fields, so the header text is the lookup
            // key, and an absent field shows as an empty string.
            default -> file.getMir(COLUMNS[column]);
        };
    }
}
