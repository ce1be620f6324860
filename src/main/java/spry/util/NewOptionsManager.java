/*
 * Singleton for options whose defaults live in memory and whose set values live in the user
 * Preferences node of this package, so set values outlast the process. createOption registers a
 * key and its default. optionIsTrue reads the stored value, falling back to that default.
 * setOption stores a value and then calls every listener on the caller's thread.
 */
package spry.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;

/** Boolean options kept in Preferences, with listeners for their changes. */
public class NewOptionsManager {

    private static final NewOptionsManager instance = new NewOptionsManager();
    private final Preferences prefs = Preferences.userNodeForPackage(NewOptionsManager.class);
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    /**
     * Copy-on-write, so listeners can be added from any thread while setOption iterates without a
     * lock.
     */
    private final List<BiConsumer<String, Object>> listeners = new CopyOnWriteArrayList<>();

    public static NewOptionsManager getInstance() {
        return instance;
    }

    public synchronized void createOption(String key, Object defaultValue, String description) {
        // The first default registered for a key wins; later calls for it change nothing.
        defaults.putIfAbsent(key, defaultValue);
    }

    public synchronized boolean optionIsTrue(String key) {
        // Preferences.getBoolean returns the default unless the stored text is "true" or "false",
        // ignoring case. The default is true only when the registered default is Boolean.TRUE, so
        // unregistered keys read false.
        return prefs.getBoolean(key, Boolean.TRUE.equals(defaults.get(key)));
    }

    public void setOption(String key, Object value) {
        // Stored as text, so Boolean true becomes "true", which optionIsTrue reads back.
        prefs.put(key, String.valueOf(value));
        for (BiConsumer<String, Object> listener : listeners) {
            listener.accept(key, value);
        }
    }

    public void addListener(BiConsumer<String, Object> listener) {
        listeners.add(listener);
    }

    public synchronized List<String> getOptionNames() {
        // A copy, in registration order.
        return new ArrayList<>(defaults.keySet());
    }
}
