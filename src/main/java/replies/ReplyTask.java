/*
 * A Runnable that answers a Flutter call with notImplemented when run, for posting to another
 * thread.
 */
package replies;

import io.flutter.plugin.common.MethodChannel;

public final class ReplyTask implements Runnable {
    public final MethodChannel.Result result;

    public ReplyTask(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void run() {
        this.result.notImplemented();
    }
}
