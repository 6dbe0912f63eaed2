package app.bridge;

import android.provider.DocumentsContract;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import cache.DirectoryCache;
import G3.c_2;
import G3.k_2;
import n3.j_2;
import n3.s_2;
import top.mellevio.reader.mellevio_bookreader.MainActivity;

/**
 * Runs one document call from the method channel. Each branch answers the result at most once,
 * except where noted.
 */
public final class DocumentCallHandler implements x3.l_2 {
    public final MainActivity activity;
    /* Selects the call: 0 list, 1 info, 2 exists, 3 read, anything else delete. */
    public final int op;
    public final String path;
    public final String root;

    public DocumentCallHandler(MainActivity activity, String root, String path, int op) {
        this.op = op;
        this.activity = activity;
        this.root = root;
        this.path = path;
    }

    @Override
    public final Object invoke(Object obj) {
        // The branch is fixed at construction: 0 lists, 1 gives info, 2 checks existence, 3 reads,
        // and any other value deletes.
        int op = this.op;
        boolean found = true;
        switch (op) {
            case 0: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                int flag = MainActivity.DEFAULT_FLAG;
                y3.i_2.e(result, "callback");
                try {
                    // Only listing passes true here; the other branches pass false.
                    LocalDocument directory = activity.resolveEntry(root, path, true);
                    if (directory != null && directory.isDirectory) {
                        String trimmed = c_2.V(k_2.H(c_2.U(path).toString()), '/');
                        String prefix;
                        // An empty trimmed path is the mounted root, listed under "/". Any other
                        // path gets a prefix that both starts and ends with a slash.
                        if (trimmed.length() == 0) {
                            prefix = "/";
                        } else {
                            prefix = "/" + trimmed + "/";
                        }
                        ArrayList children = directory.listChildren(activity);
                        DirectoryCache cache = activity.directoryCache;
                        int capacity = s_2.F(j_2.X(children));
                        // The map never starts below 16 slots, however few children there are.
                        LinkedHashMap byName = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                        int size = children.size();
                        int index = 0;
                        while (index < size) {
                            Object child = children.get(index);
                            index++;
                            String name = ((LocalDocument) child).name;
                            // Unnamed children share the "" key, so only the last of them stays in
                            // the cached map. Duplicate names behave the same way.
                            if (name == null) {
                                name = "";
                            }
                            byName.put(name, child);
                        }
                        // The cache is refreshed before the reply is sent, so a later lookup sees
                        // this listing.
                        cache.put(root, path, byName);
                        ArrayList entries = new ArrayList<>(j_2.X(children));
                        int childCount = children.size();
                        int position = 0;
                        while (position < childCount) {
                            Object child = children.get(position);
                            position++;
                            LocalDocument document = (LocalDocument) child;
                            String name = document.name;
                            if (name == null) {
                                name = "";
                            }
                            StringBuilder builder;
                            if (k_2.F(prefix, "/")) {
                                builder = new StringBuilder();
                                builder.append(prefix);
                                builder.append(name);
                            } else {
                                builder = new StringBuilder();
                                builder.append(prefix);
                                builder.append('/');
                                builder.append(name);
                            }
                            entries.add(MainActivity.entryToMap(document, builder.toString(), document.isDirectory));
                        }
                        result.success(entries);
                    } else {
                        result.error("NOT_DIRECTORY", path, null);
                    }
                } catch (Exception e) {
                    result.error("LIST_FAILED", e.getMessage(), null);
                }
                return m3.h_2.a;
            }
            case 1: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                int flag = MainActivity.DEFAULT_FLAG;
                y3.i_2.e(result, "callback");
                try {
                    LocalDocument document = activity.resolveEntry(root, path, false);
                    if (document == null) {
                        // A missing entry is a successful null reply, not an error.
                        result.success(null);
                    } else {
                        boolean isDirectory = document.isDirectory;
                        result.success(MainActivity.entryToMap(document, MainActivity.normalizePath(path, isDirectory), isDirectory));
                    }
                } catch (Exception e) {
                    result.error("INFO_FAILED", e.getMessage(), null);
                }
                return m3.h_2.a;
            }
            case 2: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                int flag = MainActivity.DEFAULT_FLAG;
                y3.i_2.e(result, "callback");
                // This branch has no try block, so an exception from resolveEntry escapes this
                // call instead of reaching the result.
                if (activity.resolveEntry(root, path, false) == null) {
                    found = false;
                }
                result.success(Boolean.valueOf(found));
                return m3.h_2.a;
            }
            case 3: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                int flag = MainActivity.DEFAULT_FLAG;
                y3.i_2.e(result, "callback");
                try {
                    LocalDocument document = activity.requireEntry(root, path, result);
                    // When requireEntry returns null, this branch sends nothing itself.
                    if (document != null) {
                        InputStream stream = activity.getContentResolver().openInputStream(document.treeUri);
                        byte[] bytes = null;
                        try {
                            if (stream != null) {
                                // The buffer starts at 8192 bytes at least. The whole file is held
                                // in memory before it is replied.
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, stream.available()));
                                a.a_2.k(stream, buffer);
                                bytes = buffer.toByteArray();
                                y3.i_2.d(bytes, "toByteArray(...)");
                            } else {
                                // bytes stays null here, so nothing is sent on success and the
                                // stream is handled by the null branch below.
                                result.error("OPEN_FAILED", path, null);
                            }
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                c4.a_2.d(stream, th);
                                throw th2;
                            }
                        }
                        if (bytes != null) {
                            stream.close();
                            result.success(bytes);
                        } else {
                            c4.a_2.d(stream, null);
                        }
                    }
                } catch (Exception e) {
                    result.error("READ_FAILED", e.getMessage(), null);
                }
                return m3.h_2.a;
            }
            default: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                int flag = MainActivity.DEFAULT_FLAG;
                y3.i_2.e(result, "callback");
                try {
                    // Refuses a path that trims to empty, which is the mounted root.
                    if (c_2.V(k_2.H(c_2.U(path).toString()), '/').length() == 0) {
                        result.error("DELETE_FAILED", "Cannot delete the mounted root folder", null);
                    } else {
                        LocalDocument document = activity.resolveEntry(root, path, false);
                        if (document == null) {
                            result.error("FILE_NOT_FOUND", path, null);
                        } else if (!DocumentsContract.deleteDocument(activity.getContentResolver(), document.treeUri)) {
                            result.error("DELETE_FAILED", path, null);
                        } else {
                            DirectoryCache directoryCache = activity.directoryCache;
                            // The lock keeps other users of the cache out while keys are removed.
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException.
                            synchronized (directoryCache) {
                                Iterable keys = ((LinkedHashMap) directoryCache.entries).keySet();
                                y3.i_2.d(keys, "<get-keys>(...)");
                                Iterator it = keys.iterator();
                                while (it.hasNext()) {
                                    Key key = (Key) it.next();
                                    y3.i_2.e(key, "it");
                                    // Every listing under this root is dropped, not just the
                                    // parent folder, because a deleted folder may appear in cached
                                    // listings below it.
                                    if (y3.i_2.a(key.root, root)) {
                                        it.remove();
                                    }
                                }
                            }
                            result.success(null);
                        }
                    }
                } catch (Exception e) {
                    result.error("DELETE_FAILED", e.getMessage(), null);
                }
                return m3.h_2.a;
            }
        }
    }
}
