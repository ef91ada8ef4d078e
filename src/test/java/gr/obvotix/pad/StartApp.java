package gr.obvotix.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The app's start on this machine: Robolectric hosts MainActivity and does Android's part.
// Run: mvn -q test -Dtest=StartApp -Dreceiver=127.0.0.1:PORT
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    ServiceController<HexisService> service;

    @Test
    public void run() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((TextView) activity.findViewById(R.id.address)).setText(System.getProperty("receiver", ""));
        activity.findViewById(R.id.connect).performClick();
        for (int second = 1; second <= 5; second++) {
            Thread.sleep(1000);
            print("t=" + second + "s");
        }
        activity.findViewById(R.id.connect).performClick();
        Thread.sleep(500);
        print("μετά την αποσύνδεση");
    }

    /** Runs what Android would (UI posts, service starts and stops), then prints the screen. */
    void print(String when) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            service = service == null ? Robolectric.buildService(HexisService.class, it).create() : service.withIntent(it);
            service.startCommand(0, 1);
        }
        if (service != null && shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + when);
        for (int id : new int[] {R.id.address, R.id.connect, R.id.status, R.id.nmea}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("[ειδοποίηση] " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
