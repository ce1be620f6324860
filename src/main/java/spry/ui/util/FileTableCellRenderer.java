/*
 * Shows a File by its full path by default, or by its last name element after setShowPath(false);
 * other values show as DefaultTableCellRenderer shows them.
 */
package spry.ui.util;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

/** Shows a File by its path, or by its name alone. */
public class FileTableCellRenderer extends DefaultTableCellRenderer {

    private boolean showPath = true;

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    @Override
    protected void setValue(Object value) {
        super.setValue(value instanceof File && !showPath ? ((File) value).getName() : value);
    }
}
