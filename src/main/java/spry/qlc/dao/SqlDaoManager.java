/*
 * Keeps store folders, lots marked as generated, and per-file test results in three tables on the
 * one connection that DatabaseConnectionManager hands out. The constructor creates any missing
 * tables, so the first use against an empty database works. Every statement goes through execute,
 * which prepares the SQL, binds the values by position, runs a Work callback and closes the
 * statement. execute is synchronized on the instance, so the shared connection runs one statement
 * at a time. setGenerated and saveAllData hold the same lock across their delete-then-insert
 * pairs. The tables have no keys, so only those deletes keep rows from repeating.
 */
package spry.qlc.dao;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;

/** Keeps the program's data in a SQL database (H2 or PostgreSQL). */
public class SqlDaoManager implements DaoSingletonManager {

    /**
     * Receives the already-bound statement and returns whatever execute should give back; any
     * SQLException it throws is wrapped by execute.
     */
    private interface Work<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    /**
     * Taken once in the constructor and never closed here; every call shares it under the instance
     * lock.
     */
    private final Connection connection;

    public SqlDaoManager() {
        try {
            connection = DatabaseConnectionManager.getInstance().getConnection();
            try (Statement statement = connection.createStatement()) {
                // IF NOT EXISTS lets the constructor run again on an existing database. addStore
                // deletes nothing, so adding the same folder twice stores two rows and getStores
                // lists it twice.
                statement.execute("CREATE TABLE IF NOT EXISTS stores (path VARCHAR(4096))");
                statement.execute("CREATE TABLE IF NOT EXISTS generated_reports (lot VARCHAR(255))");
                statement.execute("CREATE TABLE IF NOT EXISTS test_results (file VARCHAR(4096), lot VARCHAR(255), test BIGINT, "
                    + "name VARCHAR(255), result DOUBLE PRECISION, failed BOOLEAN)");
            }
        } catch (SQLException e) {
            // A manager is never built without its tables; the SQLException reaches callers
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * JDBC parameters are numbered from 1, so values[0] fills the first '?'. Callers pass one
     * value per placeholder, in placeholder order, and setObject leaves the SQL type to the
     * driver.
     */
    private static void bind(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
    }

    /**
     * The statement is closed on every path, success or failure. Any SQLException, from preparing,
     * binding or the callback, leaves as IllegalStateException.
     */
    private synchronized <T> T execute(String sql, Work<T> work, Object... values) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, values);
            return work.run(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<File> getStores() {
        // Rows come in whatever order the database returns them, since the query has no ORDER BY.
        return execute("SELECT path FROM stores", statement -> {
            List<File> stores = new ArrayList<>();
            ResultSet rows = statement.executeQuery();
            while (rows.next()) {
                stores.add(new File(rows.getString(1)));
            }
            return stores;
        });
    }

    @Override
    public void addStore(File store) {
        // Stores the absolute path, so getStores returns absolute Files that equal other absolute
        // Files of the same folder.
        execute("INSERT INTO stores (path) VALUES (?)", PreparedStatement::executeUpdate, store.getAbsolutePath());
    }

    @Override
    public boolean isGenerated(String lot) {
        // True when at least one row exists for the lot; only the first row is looked at.
        return execute("SELECT lot FROM generated_reports WHERE lot = ?", statement -> statement.executeQuery().next(), lot);
    }

    @Override
    public synchronized void setGenerated(String lot, boolean generated) {
        // Deleting first leaves at most one row per lot. The method's own lock is the one execute
        // takes, so another thread cannot run between the delete and the insert.
        execute("DELETE FROM generated_reports WHERE lot = ?", PreparedStatement::executeUpdate, lot);
        if (generated) {
            execute("INSERT INTO generated_reports (lot) VALUES (?)", PreparedStatement::executeUpdate, lot);
        }
    }

    @Override
    public synchronized void saveAllData(DataFile file) {
        String path = file.getFile().getAbsolutePath();
        // Removes the rows saved earlier for this path, so saving a file again replaces its
        // results instead of adding to them.
        execute("DELETE FROM test_results WHERE file = ?", PreparedStatement::executeUpdate, path);
        // One prepared insert is reused for every result: each pass rebinds all six parameters and
        // queues the row, and executeBatch sends them together.
        execute("INSERT INTO test_results (file, lot, test, name, result, failed) VALUES (?, ?, ?, ?, ?, ?)", statement -> {
            for (DataFile.Result result : file.getResults()) {
                // Values must follow the column order of the INSERT. The file's LOT_ID is repeated
                // on every row.
                bind(statement, path, file.getMir("LOT_ID"), result.test(), result.name(), result.value(), result.failed());
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }
}
