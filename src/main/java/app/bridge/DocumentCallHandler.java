/*
 * Serves five document operations for a Flutter method channel from one Function1: op, fixed at
 * construction, picks listing, info, existence, full read or delete, and invoke receives the
 * MethodChannel.Result to reply on. Each branch looks the target up through the activity by root
 * and relative path, then replies with entry maps, a boolean, raw bytes or null, or with an error
 * code and the exception message. Listing stores the children, keyed by name, in the activity's
 * directory cache, and a successful delete drops every cached listing with the same root, keeping
 * cache and storage in step.
 */
package app.bridge;

import android.provider.DocumentsContract;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import cache.DirectoryCache;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import top.mellevio.reader.mellevio_bookreader.MainActivity;

public final class DocumentCallHandler implements kotlin.jvm.functions.Function1 {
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
        int op = this.op;
        boolean found = true;
        switch (op) {
            case 0: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "callback");
                try {
                    // Only the listing branch passes true to resolveEntry; the other branches pass
                    // false.
                    LocalDocument directory = activity.resolveEntry(root, path, true);
                    // A missing entry and a plain file both reply NOT_DIRECTORY with the requested
                    // path.
                    if (directory != null && directory.isDirectory) {
                        // Normalises the path by trimming whitespace, turning backslashes into
                        // slashes, then stripping leading and trailing slashes; " \books\sci/ "
                        // becomes "books/sci".
                        String trimmed = StringsKt.trim(StringsKt.replace(StringsKt.trim((CharSequence) path).toString(), "\\", "/", false), '/');
                        String prefix;
                        // An empty result is the mounted root, whose children get the prefix "/";
                        // "books/sci" gives the prefix "/books/sci/".
                        if (trimmed.length() == 0) {
                            prefix = "/";
                        } else {
                            prefix = "/" + trimmed + "/";
                        }
                        ArrayList children = directory.listChildren(activity);
                        DirectoryCache cache = activity.directoryCache;
                        // Sizes the map from the child count, with a floor of 16 so small folders
                        // still get a default-sized table.
                        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(children, 10));
                        LinkedHashMap byName = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                        int size = children.size();
                        int index = 0;
                        while (index < size) {
                            Object child = children.get(index);
                            index++;
                            String name = ((LocalDocument) child).name;
                            // Null names are stored under the empty string; children sharing a
                            // name overwrite each other in this map, the later one winning, while
                            // the reply list below still holds them all.
                            if (name == null) {
                                name = "";
                            }
                            byName.put(name, child);
                        }
                        // The listing is stored under the normalised path rather than the raw one,
                        // so differently spelled requests for one folder reach the same cache
                        // entry.
                        cache.put(root, trimmed, byName);
                        ArrayList entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(children, 10));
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
                            // Joins prefix and name with exactly one slash: child "a.epub" of
                            // "books" yields "/books/a.epub", and under the root yields "/a.epub".
                            if (StringsKt.endsWith(prefix, "/", false)) {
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
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "callback");
                try {
                    // A missing entry is not an error for info: the reply is simply null.
                    LocalDocument document = activity.resolveEntry(root, path, false);
                    if (document == null) {
                        result.success(null);
                    } else {
                        boolean isDirectory = document.isDirectory;
                        // Unlike listing, which builds each path itself, the reply path here comes
                        // from normalizePath applied to the request and the entry's directory
                        // flag.
                        result.success(MainActivity.entryToMap(document, MainActivity.normalizePath(path, isDirectory), isDirectory));
                    }
                } catch (Exception e) {
                    result.error("INFO_FAILED", e.getMessage(), null);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "callback");
                try {
                    // Only a null lookup counts as absent; a lookup that throws replies
                    // EXIST_FAILED instead of false.
                    if (activity.resolveEntry(root, path, false) == null) {
                        found = false;
                    }
                    result.success(Boolean.valueOf(found));
                } catch (Exception e) {
                    result.error("EXIST_FAILED", e.getMessage(), null);
                }
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "callback");
                try {
                    LocalDocument document = activity.requireEntry(root, path, result);
                    if (document != null) {
                        InputStream stream = activity.getContentResolver().openInputStream(document.treeUri);
                        byte[] bytes = null;
                        try {
                            if (stream != null) {
                                // Reads the whole document into memory; available() only sizes the
                                // initial buffer, never below 8192 bytes, so a zero or short
                                // estimate still works.
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, stream.available()));
                                kotlin.io.ByteStreamsKt.copyTo(stream, buffer, 8192);
                                bytes = buffer.toByteArray();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "toByteArray(...)");
                            } else {
                                // With no stream, bytes stays null, so after this error only the
                                // null-tolerant close below runs and no success is sent.
                                result.error("OPEN_FAILED", path, null);
                            }
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                kotlin.io.CloseableKt.closeFinally(stream, th);
                                throw th2;
                            }
                        }
                        if (bytes != null) {
                            // Closing before replying means a failing close yields READ_FAILED
                            // rather than a success.
                            stream.close();
                            result.success(bytes);
                        } else {
                            kotlin.io.CloseableKt.closeFinally(stream, null);
                        }
                    }
                } catch (Exception e) {
                    result.error("READ_FAILED", e.getMessage(), null);
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                String root = this.root;
                String path = this.path;
                MethodChannel.Result result = (MethodChannel.Result) obj;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "callback");
                try {
                    // Same normalisation as listing; any path that reduces to empty, such as "/"
                    // or " \ ", names the mounted root and is refused.
                    if (StringsKt.trim(StringsKt.replace(StringsKt.trim((CharSequence) path).toString(), "\\", "/", false), '/').length() == 0) {
                        result.error("DELETE_FAILED", "Cannot delete the mounted root folder", null);
                    } else {
                        LocalDocument document = activity.resolveEntry(root, path, false);
                        if (document == null) {
                            result.error("FILE_NOT_FOUND", path, null);
                        } else if (!DocumentsContract.deleteDocument(activity.getContentResolver(), document.treeUri)) {
                            result.error("DELETE_FAILED", path, null);
                        } else {
                            DirectoryCache directoryCache = activity.directoryCache;
                            // Holds the cache's monitor while walking its keys and removes through
                            // the iterator, avoiding a ConcurrentModificationException; every
                            // listing under this root is dropped, which covers the parent folder
                            // and any cached folders beneath a deleted folder.
                            synchronized (directoryCache) {
                                Iterable keys = ((LinkedHashMap) directoryCache.entries).keySet();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
                                Iterator it = keys.iterator();
                                while (it.hasNext()) {
                                    Key key = (Key) it.next();
                                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "it");
                                    if (kotlin.jvm.internal.Intrinsics.areEqual(key.root, root)) {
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
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
