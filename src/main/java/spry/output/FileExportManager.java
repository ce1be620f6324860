/*
 * Supplies file chooser filters and table writers for export formats; the writer is always a new
 * CsvDataStreamer, whatever format is asked for.
 */
package spry.output;

import javax.swing.filechooser.FileNameExtensionFilter;

/** The export file formats. */
public class FileExportManager {

    private static final FileExportManager instance = new FileExportManager();

    public static FileExportManager getInstance() {
        return instance;
    }

    public FileNameExtensionFilter getFormat(String format) {
        // e.g. "CSV" gives the description "CSV files" and the extension csv.
        return new FileNameExtensionFilter(format + " files", format.toLowerCase());
    }

    public TableDataStreamer getOutputFormatter(String format) {
        return new CsvDataStreamer();
    }
}
