/*
 * Keeps a row only if, for every entry of the map, the cell in that column contains the entry's
 * text, comparing both lowercased. A null map keeps every row, an empty one keeps every row, and a
 * null cell rejects the row.
 */
package spry.ui.util;

import java.util.Map;

import javax.swing.RowFilter;
import javax.swing.table.TableModel;

import spry.filemanager.FileTableModel;

/** Keeps the rows whose columns contain the given texts, ignoring case. */
public class LotTableFilter extends RowFilter<TableModel, Integer> {

    private final Map<Integer, Object> filterValues;
    private final FileTableModel model;

    public LotTableFilter(Map<Integer, Object> filterValues, FileTableModel model) {
        this.filterValues = filterValues;
        this.model = model;
    }

    @Override
    public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
        if (filterValues == null) {
            return true;
        }
        for (Map.Entry<Integer, Object> filter : filterValues.entrySet()) {
            // The entry's identifier is the model row, and the keys are model columns of the
            // FileTableModel given here, read directly rather than through the entry. Example: {1:
            // "dash_"} keeps a row whose column 1 is "DASH_A".
            Object value = model.getValueAt(entry.getIdentifier(), filter.getKey());
            if (value == null || !value.toString().toLowerCase().contains(filter.getValue().toString().toLowerCase())) {
                return false;
            }
        }
        return true;
    }
}
