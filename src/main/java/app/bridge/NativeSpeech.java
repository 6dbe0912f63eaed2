/*
 * Serves the native speech channel around one TextToSpeech instance, with calls arriving through
 * MethodHandler. A call and its result can be parked in pendingCall, and TtsInitPoster replays it
 * through speak once the engine reports success. Progress callbacks reach the listener and are
 * posted to the main looper as "event" calls. Every init and event poster captures generation, and
 * close increments it, so work queued before close is dropped.
 */
package app.bridge;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import kotlin.collections.MapsKt;

import handlers.MethodHandler;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public final class NativeSpeech {
    public final MethodChannel channel;
    public final Context context;
    /**
     * Incremented only by close. Posters compare the value they captured against it and do nothing
     * when the two differ.
     */
    public int generation;
    public final Handler handler;
    public String language;
    public final TtsProgressListener progressListener;
    public boolean ready;
    /**
     * A call paired with its result, waiting for engine initialization. It is answered by
     * TtsInitPoster, or failed by close.
     */
    public Pair pendingCall;
    public TextToSpeech tts;

    public NativeSpeech(BinaryMessenger binaryMessenger, Context context) {
        this.context = context;
        this.channel = new MethodChannel(binaryMessenger, "top.mellevio.reader/native_speech");
        this.language = "";
        Looper looperMainLooper = Looper.getMainLooper();
        // Handler on the main looper, so init results and events are handled on the main thread.
        this.handler = new Handler(looperMainLooper);
        this.channel.setMethodCallHandler(new MethodHandler(this));
        this.progressListener = new TtsProgressListener(this);
    }

    public final void close() {
        // Incrementing first turns init and event posts that are already queued into no-ops.
        this.generation++;
        Pair pair = this.pendingCall;
        if (pair != null) {
            MethodChannel.Result result = (MethodChannel.Result) pair.getSecond();
            if (result != null) {
                result.error("speech_closed", "Speech engine was closed", null);
            }
        }
        this.pendingCall = null;
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        this.tts = null;
        // Detaching the handler stops further Dart calls from reaching this object.
        this.channel.setMethodCallHandler(null);
    }

    public final void sendEvent(String str, String str2, String str3) {
        // generation is captured when the event is raised, not when the post runs. An event raised
        // just before close is therefore discarded.
        int i = this.generation;
        Handler handler = this.handler;
        handler.post(new SpeechEventPoster(i, this, str, str2, str3));
    }

    public final void speak(MethodCall methodCall, MethodChannel.Result result) {
        String str = (String) methodCall.argument("id");
        String str2 = (String) methodCall.argument("text");
        if (str == null || str2 == null) {
            result.error("invalid_speech", "Speech arguments are missing", null);
            return;
        }
        TextToSpeech textToSpeech = this.tts;
        // speak requires the engine to exist, and a null tts throws here.
        Intrinsics.checkNotNull(textToSpeech);
        // stop() clears anything still queued or playing before the new text. If it fails, the
        // call is rejected with the same code as a failed speak.
        if (textToSpeech.stop() != TextToSpeech.SUCCESS) {
            result.error("speech_start", "System speech engine rejected the text", null);
            return;
        }
        Double d = (Double) methodCall.argument("rate");
        // The Dart rate is doubled. The default 0.5 gives 1.0, the engine's normal rate, and 0.75
        // gives 1.5.
        textToSpeech.setSpeechRate((float) ((d != null ? d.doubleValue() : 0.5d) * 2));
        Map map = (Map) methodCall.argument("voice");
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        String str3 = (String) map.get("name");
        // An empty or absent voice map keeps the engine's current voice. A non-empty map must name
        // an installed voice, or the call fails with that name as the details.
        if (!map.isEmpty()) {
            // The voice must match both name and locale tag
            String str4 = (String) map.get("locale");
            Set<Voice> voices = textToSpeech.getVoices();
            Voice next = null;
            if (voices != null) {
                Iterator<Voice> it = voices.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Voice voice = it.next();
                    if (Intrinsics.areEqual(voice.getName(), str3) && Intrinsics.areEqual(voice.getLocale().toLanguageTag(), str4)) {
                        next = voice;
                        break;
                    }
                }
            }
            // Any setVoice return other than 0 is treated the same as no matching voice.
            if (next == null || textToSpeech.setVoice(next) != 0) {
                result.error("speech_voice", "The selected system voice is unavailable", str3);
                return;
            }
        }
        // Audio is tagged as speech content played with media usage.
        textToSpeech.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        // The queue was just emptied by stop(). The caller's id becomes the utterance id, so
        // progress events carry it back.
        if (textToSpeech.speak(str2, TextToSpeech.QUEUE_ADD, new Bundle(), str) == TextToSpeech.ERROR) {
            result.error("speech_start", "System speech engine rejected the text", null);
        } else {
            result.success(null);
        }
    }
}
