/*
 * Copies one document, looked up through the activity by root and relative path, into a local file
 * at the destination path, and answers a Flutter method call through the Result passed to invoke.
 * The constructor only captures the four values, and invoke runs later with the callback. The
 * reply is null on success, OPEN_FAILED with the path when no content stream can be opened, or
 * COPY_FAILED with the message of any Exception thrown along the way.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import top.mellevio.reader.mellevio_bookreader.MainActivity;

public final class CopyHandler implements kotlin.jvm.functions.Function1 {
    public final MainActivity activity;
    public final String root;
    public final String path;
    /**
     * Filesystem path of the target file; FileOutputStream truncates and overwrites any file
     * already there.
     */
    public final String destination;

    public CopyHandler(MainActivity activity, String root, String path, String destination) {
        this.activity = activity;
        this.root = root;
        this.path = path;
        this.destination = destination;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity activity = this.activity;
        String root = this.root;
        String path = this.path;
        String destination = this.destination;
        MethodChannel.Result result = (MethodChannel.Result) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "callback");
        try {
            // A null document means requireEntry found nothing usable, and this handler then sends
            // no reply of its own.
            LocalDocument document = activity.requireEntry(root, path, result);
            if (document != null) {
                File file = new File(destination);
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    // Missing parent folders are created first so FileOutputStream can open the
                    // target; if creation fails, the FileNotFoundException that follows becomes
                    // COPY_FAILED.
                    parentFile.mkdirs();
                }
                InputStream stream = activity.getContentResolver().openInputStream(document.treeUri);
                boolean copied;
                try {
                    if (stream == null) {
                        result.error("OPEN_FAILED", path, null);
                        copied = false;
                    } else {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            // Copies in 8192-byte chunks; on failure the output file is closed
                            // with the error attached and the throwable rethrown to the outer
                            // handlers.
                            kotlin.io.ByteStreamsKt.copyTo(stream, fileOutputStream, 8192);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                                throw th2;
                            }
                        }
                        fileOutputStream.close();
                        copied = true;
                    }
                } catch (Throwable th3) {
                    try {
                        throw th3;
                    } catch (Throwable th4) {
                        kotlin.io.CloseableKt.closeFinally(stream, th3);
                        throw th4;
                    }
                }
                // The input stream is closed before success is sent, so a failing close turns into
                // COPY_FAILED rather than a success.
                if (copied) {
                    stream.close();
                    result.success(null);
                } else {
                    kotlin.io.CloseableKt.closeFinally(stream, null);
                }
            }
        } catch (Exception e) {
            result.error("COPY_FAILED", e.getMessage(), null);
        }
        return kotlin.Unit.INSTANCE;
    }
}
