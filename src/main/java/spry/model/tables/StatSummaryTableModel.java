/*
 * Table model of per-test statistics across a set of files. loadForFiles gathers every Result by
 * test number, sorted ascending, and each row holds all results for one test. Test, Name, Count
 * and Fails come straight from those lists. Min, Max, Mean and Std Dev stay empty until
 * updateAllStats fills them, either at load time when detailed is set or later by a caller that
 * can report progress.
 */
package spry.model.tables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.swing.table.AbstractTableModel;

import spry.input.DataFile;

/** Test statistics over a set of files, one row per test number. */
public class StatSummaryTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Test", "Name", "Count", "Fails", "Min", "Max", "Mean", "Std Dev"};
    /**
     * Every list has at least one result, because a list is only created when a result for that
     * test arrives.
     */
    private final List<List<DataFile.Result>> rows;
    private double[][] stats;

    private StatSummaryTableModel(List<List<DataFile.Result>> rows) {
        this.rows = rows;
    }

    public static StatSummaryTableModel loadForFiles(Collection<DataFile> files, boolean detailed, boolean reread) throws IOException {
        Map<Long, List<DataFile.Result>> tests = new TreeMap<>();
        for (DataFile file : files) {
            // With reread set, each file is read again first, and an IOException stops the whole
            // load.
            if (reread) {
                file.read();
            }
            for (DataFile.Result result : file.getResults()) {
                tests.computeIfAbsent(result.test(), test -> new ArrayList<>()).add(result);
            }
        }
        StatSummaryTableModel model = new StatSummaryTableModel(new ArrayList<>(tests.values()));
        if (detailed) {
            model.updateAllStats(null);
        }
        return model;
    }

    public boolean hasDetailedStats() {
        return stats != null;
    }

    public void updateAllStats(Consumer<Integer> progress) {
        double[][] stats = new double[rows.size()][];
        for (int i = 0; i < rows.size(); i++) {
            DoubleSummaryStatistics summary = rows.get(i).stream().mapToDouble(DataFile.Result::value).summaryStatistics();
            // Sum of squared deviations from the mean, used for the sample standard deviation
            // below.
            double squares = rows.get(i).stream().mapToDouble(r -> Math.pow(r.value() - summary.getAverage(), 2)).sum();
            long count = summary.getCount();
            // Divides by count - 1, e.g. values 1, 2, 3 give mean 2, squares 2 and standard
            // deviation 1; a single value gives 0.
            stats[i] = new double[] {summary.getMin(), summary.getMax(), summary.getAverage(), count > 1 ? Math.sqrt(squares / (count - 1)) : 0};
            if (progress != null) {
                progress.accept(i);
            }
        }
        // The array is built separately and assigned once, so getValueAt sees either no stats or
        // all of them.
        this.stats = stats;
        fireTableDataChanged();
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
        return column == 0 ? Long.class : column == 1 ? String.class : column < 4 ? Integer.class : Double.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        List<DataFile.Result> results = rows.get(row);
        return switch (column) {
            case 0 -> results.get(0).test();
            // The name is the one on the test's first result, which DataFile has already filled
            // from earlier records when it was blank.
            case 1 -> results.get(0).name();
            case 2 -> results.size();
            case 3 -> (int) results.stream().filter(DataFile.Result::failed).count();
            default -> stats == null ? null : stats[row][column - 4];
        };
    }
}
