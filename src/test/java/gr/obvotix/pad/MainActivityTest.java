package gr.obvotix.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    String shown(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    void tap(String address) {
        ((TextView) activity.findViewById(R.id.address)).setText(address);
        activity.findViewById(R.id.connect).performClick();
    }

    /** Runs the UI thread's posts until the condition holds, for five seconds at most. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int k = 0; k < 250; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void connectsDecodesAndDisconnects() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            tap("127.0.0.1:" + server.getLocalPort());
            Socket receiver = server.accept();
            OutputStream out = receiver.getOutputStream();
            out.write(GnssDecoderTest.bestpos(false, 42, 0, 50, 37.5, 23.75));
            await(() -> shown(R.id.status).equals("NovAtel BESTPOS (δυαδικό)") ? true : null);
            assertEquals(GnssDecoderTest.GST + "\n" + GnssDecoderTest.GGA, shown(R.id.nmea));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(HexisService.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getStringExtra("text").contains(":" + server.getLocalPort()));

            out.write(("\r\n" + GnssDecoderTest.BESTPOSA + "\r\n").getBytes(StandardCharsets.US_ASCII));
            await(() -> shown(R.id.status).equals("BESTPOSA (κείμενο)") ? true : null);

            assertEquals("Αποσύνδεση", shown(R.id.connect));
            activity.findViewById(R.id.connect).performClick();
            await(() -> shadowOf(app).getNextStoppedService());
            assertEquals("Σύνδεση", await(() -> shown(R.id.connect).equals("Σύνδεση") ? "Σύνδεση" : null));
            receiver.close();
        }
    }

    @Test
    public void badAddressShowsMessageAndOpensNothing() throws Exception {
        for (String address : new String[] {"", ":5017", "127.0.0.1:port"}) {
            tap(address);
            assertEquals(address, "Μη έγκυρη διεύθυνση: γράψτε host:port", shown(R.id.status));
            assertEquals("Σύνδεση", shown(R.id.connect));
        }
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        tap("127.0.0.1:" + closedPort);
        assertTrue(await(() -> shown(R.id.status).startsWith("Αδύνατη η σύνδεση") ? true : null));
        assertEquals("Σύνδεση", shown(R.id.connect));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
