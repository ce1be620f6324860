/*
 * Writes a table model as UTF-8 CSV to the stream set by setOutputStream: a header row of column
 * names, then one line per row with values turned into text by format.
 */
package spry.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.TableModel;

/** Writes a table model as CSV. */
public class CsvDataStreamer implements TableDataStreamer {

    private Writer out;

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    @Override
    public void start() {
    }

    @Override
    public void outputTabularData(TableModel model) throws IOException {
        // Row -1 stands for the header, so names and values share the same loop.
        for (int row = -1; row < model.getRowCount(); row++) {
            for (int column = 0; column < model.getColumnCount(); column++) {
                if (column > 0) {
                    out.write(',');
                }
                out.write(format(row < 0 ? model.getColumnName(column) : model.getValueAt(row, column)));
            }
            out.write('\n');
        }
    }

    private static String format(Object value) {
        String text = value == null ? ""
            : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value)
            : value instanceof String[] ? String.join("; ", (String[]) value)
            : value instanceof File ? ((File) value).getName() : value.toString();
        // Text with a comma, quote, CR or LF is quoted and its quotes doubled, e.g. a"b,c becomes
        // "a""b,c".
        return text.matches("(?s).*[,\"\r\n].*") ? '"' + text.replace("\"", "\"\"") + '"' : text;
    }

    @Override
    public void finish(File file) throws IOException {
        // Flushes the writer's buffered text into the caller's stream without closing it; the
        // caller owns and closes the stream.
        out.flush();
    }
}
