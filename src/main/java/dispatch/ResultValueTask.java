package dispatch;

import io.flutter.plugin.common.MethodChannel;

public final class ResultValueTask implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;
    public final Object value;

    public ResultValueTask(MethodChannel.Result result, int kind, Object value) {
        this.result = result;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        this.result.success(this.value);
    }
}
