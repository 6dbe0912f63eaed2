/*
 * Connects the volume-key event stream to the activity. Subscribing stores the sink and sets
 * listening from the argument, cancelling drops the sink, and both then call updateVolumeKeyState.
 */
package app.bridge;

import io.flutter.plugin.common.EventChannel;

import top.mellevio.reader.mellevio_bookreader.MainActivity;

public final class EventStreamHandler implements EventChannel.StreamHandler {
    public final MainActivity activity;

    public EventStreamHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onCancel(Object obj) {
        MainActivity mainActivity = this.activity;
        mainActivity.volumeEventSink = null;
        mainActivity.updateVolumeKeyState();
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onListen(Object obj, EventChannel.EventSink eventSink) {
        MainActivity mainActivity = this.activity;
        mainActivity.volumeEventSink = eventSink;
        Boolean bool = obj instanceof Boolean ? (Boolean) obj : null;
        // An absent or non-Boolean listen argument means listening is on, which is the opposite of
        // the setEnabled default in ChannelCallHandler.
        mainActivity.listening = bool != null ? bool.booleanValue() : true;
        mainActivity.updateVolumeKeyState();
    }
}
