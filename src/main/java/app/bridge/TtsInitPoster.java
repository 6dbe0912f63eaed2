/*
 * Finishes engine initialization on the main thread. If the token no longer matches generation,
 * the status is ignored entirely. Otherwise the parked call is taken out first. On success the
 * engine is marked ready, the progress listener is attached and the parked call is replayed
 * through speak. On failure the engine is shut down and the parked result is failed.
 */
package app.bridge;

import android.speech.tts.TextToSpeech;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;

public final class TtsInitPoster implements Runnable {
    public final int status;
    public final NativeSpeech speech;
    public final int token;

    public TtsInitPoster(int i, NativeSpeech nativeSpeech, int i2) {
        this.token = i;
        this.speech = nativeSpeech;
        this.status = i2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativeSpeech nativeSpeech = this.speech;
        if (this.token != nativeSpeech.generation) {
            return;
        }
        Pair pair = nativeSpeech.pendingCall;
        // Cleared before either branch so the parked call is answered at most once, including when
        // the replayed speak fails.
        nativeSpeech.pendingCall = null;
        int i = this.status;
        // Any status other than SUCCESS shuts the engine down and passes the status
        // code to the waiting caller.
        if (i != TextToSpeech.SUCCESS) {
            TextToSpeech textToSpeech = nativeSpeech.tts;
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            nativeSpeech.tts = null;
            if (pair != null) {
                MethodChannel.Result result = (MethodChannel.Result) pair.getSecond();
                if (result != null) {
                    result.error("speech_init", "System speech engine failed to initialize", Integer.valueOf(i));
                    return;
                }
                return;
            }
            return;
        }
        nativeSpeech.ready = true;
        TextToSpeech textToSpeech2 = nativeSpeech.tts;
        Intrinsics.checkNotNull(textToSpeech2);
        // Attached before the parked call is replayed, so that the first utterance's events are
        // reported.
        textToSpeech2.setOnUtteranceProgressListener(nativeSpeech.progressListener);
        if (pair != null) {
            nativeSpeech.speak((MethodCall) pair.getFirst(), (MethodChannel.Result) pair.getSecond());
        }
    }
}
