/*
 * Returns the folder named by the spry.appdir system property, else .qlc under the user's home,
 * creating it when missing.
 */
package spry.util;

import java.io.File;

/** Locates the program's folder. */
public class FileUtils {

    public static File getAppDir() {
        File dir = new File(System.getProperty("spry.appdir", System.getProperty("user.home") + "/.qlc"));
        dir.mkdirs();
        return dir;
    }
}
