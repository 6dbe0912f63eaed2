package top.mellevio.reader.mellevio_bookreader;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromItsManifestAndRegistersEveryChannel() throws Exception {
        Host host = new Host();
        MainActivity activity = host.start(null);
        PackageManager pm = activity.getPackageManager();
        assertEquals("top.mellevio.reader.mellevio_bookreader", activity.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals("Book Reader", activity.getApplicationInfo().loadLabel(pm).toString());
        assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                pm.getServiceInfo(new android.content.ComponentName(activity, SyncBackgroundService.class), 0).getForegroundServiceType());
        // No engines are installed in this test, so the list is empty.
        assertEquals("success []", host.call("tts_engines", "getEngines", null).toString());
        Host.Reply pick = host.call("local_folder", "pickFolder", null);
        host.pick(null);
        assertEquals("success null", pick.toString());
        assertEquals("success null", host.call("volume_key_control", "setEnabled", true).toString());
        assertEquals("success null", host.call("shared_files", "getInitialSharedFiles", null).toString());
        assertEquals("success false", host.call("oauth_return", "getInitialReturn", null).toString());
        // begin without an id is refused as invalid_session, which still shows the channel is
        // handled.
        assertEquals("invalid_session", host.call("sync_background", "begin", null).code);
        assertEquals("success null", host.call("native_speech", "stop", null).toString());
        assertEquals(java.util.TimeZone.getDefault().getID(), host.call("get_local_id", "getLocalTimezone", null).value);
        host.listen("volume_key", null, event -> { });
        // Listening on volume_key turns capture on.
        assertEquals(true, activity.volumeKeysEnabled);
    }
}
