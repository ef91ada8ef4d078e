package gr.obvotix.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HexisServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** HexisService.start, then the start that Android makes of the intent it asked for. */
    ServiceController<HexisService> start(String text) {
        HexisService.start(app, text);
        return Robolectric.buildService(HexisService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    static String text(HexisService s) {
        return shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void staysForegroundWithWakeLockWhileConnected() {
        ServiceController<HexisService> c = start("Συνδεδεμένο με 127.0.0.1:5017");
        HexisService s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("HEXIS PAD", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Συνδεδεμένο με 127.0.0.1:5017", text(s));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                s.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, s.getForegroundServiceType());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        c.withIntent(new Intent(app, HexisService.class).putExtra("text", "Συνδεδεμένο με 10.0.0.1:2000"))
                .startCommand(0, 2);
        assertEquals("Συνδεδεμένο με 10.0.0.1:2000", text(s));
        s.onStartCommand(null, 0, 3);
        assertEquals("Σύνδεση με δέκτη ενεργή", text(s));

        HexisService.stop(app);
        assertEquals(HexisService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void notificationBringsMainActivityForward() throws Exception {
        HexisService s = start("Συνδεδεμένο").get();
        shadowOf(s).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
