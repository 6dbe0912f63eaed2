/*
 * Runs on the main looper and sends one utterance event to Dart with id, type and error keys. It
 * is skipped if generation has changed since token was captured.
 */
package app.bridge;

import kotlin.collections.MapsKt;

import kotlin.Pair;

public final class SpeechEventPoster implements Runnable {
    public final String error;
    public final String type;
    public final String utteranceId;
    public final NativeSpeech speech;
    public final int token;

    public SpeechEventPoster(int i, NativeSpeech nativeSpeech, String str, String str2, String str3) {
        this.token = i;
        this.speech = nativeSpeech;
        this.utteranceId = str;
        this.type = str2;
        this.error = str3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativeSpeech nativeSpeech = this.speech;
        if (this.token == nativeSpeech.generation) {
            nativeSpeech.channel.invokeMethod("event", MapsKt.mapOf(new Pair("id", this.utteranceId), new Pair("type", this.type), new Pair("error", this.error)));
        }
    }
}
