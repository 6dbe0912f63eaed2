package replies;

import io.flutter.plugin.common.MethodChannel;

public final class ReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;

    public ReplyTask(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.result.notImplemented();
    }
}
