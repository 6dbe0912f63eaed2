package app.bridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.TimeZone;

/**
 * The get_local_id channel: answers with the id of the device's local time zone.
 */
public final class LocalIdHandler implements MethodChannel.MethodCallHandler {
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.success(TimeZone.getDefault().getID());
    }
}
