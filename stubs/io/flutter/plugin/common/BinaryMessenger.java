/*
 * Stand-in for Flutter's BinaryMessenger: the channels' meeting point with the Dart side. Messages
 * pass as Java objects, without Flutter's codec. A host plays Dart with send (a method call to a
 * channel's handler), listen and cancel (an event channel), and sees every call that the app makes
 * on Dart through dartSide.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** Receives each method that the app invokes on the Dart side. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);
    }

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    public DartSide dartSide;

    /** Dart calls a method on the channel; a channel without a handler answers not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
