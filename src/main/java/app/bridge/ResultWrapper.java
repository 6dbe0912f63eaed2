/*
 * Wraps a channel result so it can be answered from any thread. Each of the three replies is
 * posted through the activity's runOnUiThread as a small task that makes the same reply on the
 * wrapped result.
 */
package app.bridge;

import dispatch.ResultValueTask;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodChannel;

import replies.ErrorReplyTask;
import replies.ReplyTask;

import top.mellevio.reader.mellevio_bookreader.MainActivity;

public final class ResultWrapper implements MethodChannel.Result {
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public ResultWrapper(MainActivity mainActivity, MethodChannel.Result result) {
        this.activity = mainActivity;
        this.result = result;
    }

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void error(String str, String str2, Object obj) {
        // A null errorCode throws on the calling thread before anything is posted.
        Intrinsics.checkNotNullParameter(str, "errorCode");
        this.activity.runOnUiThread(new ErrorReplyTask(this.result, str, str2, obj));
    }

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void notImplemented() {
        this.activity.runOnUiThread(new ReplyTask(this.result));
    }

    @Override // io.flutter.plugin.common.MethodChannel.Result
    public final void success(Object obj) {
        this.activity.runOnUiThread(new ResultValueTask(this.result, obj));
    }
}
