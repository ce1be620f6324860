/*
 * Opens one JDBC connection lazily on the first request and hands the same one to every caller
 * afterwards.
 */
package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import spry.util.FileUtils;

/** The program's one shared database connection. */
public class DatabaseConnectionManager {

    private static final DatabaseConnectionManager instance = new DatabaseConnectionManager();
    private Connection connection;

    public static DatabaseConnectionManager getInstance() {
        return instance;
    }

    public String getLocationValue() {
        // The spry.database system property overrides the default H2 database file named qlc in
        // the application directory.
        return System.getProperty("spry.database", "jdbc:h2:" + new File(FileUtils.getAppDir(), "qlc").getAbsolutePath());
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            // Synchronized, so two threads asking at once still get a single connection.
            connection = DriverManager.getConnection(getLocationValue());
        }
        return connection;
    }
}
