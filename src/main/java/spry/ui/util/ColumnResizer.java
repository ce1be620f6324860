/*
 * Sets every column's preferred width to the widest of its rendered header and all its rendered
 * cells, plus 10 pixels. Entries in maxWidths, keyed by view column index, cap that width.
 */
package spry.ui.util;

import java.awt.Component;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/** Sizes table columns to their contents. */
public class ColumnResizer {

    public static void adjustColumnPreferredWidths(JTable table, Map<Integer, Integer> maxWidths) {
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            // The header is rendered with row -1, as JTable does for headers, so its text width
            // counts too.
            Component header = table.getTableHeader().getDefaultRenderer()
                .getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
            int width = header.getPreferredSize().width;
            for (int row = 0; row < table.getRowCount(); row++) {
                width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, col), row, col).getPreferredSize().width);
            }
            Integer max = maxWidths.get(col);
            // Example: a widest cell of 90 gives 100, or 80 if maxWidths maps that column to 80.
            column.setPreferredWidth(max == null ? width + 10 : Math.min(width + 10, max));
        }
    }
}
