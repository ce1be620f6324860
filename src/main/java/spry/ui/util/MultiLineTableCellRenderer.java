/*
 * One text area is reused for every cell. A String[] is joined with newlines, null shows empty,
 * and anything else shows its toString. The table's font and its normal or selection colours are
 * copied over, and the row is made tall enough for the text.
 */
package spry.ui.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/** Shows each element of a String[] on a line of its own. */
public class MultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setText(value instanceof String[] ? String.join("\n", (String[]) value) : value == null ? "" : value.toString());
        setFont(table.getFont());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        int height = getPreferredSize().height;
        // Heights only grow, so a row keeps the tallest height any of its cells needed; row -1 is
        // skipped.
        if (row >= 0 && table.getRowHeight(row) < height) {
            table.setRowHeight(row, height);
        }
        return this;
    }
}
