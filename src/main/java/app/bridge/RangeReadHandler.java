/*
 * Returns the bytes of one document between an inclusive start and end offset to a Flutter method
 * call. invoke looks the document up through the activity, opens a read-only file descriptor on
 * its Uri, moves to start and reads until the requested length is filled or the data runs out. The
 * reply is the bytes read, fewer than asked when the range passes the end of the file, an empty
 * array when end is below start, OPEN_FAILED when no descriptor is returned, or READ_FAILED with
 * the message of any Exception.
 */
package app.bridge;

import android.os.ParcelFileDescriptor;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

import top.mellevio.reader.mellevio_bookreader.MainActivity;

public final class RangeReadHandler implements kotlin.jvm.functions.Function1 {
    public final MainActivity activity;
    public final long end;
    public final String path;
    public final String root;
    public final long start;

    public RangeReadHandler(MainActivity activity, String root, String path, long start, long end) {
        this.activity = activity;
        this.root = root;
        this.path = path;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity activity = this.activity;
        String root = this.root;
        String path = this.path;
        MethodChannel.Result result = (MethodChannel.Result) obj;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(result, "callback");
        try {
            // A null document means requireEntry found nothing usable; this handler then sends no
            // reply of its own.
            LocalDocument document = activity.requireEntry(root, path, result);
            if (document != null) {
                long start = this.start;
                long end = this.end;
                // For example start 10 and end 9 reply with zero bytes without opening the
                // document.
                if (end < start) {
                    result.success(new byte[0]);
                } else {
                    // Both bounds are inclusive
                    int length = (int) ((end - start) + 1);
                    ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(document.treeUri, "r");
                    boolean opened;
                    try {
                        if (descriptor == null) {
                            result.error("OPEN_FAILED", path, null);
                            opened = false;
                        } else {
                            // The stream reads through the descriptor, and its channel provides
                            // the positioning used next.
                            ParcelFileDescriptor.AutoCloseInputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                            try {
                                // Positioning the channel moves the stream's read point, since
                                // both work on the same file offset.
                                stream.getChannel().position(start);
                                // The full buffer is allocated up front, for example 1024 bytes
                                // for start 0 and end 1023.
                                byte[] bytes = new byte[length];
                                int offset = 0;
                                while (offset < length) {
                                    int read = stream.read(bytes, offset, length - offset);
                                    // End of file (-1) or a zero-length read ends the loop,
                                    // leaving offset at the number of bytes actually obtained.
                                    if (read <= 0) {
                                        break;
                                    } else {
                                        offset += read;
                                    }
                                }
                                if (offset != length) {
                                    // Trims the buffer to what was read: asking for 1024 bytes
                                    // that begin 100 bytes before the end of the file returns
                                    // those 100 bytes.
                                    bytes = Arrays.copyOf(bytes, offset);
                                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "copyOf(...)");
                                }
                                result.success(bytes);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    kotlin.io.CloseableKt.closeFinally(stream, th);
                                    throw th2;
                                }
                            }
                            // Both the stream and the descriptor are closed only after the reply
                            // has been sent.
                            stream.close();
                            opened = true;
                        }
                    } catch (Throwable th3) {
                        try {
                            throw th3;
                        } catch (Throwable th4) {
                            kotlin.io.CloseableKt.closeFinally(descriptor, th3);
                            throw th4;
                        }
                    }
                    if (opened) {
                        descriptor.close();
                    } else {
                        kotlin.io.CloseableKt.closeFinally(descriptor, null);
                    }
                }
            }
        } catch (Exception e) {
            result.error("READ_FAILED", e.getMessage(), null);
        }
        return kotlin.Unit.INSTANCE;
    }
}
