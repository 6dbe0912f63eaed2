/*
 * Tests sync_background, which keeps the app alive in a foreground SyncBackgroundService holding a
 * wake lock while one sync session, named by an id, is open. begin starts the service and is
 * answered once it has gone foreground. end with the matching id stops it, and a service timeout
 * reports expired to Dart. Ending early, engine cleanup or a refused foreground start answer a
 * waiting begin with an error. Only one session may wait or run, and the service's static
 * pendingId is null again after a cancelled or refused start.
 */
package top.mellevio.reader.mellevio_bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final Host host = new Host();

    /**
     * Puts id and label into the map that begin and end read. Null values stay in the map.
     */
    private Host.Reply sync(String method, String id, String label) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", id);
        arguments.put("label", label);
        return host.call("sync_background", method, arguments);
    }

    @Test
    public void beginHoldsTheServiceInTheForegroundUntilEnd() {
        host.start(null);
        Host.Reply begin = sync("begin", "s1", "Syncing books");
        // While s1 waits, another begin gets sync_busy.
        assertEquals("sync_busy", sync("begin", "s2", null).code);
        // A null id gets invalid_session even while busy, so the id is checked before the busy
        // state.
        assertEquals("invalid_session", sync("begin", null, null).code);
        assertEquals(null, begin.outcome);
        // Running the started service takes it to the foreground, which answers begin.
        host.services();
        assertEquals("success null", begin.toString());
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        // The label becomes the notification text. Without one, the app name is used, as
        // timeoutReportsExpiredOnce shows.
        assertEquals("Syncing books", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("sync_background", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        SyncBackgroundService service = host.service.get();

        // An end for another id succeeds but leaves the service running.
        assertEquals("success null", sync("end", "other", null).toString());
        host.services();
        assertTrue(host.service != null);
        assertEquals("success null", sync("end", "s1", null).toString());
        host.services();
        assertEquals(null, host.service);
        // The matching end releases the wake lock and leaves the foreground.
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        // begin and end answer directly and call nothing on Dart.
        assertEquals("[]", host.dartCalls.toString());
    }

    @Test
    public void aNewSessionOnTheRunningServiceReleasesTheEarlierWakeLock() {
        host.start(null);
        // s1 ends and s2 begins on the still-running service. The lock taken for s1 must be
        // released when s2 takes its own.
        sync("begin", "s1", null);
        host.services();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        sync("end", "s1", null);
        sync("begin", "s2", null);
        host.services();
        assertFalse(first.isHeld());
    }

    @Test
    public void timeoutReportsExpiredOnce() {
        host.start(null);
        sync("begin", "s1", null);
        host.services();
        assertEquals("Book Reader", shadowOf(host.service.get()).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        // The timeout stops the service and reports expired with the session id, once.
        host.timeout();
        assertEquals(null, host.service);
        assertEquals("[sync_background expired \"s1\"]", host.dartCalls.toString());
    }

    @Test
    public void endedBeforeItsStartTheServiceStopsAtOnce() {
        host.start(null);
        Host.Reply begin = sync("begin", "s3", null);
        // Ending before the service starts answers the waiting begin with sync_cancelled. The
        // service stops at once when it does run.
        assertEquals("success null", sync("end", "s3", null).toString());
        assertEquals("sync_cancelled", begin.code);
        host.services();
        assertEquals(null, host.service);
        assertEquals(null, SyncBackgroundService.pendingId);
    }

    @Test
    public void engineCleanupCancelsAWaitingBegin() {
        host.start(null);
        Host.Reply begin = sync("begin", "s4", null);
        // Destroying the activity runs engine cleanup, which cancels the waiting begin and stops
        // the service it started.
        host.controller.pause().stop().destroy();
        assertEquals("sync_cancelled", begin.code);
        // Takes the start request off the queue before the stopped service is read.
        shadowOf(host.activity.getApplication()).getNextStartedService();
        assertEquals(SyncBackgroundService.class.getName(),
                shadowOf(host.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refusedForegroundStartAnswersDeniedAndFreesTheSession() {
        host.start(null);
        Host.Reply begin = sync("begin", "s5", null);
        Intent start = shadowOf(host.activity.getApplication()).getNextStartedService();
        ServiceController<SyncBackgroundService> service = Robolectric.buildService(SyncBackgroundService.class, start).create();
        // startForeground is made to throw. The waiting begin then gets background_start_denied
        // with the exception's message, the session is freed and the service stops itself.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        service.startCommand(0, 1);
        assertEquals("error background_start_denied \"not allowed\" null", begin.toString());
        assertEquals(null, SyncBackgroundService.pendingId);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
