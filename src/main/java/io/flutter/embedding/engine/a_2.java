package io.flutter.embedding.engine;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.TimeZone;

/**
 * The get_local_id channel: answers with the id of the device's local time zone.
 */
public final class a_2 implements MethodChannel.MethodCallHandler {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        result.success(TimeZone.getDefault().getID());
    }
}
