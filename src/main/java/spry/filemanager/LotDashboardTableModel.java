/*
 * Table model for the lot dashboard, with the same rows in the same order as the FileTableModel it
 * wraps, but with most columns filled with values for the whole lot that a row's file belongs to.
 * Lots are found by grouping all file rows by LOT_ID, and the grouping is cached until the file
 * model's row list is replaced. Per-lot columns sum the parts and good counts or collect each
 * file's value into a String array, while Step and Pass come from the row's own file.
 */
package spry.filemanager;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.table.AbstractTableModel;

import spry.model.LotInsertion;

/** The lot dashboard: the file table's rows, each showing its lot. */
public class LotDashboardTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"", "Date", "Comment", "Step", "Pass", "Device", "Size", "Source", "File Size", "Filename",
        "Lot", "Good", "Yield"};
    private static final Map<Integer, Class<?>> CLASSES = Map.of(0, Boolean.class, 1, Date.class, 2, String[].class, 5, String[].class,
        6, Integer.class, 7, String[].class, 8, String[].class, 9, String[].class, 11, Integer.class, 12, Double.class);

    private final FileTableModel files;
    private List<LotInsertion> grouped;
    /**
     * Files grouped by LOT_ID, built from the list held in grouped.
     */
    private Map<String, List<LotInsertion>> lots;

    public LotDashboardTableModel(FileTableModel files) {
        this.files = files;
    }

    private List<LotInsertion> lotOf(LotInsertion unit) {
        // An identity check is enough because FileTableModel replaces its whole list on each
        // refresh instead of changing it in place.
        if (files.getRows() != grouped) {
            grouped = files.getRows();
            lots = grouped.stream().collect(Collectors.groupingBy(LotInsertion::getLot));
        }
        return lots.get(unit.getLot());
    }

    /**
     * Collects one value per file of the lot, in the lot's order, and drops repeats when distinct
     * is set.
     */
    private static String[] values(List<LotInsertion> lot, Function<LotInsertion, String> value, boolean distinct) {
        Stream<String> values = lot.stream().map(value);
        return (distinct ? values.distinct() : values).toArray(String[]::new);
    }

    @Override
    public int getRowCount() {
        return files.getRowCount();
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
        return CLASSES.getOrDefault(column, String.class);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // The row index is shared with the file model, so toggling here selects that file's
        // LotInsertion.
        files.setValueAt(value, row, column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        LotInsertion unit = files.getRowUnit(row);
        List<LotInsertion> lot = lotOf(unit);
        // Totals over all files in the lot, so every row of a lot shows the same Size, Good and
        // Yield.
        int parts = lot.stream().mapToInt(l -> l.getSourceFile().getParts()).sum();
        int good = lot.stream().mapToInt(l -> l.getSourceFile().getGood()).sum();
        return switch (column) {
            case 0 -> unit.isSelected();
            // Earliest start time among the lot's files, skipping files with no MIR start; null
            // when none has one.
            case 1 -> lot.stream().map(l -> l.getSourceFile().getStart()).filter(Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);
            case 2 -> values(lot, l -> l.getSourceFile().getMir("USER_TXT"), false);
            case 3 -> unit.getSourceFile().getMir("TEST_COD");
            case 4 -> unit.getSourceFile().getMir("RTST_COD");
            case 5 -> values(lot, l -> l.getSourceFile().getMir("PART_TYP"), true);
            case 6 -> parts;
            case 7 -> values(lot, l -> l.getStore().getName(), true);
            case 8 -> values(lot, l -> String.valueOf(l.getSourceFile().getFile().length()), false);
            case 9 -> values(lot, l -> l.getSourceFile().getFile().getName(), false);
            case 10 -> unit.getLot();
            case 11 -> good;
            // Lot yield from the summed counts, e.g. files with 90 of 100 and 40 of 50 good give
            // 130 / 150 ≈ 0.867; a lot with no parts shows an empty cell.
            default -> parts == 0 ? null : (double) good / parts;
        };
    }
}
