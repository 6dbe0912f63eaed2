/*
 * Forwards the engine's init status to the main-looper handler as a TtsInitPoster that carries the
 * generation token given at creation.
 */
package app.bridge;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final NativeSpeech speech;
    public final int token;

    public TtsInitListener(NativeSpeech nativeSpeech, int i) {
        this.speech = nativeSpeech;
        this.token = i;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int i) {
        this.speech.handler.post(new TtsInitPoster(this.token, this.speech, i));
    }
}
