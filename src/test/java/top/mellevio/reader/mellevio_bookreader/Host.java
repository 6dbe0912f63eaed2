/*
 * Runs MainActivity under Robolectric and plays both the Dart side and the system around it. start
 * builds the activity and hooks the messenger, so every call the app makes toward Dart is recorded
 * in dartCalls and printed. call, listen and cancel send traffic the other way under the PREFIX
 * namespace. intent, pick, engine, services and timeout act for the system. start, call, intent,
 * pick, services and timeout all end in settle, which drains the share executor, the I/O pool and
 * the main looper until nothing is left, so their effects are visible when the method returns.
 */
package top.mellevio.reader.mellevio_bookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import provider.FolderDocumentsProvider;

/**
 * The host's part around MainActivity, for the tests and the console: Robolectric runs the app,
 * this plays the Dart side over the Flutter stand-in's messenger and the system (intents, the
 * folder picker, speech engines, service starts).
 */
public final class Host {
    /**
     * The authority under which serve registers the folder provider. Every tree uri that serve
     * returns is built on it.
     */
    public static final String AUTHORITY = "host.documents";
    /**
     * Every channel name the app uses starts with this. call, listen and cancel add it, and
     * dartSide strips it before printing.
     */
    public static final String PREFIX = "top.mellevio.reader/";

    /** Each method that the app invokes on Dart, as "channel method arguments". */
    public final List<String> dartCalls = new ArrayList<>();
    /**
     * Silent by default. Console sets it to print to standard output.
     */
    public Consumer<String> printer = line -> { };
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public BinaryMessenger messenger;
    /**
     * Null while no service runs. services creates the service on the first start, and stopIfAsked
     * clears it.
     */
    public ServiceController<SyncBackgroundService> service;
    private FolderDocumentsProvider provider;
    /**
     * Counts startCommand calls so that each one gets a fresh id. timeout reports the latest id.
     */
    private int startId;

    /** A reply as Dart receives it; one that comes after the call has settled goes to late. */
    public static final class Reply implements MethodChannel.Result {
        public String outcome;
        public Object value;
        public String code;
        /**
         * call sets this only after settle, so answers given while settling are not printed as
         * late.
         */
        Consumer<String> late;

        @Override
        public void success(Object result) {
            // A successful reply records its value and its outcome text.
            value = result;
            answer("success " + show(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // An error reply keeps its code for checks, and the outcome text shows the message and
            // details.
            code = errorCode;
            answer("error " + errorCode + " " + show(errorMessage) + " " + show(errorDetails));
        }

        @Override
        public void notImplemented() {
            answer("not implemented");
        }

        private void answer(String text) {
            outcome = text;
            // Only an answer given after the settle is printed, marked as belonging to an earlier
            // call.
            if (late != null) {
                late.accept("< (to an earlier call) " + text);
            }
        }

        @Override
        public String toString() {
            return outcome == null ? "no reply yet" : outcome;
        }
    }

    public MainActivity start(Intent intent) {
        // The messenger is hooked after create, once the Flutter engine exists, and before start,
        // resume and visible run.
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.create();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.dartSide = (channel, call) -> {
            // A recorded line is the channel name with PREFIX cut off, then the method, then its
            // arguments as show prints them.
            String line = channel.substring(PREFIX.length()) + " " + call.method + " " + show(call.arguments);
            dartCalls.add(line);
            printer.accept("dart <- " + line);
        };
        controller.start().resume().visible();
        settle();
        return activity;
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The call is sent and then the host settles, so any answer the app gives on its threads
        // is already in reply on return.
        messenger.send(PREFIX + channel, new MethodCall(method, arguments), reply);
        settle();
        // From here on, answers count as late and go to printer.
        reply.late = printer;
        return reply;
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        messenger.listen(PREFIX + channel, arguments, events);
    }

    public void cancel(String channel) {
        messenger.cancel(PREFIX + channel, null);
    }

    public void intent(Intent intent) {
        // newIntent hands a fresh intent to the running activity, as the system does when
        // launching into an existing one.
        controller.newIntent(intent);
        settle();
    }

    public static Intent share(String action, Uri... uris) {
        Intent intent = new Intent(action);
        // SEND_MULTIPLE carries all URIs as a stream list, and SEND carries only the first URI as
        // its stream.
        if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        } else if (action.equals(Intent.ACTION_SEND)) {
            intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
        } else if (uris.length > 0) {
            intent.setData(uris[0]);
        }
        return intent;
    }

    /** Serves folder through the documents stand-in and gives its tree URI. */
    public Uri serve(File folder) {
        // The provider is built once, and each call only swaps its folder. A tree uri handed out
        // earlier then points at the new folder.
        if (provider == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            // Both permissions are MANAGE_DOCUMENTS, the permission a documents provider is
            // declared with.
            info.readPermission = "android.permission.MANAGE_DOCUMENTS";
            info.writePermission = "android.permission.MANAGE_DOCUMENTS";
            provider = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        }
        provider.folder = folder;
        // The tree uri is the same for every folder, built from AUTHORITY and the provider's
        // ROOT_ID.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, FolderDocumentsProvider.ROOT_ID);
    }

