package replies;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final String errorCode;
    public final String errorMessage;
    public final Object errorDetails;
    public final int kind;

    public ErrorReplyTask(MethodChannel.Result result, String errorCode, String errorMessage, Object errorDetails, int kind) {
        this.result = result;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.result.error(this.errorCode, this.errorMessage, this.errorDetails);
    }
}
