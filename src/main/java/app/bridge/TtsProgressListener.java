/*
 * Turns the engine's utterance callbacks into events through sendEvent, which posts each one to
 * the main looper. Each event carries the utterance id, which is the caller's id passed to speak,
 * and a type of start, complete, cancel or error. Both error callbacks report type error, and the
 * one with a code puts that code into the message.
 */
package app.bridge;

import android.speech.tts.UtteranceProgressListener;

import kotlin.jvm.internal.Intrinsics;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final NativeSpeech speech;

    public TtsProgressListener(NativeSpeech nativeSpeech) {
        super();
        this.speech = nativeSpeech;
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onDone(String utteranceId) {
        Intrinsics.checkNotNullParameter(utteranceId, "utteranceId");
        this.speech.sendEvent(utteranceId, "complete", null);
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String utteranceId) {
        Intrinsics.checkNotNullParameter(utteranceId, "utteranceId");
        this.speech.sendEvent(utteranceId, "error", "System speech failed");
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStart(String utteranceId) {
        Intrinsics.checkNotNullParameter(utteranceId, "utteranceId");
        this.speech.sendEvent(utteranceId, "start", null);
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onStop(String utteranceId, boolean z) {
        Intrinsics.checkNotNullParameter(utteranceId, "utteranceId");
        // The interrupted flag is ignored, so every stop is reported as cancel.
        this.speech.sendEvent(utteranceId, "cancel", null);
    }

    @Override // android.speech.tts.UtteranceProgressListener
    public final void onError(String utteranceId, int i) {
        Intrinsics.checkNotNullParameter(utteranceId, "utteranceId");
        // For example, code 3 becomes the message "System speech error 3".
        this.speech.sendEvent(utteranceId, "error", "System speech error " + i);
    }
}
