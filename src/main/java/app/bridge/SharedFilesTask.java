/*
 * Moves files shared into the app through two tasks. A task built with the uris first copies each
 * shared Uri into a shared_files folder under the app cache, then posts a second task carrying the
 * absolute paths of the copies to the UI thread via runOnUiThread. That second task lowers the
 * activity's count of shares in progress, sends the paths to Flutter through onSharedFiles or
 * queues them in pendingEntries, and answers a waiting open request with everything queued once
 * the count reaches zero. Both steps share that count, the pending list and the pending result on
 * the activity.
 */
package app.bridge;

import android.database.Cursor;
import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import top.mellevio.reader.mellevio_bookreader.MainActivity;

public final class SharedFilesTask implements Runnable {
    public final MainActivity activity;
    /**
     * When false, or when Flutter has not yet asked for shared files, the delivery task queues its
     * paths instead of sending them.
     */
    public final boolean deliverNow;
    /* 1 copies the shared uris into the cache, 0 hands the copied paths to Flutter on the UI thread. */
    public final int mode;
    public final ArrayList uris;

    /**
     * The two constructors differ only by argument order; passing uris first builds the copying
     * task.
     */
    public SharedFilesTask(ArrayList uris, MainActivity activity, boolean deliverNow) {
        this.mode = 1;
        this.uris = uris;
        this.activity = activity;
        this.deliverNow = deliverNow;
    }

    /**
     * Passing the activity first builds the delivery task, whose list already holds absolute file
     * paths rather than Uris.
     */
    public SharedFilesTask(MainActivity activity, ArrayList uris, boolean deliverNow) {
        this.mode = 0;
        this.activity = activity;
        this.uris = uris;
        this.deliverNow = deliverNow;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean deliverNow = this.deliverNow;
        MainActivity activity = this.activity;
        ArrayList uris = this.uris;
        switch (mode) {
            case 0: {
                ArrayList pending = activity.pendingEntries;
                // Lowered once per finished copying batch, even one that produced no paths.
                activity.pendingShareCount--;
                if (!uris.isEmpty()) {
                    // Paths go straight to Flutter only when deliverNow and sharedFilesRequested
                    // are both true; with a null channel in that case they are neither sent nor
                    // queued.
                    if (!deliverNow || !activity.sharedFilesRequested) {
                        pending.addAll(uris);
                    } else {
                        MethodChannel methodChannel = activity.sharedFilesChannel;
                        if (methodChannel != null) {
                            methodChannel.invokeMethod("onSharedFiles", uris);
                        }
                    }
                }
                MethodChannel.Result result = activity.pendingOpenResult;
                // A waiting open request is answered once the count is zero or below, with a copy
                // of the queued paths, which are then cleared, or with null when none are queued;
                // with two shares in progress, the first completion leaves the count at 1 and the
                // request waits, and the second brings it to 0 and answers.
                if (result != null && activity.pendingShareCount <= 0) {
                    activity.pendingOpenResult = null;
                    List list = null;
                    if (!pending.isEmpty()) {
                        list = CollectionsKt.toList(pending);
                        pending.clear();
                    }
                    result.success(list);
                    break;
                }
                break;
            }
            default: {
                ArrayList paths = new ArrayList();
                int size = uris.size();
                int index = 0;
                while (index < size) {
                    Object item = uris.get(index);
                    index++;
                    Uri uri = (Uri) item;
                    String absolutePath;
                    try {
                        String name = null;
                        // Only content Uris are queried for a display name; otherwise, or when the
                        // query yields none, the last path segment is used, and failing that
                        // "shared_" followed by the current time in milliseconds.
                        if (kotlin.jvm.internal.Intrinsics.areEqual(uri.getScheme(), "content")) {
                            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndex("_display_name");
                                        if (columnIndex >= 0) {
                                            name = cursor.getString(columnIndex);
                                        }
                                    }
                                } catch (Throwable th) {
                                    try {
                                        throw th;
                                    } catch (Throwable th2) {
                                        kotlin.io.CloseableKt.closeFinally(cursor, th);
                                        throw th2;
                                    }
                                }
                                cursor.close();
                            }
                        }
                        if (name == null) {
                            name = uri.getLastPathSegment();
                        }
                        if (name == null) {
                            name = "shared_" + System.currentTimeMillis();
                        }
                        // Keep only the last segment so the copy stays inside the cache folder
                        name = new File(name).getName();
                        File folder = new File(activity.getCacheDir(), "shared_files");
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        // Two shares with the same final name map to the same file, so the later
                        // copy overwrites the earlier one.
                        File file = new File(folder, name);
                        InputStream stream = activity.getContentResolver().openInputStream(uri);
                        // A Uri that opens no stream, or any Exception during lookup or copy, only
                        // leaves that Uri out of the paths; nothing is reported for it.
                        if (stream == null) {
                            absolutePath = null;
                        } else {
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                try {
                                    kotlin.io.ByteStreamsKt.copyTo(stream, fileOutputStream, 8192);
                                } catch (Throwable th3) {
                                    try {
                                        throw th3;
                                    } catch (Throwable th4) {
                                        kotlin.io.CloseableKt.closeFinally(fileOutputStream, th3);
                                        throw th4;
                                    }
                                }
                                fileOutputStream.close();
                            } catch (Throwable th5) {
                                try {
                                    throw th5;
                                } catch (Throwable th6) {
                                    kotlin.io.CloseableKt.closeFinally(stream, th5);
                                    throw th6;
                                }
                            }
                            stream.close();
                            absolutePath = file.getAbsolutePath();
                        }
                    } catch (Exception e) {
                        absolutePath = null;
                    }
                    if (absolutePath != null) {
                        paths.add(absolutePath);
                    }
                }
                // The delivery task is posted even for an empty list, so the in-progress count is
                // still lowered and a waiting open request can still be answered.
                activity.runOnUiThread(new SharedFilesTask(activity, paths, deliverNow));
                break;
            }
        }
    }
}
