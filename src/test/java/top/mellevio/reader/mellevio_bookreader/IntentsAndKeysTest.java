/*
 * Drives MainActivity under Robolectric through Host, which plays the Dart side, to check how
 * shared files, OAuth return links and volume keys reach Dart. Shared files are held until Dart
 * first calls getInitialSharedFiles on shared_files, and that call empties the store. After that,
 * new shares are pushed to Dart as onSharedFiles calls with paths of copies in the cache. The
 * oauth_return link is held and pushed the same way. Volume keys are consumed only while Dart
 * listens on volume_key and capture is enabled.
 */
package top.mellevio.reader.mellevio_bookreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntentsAndKeysTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Host host = new Host();

    /**
     * Writes text as UTF-8 to a new file in the per-test temporary folder and returns its file:
     * URI, as a share intent would carry it.
     */
    private Uri file(String name, String text) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /**
     * Renders each path as name=content, so a copy of a.txt holding A shows as a.txt=A. This
     * checks that returned paths are readable copies, whichever folder they sit in.
     */
    private static String contents(Object paths) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Object path : (List<?>) paths) {
            texts.add(new File((String) path).getName() + "=" + new String(Files.readAllBytes(new File((String) path).toPath())));
        }
        return texts.toString();
    }

    @Test
    public void launchSharesWaitUntilDartAsks() throws Exception {
        // The unreadable URI sits between two readable ones, and the expected answer shows it is
        // dropped while the others keep their order.
        host.start(Host.share(Intent.ACTION_SEND_MULTIPLE, file("a.txt", "A"), Uri.parse("file:///no/such.txt"), file("b.epub", "B")));
        assertEquals("[a.txt=A, b.epub=B]", contents(host.call("shared_files", "getInitialSharedFiles", null).value));
        // A second ask gets null, so held shares are handed over once. Nothing was pushed because
        // Dart had not asked before.
        assertEquals("success null", host.call("shared_files", "getInitialSharedFiles", null).toString());
        assertEquals("[]", host.dartCalls.toString());
    }

    @Test
    public void sharesWhileRunningAreKeptUntilAskedThenPushed() throws Exception {
        host.start(null);
        // A file given as the intent's data, not as a stream extra, is still taken, and it is held
        // because Dart has not asked yet.
        host.intent(new Intent(Intent.ACTION_SEND).setData(file("data.txt", "D")));
        assertEquals("[data.txt=D]", contents(host.call("shared_files", "getInitialSharedFiles", null).value));
        host.intent(Host.share(Intent.ACTION_SEND, file("c.txt", "C")));
        String copy = new File(host.activity.getCacheDir(), "shared_files/c.txt").getPath();
        assertEquals("[shared_files onSharedFiles [\"" + copy + "\"]]", host.dartCalls.toString());
        assertEquals("[c.txt=C]", contents(Arrays.asList(copy)));
    }

    @Test
    public void aWaitingRequestIsAnsweredOnceCopiesFinish() throws Exception {
        // The activity is built but not yet set up, so a task that blocks on the gate sits on
        // shareExecutor ahead of the copy of v.txt.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Host.share(Intent.ACTION_VIEW, file("v.txt", "V")));
        CountDownLatch gate = new CountDownLatch(1);
        controller.get().shareExecutor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        controller.setup();
        Host.Reply older = new Host.Reply();
        Host.Reply newer = new Host.Reply();
        // Both asks arrive while the copy is stuck. The older is answered null and only the newer
        // stays open.
        for (Host.Reply reply : Arrays.asList(older, newer)) {
            controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                    .send(Host.PREFIX + "shared_files", new MethodCall("getInitialSharedFiles", null), reply);
        }
        assertEquals("success null", older.toString());
        assertEquals(null, newer.outcome);
        gate.countDown();
        // Waiting on an empty task submitted after the copy, then idling the main looper, lets the
        // copy finish and its answer reach newer.
        controller.get().shareExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[v.txt=V]", contents(newer.value));
    }

    @Test
    public void oauthReturnIsKeptBeforeDartAsksAndSentAfter() {
        // The launch link is reported as true to the first getInitialReturn and as false after
        // that.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("mellevio-reader-mobile://oauth/complete")));
        assertEquals(true, host.call("oauth_return", "getInitialReturn", null).value);
        assertEquals(false, host.call("oauth_return", "getInitialReturn", null).value);
        // Once Dart has asked, an oauth/complete link is pushed. A link to another host is neither
        // pushed nor held as a share, which the zero count checks.
        host.intent(new Intent(Intent.ACTION_VIEW, Uri.parse("mellevio-reader-mobile://oauth/complete")));
        host.intent(new Intent(Intent.ACTION_VIEW, Uri.parse("mellevio-reader-mobile://other")));
        assertEquals("[oauth_return onOAuthReturn null]", host.dartCalls.toString());
        assertEquals(0, host.activity.pendingShareCount + host.activity.pendingEntries.size());
    }

    @Test
    public void volumeKeysAreTakenOnlyWhileCaptured() {
        host.start(null);
        List<Object> events = new ArrayList<>();
        // 24 and 25 are KeyEvent's volume up and down codes. With no listener, even volume up is
        // passed on.
        assertEquals(false, press(24));
        host.listen("volume_key", null, events::add);
        assertEquals(true, press(24));
        assertEquals(true, press(25));
        assertEquals(false, press(30));
        // A non-Boolean argument turns capture off.
        host.call("volume_key_control", "setEnabled", "yes");
        assertEquals(false, press(25));
        host.call("volume_key_control", "setEnabled", true);
        assertEquals(true, press(25));
        // Listening with false also stops capture, listening with true restores it, and cancel
        // stops it again.
        host.listen("volume_key", false, events::add);
        assertEquals(false, press(24));
        host.listen("volume_key", true, events::add);
        host.cancel("volume_key");
        assertEquals(false, press(24));
        // Only the three consumed presses became events.
        assertEquals("[volume_up, volume_down, volume_down]", events.toString());
    }

    private boolean press(int code) {
        return host.activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }
}