    /** Answers the open folder picker with folder, or cancels it when folder is null. */
    public void pick(File folder) {
        // Takes the next activity that the app started for a result, which the pick command treats
        // as the folder picker.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = null;
        int resultCode = Activity.RESULT_CANCELED;
        if (folder != null) {
            // An accepted pick returns the tree with read, write and persistable grant flags, as
            // the system picker grants them.
            data = new Intent().setData(serve(folder)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            resultCode = Activity.RESULT_OK;
        }
        // A null folder sends RESULT_CANCELED with null data.
        shadowOf(activity).receiveResult(request, resultCode, data);
        settle();
    }

    /** Installs a TTS service; with isDefault it becomes the system's default engine. */
    public void engine(String packageName, String label, boolean isDefault) {
        // The component name is the package plus ".Engine" plus the label, so each label registers
        // a service of its own.
        ComponentName component = new ComponentName(packageName, packageName + ".Engine" + label);
        ServiceInfo info = shadowOf(activity.getPackageManager()).addServiceIfNotPresent(component);
        info.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addOrUpdateService(info);
        // A service with the TTS_SERVICE action and the default category is what TextToSpeech
        // lists as a speech engine.
        IntentFilter filter = new IntentFilter("android.intent.action.TTS_SERVICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(component, filter);
        if (isDefault) {
            // tts_default_synth is the secure setting that holds the default engine's package.
            Settings.Secure.putString(activity.getContentResolver(), "tts_default_synth", packageName);
        }
    }

    /** The speech engine that the app holds now. */
    public TextToSpeech tts() {
        return activity.nativeSpeech.tts;
    }

    /** The system carries out the service starts and stops that the app asked for. */
    public void services() {
        Intent intent;
        // Each start the app requested is run in order, and the first one creates the service.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(SyncBackgroundService.class, intent).create();
                printer.accept("service created");
            }
            // Every start is delivered with flags 0 and the next start id.
            service.withIntent(intent).startCommand(0, ++startId);
            ShadowService shadow = shadowOf(service.get());
            // Foreground state is printed only while a notification is set and foreground has not
            // been stopped.
            if (shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped()) {
                printer.accept("service in foreground: " + show(shadow.getLastForegroundNotification().extras.getCharSequence("android.text"))
                        + ", wake lock held " + service.get().wakeLock.isHeld());
            }
            // A service that stopped itself during the command is destroyed at once.
            stopIfAsked(shadow.isStoppedBySelf());
        }
        // Each stopService request destroys the running service. Further requests do nothing once
        // the service is gone.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            stopIfAsked(true);
        }
        settle();
    }

    /** The system times the running service out. */
    public void timeout() {
        // The timeout uses the latest start id and the data-sync type.
        service.get().onTimeout(startId, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        stopIfAsked(shadowOf(service.get()).isStoppedBySelf());
        settle();
    }

    /**
     * Keeps the service and its lock across destroy so their state can be printed afterwards, then
     * clears service so that the next start builds a new one.
     */
    private void stopIfAsked(boolean stop) {
        if (stop && service != null) {
            SyncBackgroundService running = service.get();
            PowerManager.WakeLock lock = running.wakeLock;
            service.destroy();
            service = null;
            printer.accept("service destroyed: wake lock held " + (lock != null && lock.isHeld())
                    + ", foreground notification removed " + shadowOf(running).isForegroundStopped());
        }
    }

    /** Lets the UI thread and the app's background work finish. */
    public void settle() {
        // The I/O pool must be a ThreadPoolExecutor, because its task counts are read.
        ThreadPoolExecutor io = (ThreadPoolExecutor) activity.ioExecutor;
        do {
            try {
                // Waits for an empty task on shareExecutor. This is skipped after shutdown, since
                // submit would then be rejected.
                if (!activity.shareExecutor.isShutdown()) {
                    activity.shareExecutor.submit(() -> { }).get();
                }
                // Polls every 2 ms until the pool has finished every task it accepted.
                while (io.getCompletedTaskCount() < io.getTaskCount()) {
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Then runs everything posted to the main looper, which may include replies and new
            // I/O tasks.
            shadowOf(Looper.getMainLooper()).idle();
        } while (io.getCompletedTaskCount() < io.getTaskCount());
    }

    /** A value as text: byte arrays as their length and text, strings quoted. */
    public static String show(Object value) {
        // Bytes print as their count and their UTF-8 text, so the bytes of "abc" show as bytes[3]
        // "abc".
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            return "bytes[" + bytes.length + "] " + show(new String(bytes, StandardCharsets.UTF_8));
        }
        if (value instanceof CharSequence) {
            return "\"" + value + "\"";
        }
        // Maps and lists are shown recursively, in their iteration order.
        if (value instanceof Map) {
            List<String> parts = new ArrayList<>();
            ((Map<?, ?>) value).forEach((key, item) -> parts.add(key + ": " + show(item)));
            return "{" + String.join(", ", parts) + "}";
        }
        if (value instanceof List) {
            List<String> parts = new ArrayList<>();
            ((List<?>) value).forEach(item -> parts.add(show(item)));
            return "[" + String.join(", ", parts) + "]";
        }
        // Anything else, null included, goes through String.valueOf, so null prints as null.
        return String.valueOf(value);
    }
}
