/*
 * Presents another TableModel through a list that maps each of its own column indexes to a column
 * of the underlying model. The list starts with every column in order, and clearColumns followed
 * by showColumn calls rebuilds it. Rows, values and edits pass straight through. No listener is
 * added to the underlying model, and clearColumns and showColumn fire no model events.
 */
package spry.ui.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** Shows chosen columns of another table model. */
public class FilteredTableModel extends AbstractTableModel {

    private final TableModel model;
    /**
     * columns.get(i) is the underlying column shown at position i; the same column may appear
     * twice.
     */
    private final List<Integer> columns = new ArrayList<>();

    public FilteredTableModel(TableModel model) {
        this.model = model;
        for (int i = 0; i < model.getColumnCount(); i++) {
            columns.add(i);
        }
    }

    public void clearColumns() {
        columns.clear();
    }

    public void showColumn(int modelColumn) {
        // Appends at the end. Example: clearColumns, showColumn(3), showColumn(0) shows model
        // column 3 first and model column 0 second.
        columns.add(modelColumn);
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(columns.get(column));
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(columns.get(column));
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(row, columns.get(column));
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, columns.get(column));
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, row, columns.get(column));
    }
}
