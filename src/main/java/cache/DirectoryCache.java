package cache;

import android.os.SystemClock;

import app.bridge.Entry;
import app.bridge.Key;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Child listings of document trees by (root, directory path). A listing older than maxAgeSeconds
 * is not served. get and put hold this object's lock, which the delete branch also takes.
 */
public final class DirectoryCache {
    public final long maxAgeMillis;
    public final LinkedHashMap entries;

    public DirectoryCache(int maxAgeSeconds, boolean accessOrder) {
        this.maxAgeMillis = maxAgeSeconds * 1000L;
        this.entries = new LinkedHashMap(16, 0.75f, accessOrder);
    }

    public final synchronized Map get(String root, String path) {
        Entry entry = (Entry) this.entries.get(new Key(root, path));
        if (entry == null || SystemClock.elapsedRealtime() - entry.created > this.maxAgeMillis) {
            return null;
        }
        return entry.children;
    }

    public final synchronized void put(String root, String path, Map children) {
        this.entries.put(new Key(root, path), new Entry(SystemClock.elapsedRealtime(), children));
    }
}
