/*
 * Writer of table models to a stream; callers set the stream, then call start, outputTabularData
 * and finish in that order, as ReportRunner does.
 */
package spry.output;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.table.TableModel;

/** Writes table models to a stream in a file format. */
public interface TableDataStreamer {

    void setOutputStream(OutputStream out);

    void start() throws IOException;

    void outputTabularData(TableModel model) throws IOException;

    void finish(File file) throws IOException;
}
