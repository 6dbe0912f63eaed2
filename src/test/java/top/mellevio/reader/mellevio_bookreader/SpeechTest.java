/*
 * Tests the speech channels against Robolectric's TextToSpeech shadow. tts_engines lists engines.
 * native_speech speak holds its reply until the engine reports init, and start and complete
 * progress reach Dart as event calls keyed by the utterance id. A failed init answers the held
 * call with speech_init, shuts that engine down and lets the next speak make a new one. Destroying
 * the activity answers a still-held call with speech_closed.
 */
package top.mellevio.reader.mellevio_bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private final Host host = new Host();

    /**
     * Puts id, text, rate and voice into the map that speak reads. Null values are put as they
     * are, and the error cases below rely on that.
     */
    private Host.Reply speak(String id, String text, Object rate, Map<String, Object> voice) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        arguments.put("text", text);
        arguments.put("rate", rate);
        arguments.put("voice", voice);
        return host.call("native_speech", "speak", arguments);
    }

    private static Map<String, Object> voice(String name) {
        Map<String, Object> voice = new HashMap<>();
        voice.put("name", name);
        voice.put("locale", "en-US");
        return voice;
    }

    @Test
    public void listsEnginesDefaultFirstThenByName() {
        host.start(null);
        // The expected list shows that a repeated id keeps its first label, an empty label falls
        // back to the id, and the default engine comes first with the rest by name.
        host.engine("com.example.beta", "Beta", false);
        host.engine("com.example.alpha", "Alpha", true);
        host.engine("com.example.gamma", "", false);
        host.engine("com.example.beta", "Other", false);
        assertEquals("[{id: \"com.example.alpha\", name: \"Alpha\", isDefault: true}, "
                + "{id: \"com.example.beta\", name: \"Beta\", isDefault: false}, "
                + "{id: \"com.example.gamma\", name: \"com.example.gamma\", isDefault: false}]",
                Host.show(host.call("tts_engines", "getEngines", null).value));
    }

    @Test
    public void speakWaitsForInitThenSpeaksWithVoiceAndRate() {
        host.start(null);
        ShadowTextToSpeech.addVoice(new Voice("alice", Locale.US, 300, 300, false, Collections.emptySet()));
        Host.Reply first = speak("u1", "Once upon a time", 0.75, voice("alice"));
        // The engine has not reported init yet, so the reply stays open.
        assertEquals(null, first.outcome);
        shadowOf(host.tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        host.settle();
        assertEquals("success null", first.toString());
        assertEquals("Once upon a time", shadowOf(host.tts()).getLastSpokenText());
        // 150 is a speech rate of 1.5, twice the 0.75 sent.
        assertEquals(150, ((Bundle) ReflectionHelpers.getField(host.tts(), "mParams")).getInt("rate"));
        assertEquals("alice", shadowOf(host.tts()).getCurrentVoice().getName());
        // Each event names the utterance id and type and carries a null error.
        assertEquals("[native_speech event {id: \"u1\", type: \"start\", error: null}, "
                + "native_speech event {id: \"u1\", type: \"complete\", error: null}]", host.dartCalls.toString());

        assertEquals("success null", speak("u2", "again", null, null).toString());
        // A null rate gives 100, the rate that 0.5 maps to.
        assertEquals(100, ((Bundle) ReflectionHelpers.getField(host.tts(), "mParams")).getInt("rate"));
        // A voice the engine lacks gives speech_voice, and a missing id gives invalid_speech.
        assertEquals("speech_voice", speak("u3", "x", 0.5, voice("bob")).code);
        assertEquals("invalid_speech", speak(null, "x", 0.5, null).code);
        assertEquals("success null", host.call("native_speech", "stop", null).toString());
        assertTrue(shadowOf(host.tts()).isStopped());
        assertEquals("not implemented", host.call("native_speech", "pause", null).toString());

        host.dartCalls.clear();
        // A stop reported just before close is dropped once the speech helper is closed, even
        // though settling delivers it afterwards.
        shadowOf(host.tts()).getUtteranceProgressListener().onStop("u2", true);
        host.activity.nativeSpeech.close();
        host.settle();
        assertEquals("[]", host.dartCalls.toString());
    }

    @Test
    public void failedInitAnswersAndTheNextSpeakStartsAnotherEngine() {
        host.start(null);
        Host.Reply first = speak("u1", "Hello", 0.5, null);
        TextToSpeech failed = host.tts();
        // Init fails, so the held call gets speech_init and the engine is shut down.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        host.settle();
        assertEquals("error speech_init \"System speech engine failed to initialize\" -1", first.toString());
        assertTrue(shadowOf(failed).isShutdown());
        Host.Reply second = speak("u2", "Hello", 0.5, null);
        // The next speak makes a new engine. Destroying the activity while it waits answers it
        // with speech_closed.
        assertNotSame(failed, host.tts());
        host.controller.pause().stop().destroy();
        assertEquals("speech_closed", second.code);
    }
}
