/*
 * Keeps the process in the foreground while a receiver connection is open: callers use start with
 * a status text and stop when done. Each start reaches onStartCommand. It creates the notification
 * channel if missing, posts or refreshes the ongoing notification under one ID, promotes the
 * service with the connected-device type where supported, and takes a partial wake lock once.
 * onDestroy releases that lock.
 */
package gr.obvotix.pad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

// Foreground υπηρεσία (τύπος συνδεδεμένης συσκευής) που κρατά την εφαρμογή ζωντανή στο παρασκήνιο
// όσο είναι ανοικτή η σύνδεση με τον δέκτη (και με οθόνη κλειδωμένη). Συνοδεύεται από μερικό
// wake lock ώστε η επεξεργασία να συνεχίζει και σε doze.
public class HexisService extends Service {

    /**
     * Channel ID, created once and reused by every notification.
     */
    static final String CH = "hexis_pad_conn";
    /**
     * Fixed notification ID, so each onStartCommand replaces the same notification instead of
     * adding another.
     */
    static final int ID = 7101;

    private PowerManager.WakeLock wakeLock;

    /**
     * On Android 8 and later startForegroundService obliges the service to call startForeground
     * soon, which onStartCommand does; any failure to start is swallowed.
     */
    static void start(Context ctx, String text) {
        try {
            Intent it = new Intent(ctx, HexisService.class);
            it.putExtra("text", text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (Exception ignored) { }
    }

    static void stop(Context ctx) {
        try { ctx.stopService(new Intent(ctx, HexisService.class)); } catch (Exception ignored) { }
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or a missing extra falls back to the default
        // text.
        String text = intent != null && intent.getStringExtra("text") != null ? intent.getStringExtra("text") : "Σύνδεση με δέκτη ενεργή";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8; the channel is created only when absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null &&
                nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Σύνδεση δέκτη",
                    NotificationManager.IMPORTANCE_LOW);     // χαμηλή = χωρίς ήχο, συνεχώς παρόν
            ch.setDescription("Η εφαρμογή συνεχίζει να δουλεύει στο παρασκήνιο (π.χ. κατά τη διάρκεια κλήσης)");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(this, MainActivity.class);
        // Tapping brings the existing activity forward instead of stacking a new one;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notif = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("HEXIS PAD")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();

        try {
            // The typed overload exists from Android 10; if it throws, the plain form is tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else startForeground(ID, notif);
        } catch (Exception e) {
            // αν απορριφθεί ο τύπος, κράτα τουλάχιστον απλό foreground
            try { startForeground(ID, notif); } catch (Exception ignored) { }
        }

        // μερικό wake lock — η επεξεργασία συνεχίζει και σε doze / κλήση
        if (wakeLock == null) {
            // Created once per instance so repeated starts do not stack locks; without reference
            // counting one release frees it, and the timeout ends it if onDestroy never runs.
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hexispad:conn");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(12 * 60 * 60 * 1000L); // 12 h δίχτυ ασφαλείας
            } catch (Exception ignored) { }
        }
        return START_STICKY; // επανεκκίνηση αν το λειτουργικό σκοτώσει την υπηρεσία
    }

    @Override
    public void onDestroy() {
        // isHeld is checked because the timed acquire may already have expired.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) { }
        wakeLock = null;
        super.onDestroy();
    }
}
