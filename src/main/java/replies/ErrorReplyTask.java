/*
 * A Runnable that carries an error code, message and details and reports them to a Flutter result
 * when run. This lets an error reply be queued for another thread, the same way a value reply is.
 */
package replies;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final String errorCode;
    public final String errorMessage;
    public final Object errorDetails;

    public ErrorReplyTask(MethodChannel.Result result, String errorCode, String errorMessage, Object errorDetails) {
        this.result = result;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    @Override
    public final void run() {
        this.result.error(this.errorCode, this.errorMessage, this.errorDetails);
    }
}
