/*
 * Handles speak and stop calls against one shared NativeSpeech state. A speak call either runs at
 * once or is parked while the engine starts. A stop call halts current speech and answers null.
 * Any other method is answered not implemented.
 */
package handlers;

import android.speech.tts.TextToSpeech;

import app.bridge.NativeSpeech;
import app.bridge.TtsInitListener;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * The native_speech channel. The first speak creates the engine and waits in pendingCall until
 * TtsInitPoster speaks it; once the engine is ready, speak goes straight to NativeSpeech.speak.
 */
public final class MethodHandler implements MethodChannel.MethodCallHandler {
    public final NativeSpeech speech;

    public MethodHandler(NativeSpeech speech) {
        this.speech = speech;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        NativeSpeech speech = this.speech;
        if (Intrinsics.areEqual(call.method, "speak")) {
            if (speech.ready) {
                speech.speak(call, result);
                return;
            }
            // Only one call is parked, so a later speak made before init overwrites the earlier
            // one.
            speech.pendingCall = new Pair(call, result);
            // The engine is created only once. Later speaks made before init only update
            // pendingCall. The listener receives speech and its current generation.
            if (speech.tts == null) {
                speech.tts = new TextToSpeech(speech.context, new TtsInitListener(speech, speech.generation));
            }
        } else if (Intrinsics.areEqual(call.method, "stop")) {
            TextToSpeech textToSpeech = speech.tts;
            if (textToSpeech != null) {
                textToSpeech.stop();
            }
            // Stop answers success even when no engine exists yet.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
