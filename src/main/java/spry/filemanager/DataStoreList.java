/*
 * Keeps the list of data store directories and the rows for the STDF files found in them, and
 * hands each new set of rows to its FileTableModel. The store list starts from the DAO's saved
 * stores and grows through addStores, which also records each new store and rescans at once.
 * refresh is the single place rows are built: it keeps rows already loaded, reads only files not
 * seen before and replaces the row list as a whole, so callers always get a complete list.
 */
package spry.filemanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.qlc.dao.DaoSingletonManager;
import spry.util.NewOptionsManager;

/** The data stores and the files loaded from them. */
public class DataStoreList {

    private static final Logger logger = Logger.getLogger("spry.filemanager");
    private final DaoSingletonManager dao;
    private final List<File> stores;
    private final FileTableModel fileTableModel = new FileTableModel();
    private List<LotInsertion> rows = new ArrayList<>();

    public DataStoreList(DaoSingletonManager dao) {
        this.dao = dao;
        // A copy-on-write list lets refresh iterate the stores while another thread adds one.
        stores = new CopyOnWriteArrayList<>(dao.getStores());
    }

    public FileTableModel getFileTableModel() {
        return fileTableModel;
    }

    public List<File> getStores() {
        return stores;
    }

    public void addStores(Collection<File> newStores) {
        for (File store : newStores) {
            // Absolute paths are compared, so the same directory given once as relative and once
            // as absolute is stored only once.
            if (!stores.contains(store.getAbsoluteFile())) {
                stores.add(store.getAbsoluteFile());
                dao.addStore(store);
            }
        }
        refresh();
    }

    /**
     * Synchronized so a background refresh and one started by addStores cannot read the same files
     * twice or overwrite each other's rows.
     */
    public synchronized List<LotInsertion> refresh() {
        NewOptionsManager options = NewOptionsManager.getInstance();
        boolean removeDeleted = options.optionIsTrue("Remove Deleted Files From Dashboard");
        List<LotInsertion> loaded = rows.stream().filter(row -> !removeDeleted || row.getSourceFile().getFile().exists())
            .collect(Collectors.toCollection(ArrayList::new));
        // Holds every file already loaded; a file that failed to read is not in rows, so it is
        // tried again on the next refresh.
        Set<File> known = loaded.stream().map(row -> row.getSourceFile().getFile()).collect(Collectors.toSet());
        for (File store : stores) {
            // listFiles gives null for a missing or unreadable store, which the next line treats
            // as a store with no files.
            File[] files = store.listFiles((dir, name) -> name.endsWith(".stdf") || name.endsWith(".std"));
            for (File file : files == null ? new File[0] : files) {
                if (known.add(file)) {
                    DataFile data = new DataFile(file);
                    try {
                        data.read();
                    } catch (IOException e) {
                        logger.warning("Skipped " + file + ": " + e);
                        continue;
                    }
                    if (options.optionIsTrue(StdfFileManager.YIELD_TOOL_MODE)) {
                        dao.saveAllData(data);
                    }
                    loaded.add(new LotInsertion(data, store));
                }
            }
        }
        rows = loaded;
        fileTableModel.setRows(loaded);
        return loaded;
    }

    public void logCounts() {
        logger.info(stores.size() + " data stores, " + rows.size() + " files");
    }
}
