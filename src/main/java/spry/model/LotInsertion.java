/*
 * Pairs a read DataFile with the store directory it was found in, and carries the check box state
 * shared by the file and lot dashboards.
 */
package spry.model;

import java.io.File;

import spry.input.DataFile;

/** One loaded file as a dashboard row. */
public class LotInsertion {

    private final DataFile file;
    private final File store;
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads.
     */
    private volatile boolean selected;

    public LotInsertion(DataFile file, File store) {
        this.file = file;
        this.store = store;
    }

    public DataFile getSourceFile() {
        return file;
    }

    public File getStore() {
        return store;
    }

    /**
     * Empty when the file has no LOT_ID, so all such files are grouped as one lot.
     */
    public String getLot() {
        return file.getMir("LOT_ID");
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
