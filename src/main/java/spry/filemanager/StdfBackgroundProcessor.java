/*
 * Runs DataStoreList.refresh on a timer and then writes a report for every lot among the loaded
 * files. init must be called with the store list before process runs. The started flag, on by
 * default, lets stop and start turn report writing off and on while refreshing continues.
 */
package spry.filemanager;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.model.LotInsertion;

/** Refreshes the data stores and writes the lot reports in the background. */
public class StdfBackgroundProcessor {

    private static final StdfBackgroundProcessor instance = new StdfBackgroundProcessor();
    private static final Logger logger = Logger.getLogger("spry.filemanager");
    private DataStoreList storeList;
    private volatile boolean started = true;

    public static StdfBackgroundProcessor getInstance() {
        return instance;
    }

    public void init(DataStoreList storeList) {
        this.storeList = storeList;
    }

    public void runInBackground() {
        // The first run starts at once, and each later run starts 10 seconds after the previous
        // one ends; catching every exception keeps one failure from cancelling all later runs.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            try {
                process();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Background processing failed", e);
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    public void process() {
        storeList.refresh().stream().collect(Collectors.groupingBy(LotInsertion::getLot,
            Collectors.mapping(LotInsertion::getSourceFile, Collectors.toList()))).forEach((lot, files) -> {
            // Checked per lot, so stop takes effect part way through a pass.
            if (started) {
                ReportRunner.getReportRunner().runReports(lot, files);
            }
        });
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
