package spry.input;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spry.model.tables.StatSummaryTableModel;

public class DataFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsBothByteOrdersWithStatistics() throws IOException {
        for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            DataFile file = new DataFile(new StdfWriter(order).mir(1700000000L, "LOT1", "DEV").ptr(7, "Idd", 2.5f, false)
                .ptr(3, "Vih", 4f, false).prr(true).ptr(7, "", -1f, true).prr(false).prr(true).write(folder.newFile()));
            file.read();
            assertEquals(List.of("LOT1", "DEV", "N", "", 1700000000000L, 3, 2), List.of(file.getMir("LOT_ID"), file.getMir("PART_TYP"),
                file.getMir("RTST_COD"), file.getMir("NODE_NAM"), file.getStart().getTime(), file.getParts(), file.getGood()));
            assertEquals(new DataFile.Result(7, "Idd", -1, true), file.getResults().get(2));
            StatSummaryTableModel stats = StatSummaryTableModel.loadForFiles(List.of(file), true, false);
            List<Object> values = new ArrayList<>();
            for (int cell = 0; cell < 16; cell++) {
                values.add(stats.getValueAt(cell / 8, cell % 8));
            }
            assertEquals(List.of(3L, "Vih", 1, 0, 4.0, 4.0, 4.0, 0.0, 7L, "Idd", 2, 1, -1.0, 2.5, 0.75, 2.4748737341529163), values);
        }
    }
}
