/*
 * Writes one CSV test-statistics summary per lot into the reports folder of the application
 * directory, skipping lots already done. A lot counts as done when its report file exists or, if
 * the remember option is on, when the DAO has it flagged as generated. deleteLotReports clears
 * both, so the next pass writes the report again. Both methods are synchronized on the single
 * instance, so writing and deleting never overlap.
 */
package spry.filemanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.tables.StatSummaryTableModel;
import spry.output.FileExportManager;
import spry.output.TableDataStreamer;
import spry.qlc.dao.DaoSingletonManager;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/** Writes each lot's summary report. */
public class ReportRunner {

    private static final ReportRunner instance = new ReportRunner();

    public static ReportRunner getReportRunner() {
        return instance;
    }

    private static File reportFile(String lot) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. lot "A1/B 2" gives A1_B_2_summary.csv.
        return new File(new File(FileUtils.getAppDir(), "reports"), lot.replaceAll("[^A-Za-z0-9._-]", "_") + "_summary.csv");
    }

    public synchronized void runReports(String lot, List<DataFile> files) {
        DaoSingletonManager dao = StdfFileManager.getInstance().getDaoManager();
        boolean remember = NewOptionsManager.getInstance().optionIsTrue(StdfFileManager.REMEMBER_GENERATED);
        File report = reportFile(lot);
        if (report.exists() || remember && dao.isGenerated(lot)) {
            return;
        }
        // Creates the reports folder on first use.
        report.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(report)) {
            TableDataStreamer formatter = FileExportManager.getInstance().getOutputFormatter("CSV");
            formatter.setOutputStream(out);
            formatter.start();
            // Statistics are computed from the results already read into each DataFile, with
            // detailed stats, so the CSV includes min, max, mean and standard deviation.
            formatter.outputTabularData(StatSummaryTableModel.loadForFiles(files, true, false));
            formatter.finish(report);
        } catch (IOException e) {
            // Removes the partial file so the existence check above does not treat the lot as
            // done; the error is then rethrown unchecked.
            report.delete();
            throw new UncheckedIOException(e);
        }
        if (remember) {
            dao.setGenerated(lot, true);
        }
        if (NewOptionsManager.getInstance().optionIsTrue(StdfFileManager.REPORT_LOGGING)) {
            Logger.getLogger("spry.filemanager").info("Wrote report " + report.getName());
        }
    }

    public synchronized void deleteLotReports(String lot) {
        reportFile(lot).delete();
        StdfFileManager.getInstance().getDaoManager().setGenerated(lot, false);
    }
}
