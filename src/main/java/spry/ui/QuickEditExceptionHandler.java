/*
 * Singleton that logs the exception with its stack trace at WARNING on the spry.ui logger, then
 * shows its toString in a modal error dialog with no parent frame.
 */
package spry.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/** Logs an unexpected exception and shows it to the user. */
public class QuickEditExceptionHandler {

    private static final QuickEditExceptionHandler instance = new QuickEditExceptionHandler();

    public static QuickEditExceptionHandler getInstance() {
        return instance;
    }

    public void handleException(Exception e) {
        Logger.getLogger("spry.ui").log(Level.WARNING, e.toString(), e);
        JOptionPane.showMessageDialog(null, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
    }
}
