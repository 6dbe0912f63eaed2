/*
 * Drives the app from a script of text commands. Each non-blank line that does not start with # is
 * echoed and dispatched by its first word to Host or to Robolectric shadows. After each command
 * the host is settled and any newly spoken text is printed. If the first command is not start, the
 * activity is launched with no intent. lastUtterance links speak calls to later faked stop or
 * error callbacks, and seenEngine with spokenCount keeps speech reporting incremental from one
 * command to the next.
 */
package top.mellevio.reader.mellevio_bookreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric launches MainActivity as its host does, and this console plays the Dart
 * side and the system from the command file named by -Dcalls (see README.md for the commands).
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    private final Host host = new Host();
    /**
     * The id of the latest speak call, used as the utterance id when the script fakes a stop or an
     * error.
     */
    private String lastUtterance;
    private TextToSpeech seenEngine;
    /**
     * How many of seenEngine's spoken texts have already been printed.
     */
    private int spokenCount;

    @Test
    public void run() throws Exception {
        // Host output goes to standard output, interleaved with the console's own lines.
        host.printer = System.out::println;
        // The script path comes from the calls system property, and Paths.get throws when it is
        // unset.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A line splits into at most four words, so a call line keeps its JSON arguments,
            // spaces and all, in words[3]. For example, "call ch speak {"id": "a"}" gives call,
            // ch, speak and the whole JSON object.
            String[] words = line.split("\\s+", 4);
            // Every other command needs a running activity, so one is started without an intent
            // first.
            if (host.activity == null && !words[0].equals("start")) {
                host.start(null);
            }
            command(words);
            // Settling after each command keeps replies, Dart calls and events printed under the
            // command that caused them.
            host.settle();
            reportSpeech();
        }
    }

    private void command(String[] words) throws Exception {
        // all splits the line again on every space, for commands whose arguments are plain words
        // such as URIs.
        String[] all = String.join(" ", words).split("\\s+");
        switch (words[0]) {
            case "start":
                // When start has an action after it, an intent is built from that action and its
                // URIs. A bare start launches without an intent.
                host.start(all.length > 1 ? intent(all) : null);
                break;
            case "call":
                // JSON after the method becomes the Java values that the codec would hand over.
                // Without a fourth word, the call has null arguments.
                Object arguments = words.length > 3 ? json(new JSONTokener(words[3]).nextValue()) : null;
                if (words[2].equals("speak") && arguments instanceof Map) {
                    // A speak's id is kept so that tts stop and tts error can name that utterance.
                    lastUtterance = (String) ((Map<?, ?>) arguments).get("id");
                }
                // Host.call settles before it returns, so the printed reply is whatever arrived by
                // then, or "no reply yet".
                System.out.println("< " + host.call(words[1], words[2], arguments));
                break;
            case "listen":
                String channel = words[1];
                // listen takes its arguments from all[2], so they must be a single JSON word
                // without spaces.
                host.listen(channel, all.length > 2 ? json(new JSONTokener(all[2]).nextValue()) : null,
                        event -> System.out.println("event " + channel + ": " + Host.show(event)));
                break;
            case "cancel":
                host.cancel(words[1]);
                break;
            case "intent":
                host.intent(intent(all));
                break;
            case "key":
                int code = Integer.parseInt(words[1]);
                System.out.println("key " + code + " taken by the app: "
                        + host.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
                break;
            case "pick":
                host.pick(all.length > 1 ? new File(all[1]) : null);
                break;
            case "engine":
                // The engine command takes a package, a label and an optional word "default".
                host.engine(all[1], all[2], all.length > 3 && all[3].equals("default"));
                break;
            case "voice":
                // The voice command takes a name and a language tag, for example voice v1 en-US.
                ShadowTextToSpeech.addVoice(new Voice(all[1], Locale.forLanguageTag(all[2]), Voice.QUALITY_NORMAL,
                        Voice.LATENCY_NORMAL, false, Collections.emptySet()));
                break;
            case "tts":
                if (all[1].equals("init")) {
                    // "tts init" fires the engine's init listener with the given status, or 0
                    // (TextToSpeech.SUCCESS) when none is given.
                    shadowOf(host.tts()).getOnInitListener().onInit(all.length > 2 ? Integer.parseInt(all[2]) : 0);
                } else {
                    UtteranceProgressListener listener = shadowOf(host.tts()).getUtteranceProgressListener();
                    // "tts stop" reports the last utterance as interrupted. Any other word reports
                    // a synthesis error for it.
                    if (all[1].equals("stop")) {
                        listener.onStop(lastUtterance, true);
                    } else {
                        listener.onError(lastUtterance, TextToSpeech.ERROR_SYNTHESIS);
                    }
                }
                break;
            case "service":
                // "service" followed by any word times the running service out. A bare "service"
                // carries out pending starts and stops.
                if (all.length > 1) {
                    host.timeout();
                } else {
                    host.services();
                }
                break;
            case "destroy":
                // Takes the activity through the rest of its lifecycle down to onDestroy.
                host.controller.pause().stop().destroy();
                break;
            default:
                System.out.println("unknown command " + words[0]);
        }
    }

    /** An intent of the given action (VIEW, SEND, SEND_MULTIPLE or a full name) with its URIs. */
    private static Intent intent(String[] words) {
        // A word without a dot is short for an android.intent.action name, so VIEW becomes
        // android.intent.action.VIEW.
        String action = words[1].contains(".") ? words[1] : "android.intent.action." + words[1];
        // The words after the action are URIs. If there are none, the array is empty.
        Uri[] uris = new Uri[words.length - 2];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = Uri.parse(words[i + 2]);
        }
        return Host.share(action, uris);
    }

    /** JSON as Flutter's codec hands it to Java: maps, lists, Integer or Long or Double. */
    private static Object json(Object value) throws Exception {
        // Objects and arrays are converted recursively, and object keys keep their order.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(json(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null. Strings and numbers pass through as the tokener
        // produced them.
        return value == JSONObject.NULL ? null : value;
    }

    /** Prints what the speech engine was given to speak since the last command. */
    private void reportSpeech() {
        // Only the latest engine is watched, and when the app makes a new one the count restarts
        // at zero.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != seenEngine) {
            seenEngine = engine;
            spokenCount = 0;
        }
        if (engine == null) {
            return;
        }
        List<String> spoken = shadowOf(engine).getSpokenTextList();
        // The rate is read from the engine's private params bundle. An absent rate prints 1.0, and
        // a stored 150 prints 1.5.
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        // Printing resumes after the texts already shown, so each spoken text appears once.
        for (; spokenCount < spoken.size(); spokenCount++) {
            System.out.println("engine speaks " + Host.show(spoken.get(spokenCount)) + " at rate "
                    + params.getInt("rate", 100) / 100.0);
        }
    }
}
