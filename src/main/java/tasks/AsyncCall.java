package tasks;

import app.bridge.ResultWrapper;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function1;

import top.mellevio.reader.mellevio_bookreader.MainActivity;

/**
 * Runs a file task on the I/O pool. The task answers through a ResultWrapper, so its reply reaches
 * Flutter on the UI thread.
 */
public final class AsyncCall implements Runnable {
    public final Function1 action;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public AsyncCall(Function1 action, MainActivity activity, MethodChannel.Result result) {
        this.action = action;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        this.action.invoke(new ResultWrapper(this.activity, this.result));
    }
}
