/*
 * A Runnable that answers a Flutter call with a fixed success value, so the reply can be posted to
 * another thread's queue.
 */
package dispatch;

import io.flutter.plugin.common.MethodChannel;

public final class ResultValueTask implements Runnable {
    public final MethodChannel.Result result;
    public final Object value;

    public ResultValueTask(MethodChannel.Result result, Object value) {
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        this.result.success(this.value);
    }
}
