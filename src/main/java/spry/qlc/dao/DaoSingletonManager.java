/*
 * Persistent store for the data store list, a per-lot flag for generated reports, and the contents
 * of read files.
 */
package spry.qlc.dao;

import java.io.File;
import java.util.List;

import spry.input.DataFile;

/** The program's stored data: data stores, generated reports and test results. */
public interface DaoSingletonManager {

    List<File> getStores();

    void addStore(File store);

    boolean isGenerated(String lot);

    void setGenerated(String lot, boolean generated);

    void saveAllData(DataFile file);
}
