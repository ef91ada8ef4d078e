package gr.obvotix.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class GnssDecoderTest {

    // Week 2300, 130509.5 s: minus 18 s gives 44091.5 s of the day, 12:14:51.50 UTC.
    static final String GST = "$GNGST,121451.50,1.250,1.000,0.750,0.0,0.750,1.000,2.500*4F";
    static final String GGA = "$GNGGA,121451.50,3730.00000000,N,02345.00000000,E,4,12,,100.0000,M,30.5000,M,1.5,0000*77";
    static final String BESTPOSA = "#BESTPOSA,COM1,0,55.0,FINESTEERING,2300,130509.500,02000040,cdba,16809;"
            + "SOL_COMPUTED,NARROW_INT,37.5,23.75,100.0,30.5,WGS84,0.75,1.0,2.5,\"0\",1.5,0.0,14,12,12,12,00,21,3f,17*2e1fa96b";

    final List<String> lines = new ArrayList<>();
    final GnssDecoder decoder = new GnssDecoder(lines::add);

    /** A BESTPOS solution (72-byte payload) behind a NovAtel (28-byte) or Unicore (24-byte) header, with its CRC. */
    static byte[] bestpos(boolean unicore, int msgId, int solStatus, int posType, double lat, double lon) {
        int h = unicore ? 24 : 28;
        ByteBuffer b = ByteBuffer.allocate(h + 72 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xAA).put((byte) 0x44).put((byte) (unicore ? 0xB5 : 0x12)).put((byte) h);
        b.putShort(4, (short) msgId).putShort(unicore ? 6 : 8, (short) 72);
        b.putShort(unicore ? 10 : 14, (short) 2300).putInt(unicore ? 12 : 16, 130509500);
        b.position(h);
        b.putInt(solStatus).putInt(posType).putDouble(lat).putDouble(lon).putDouble(100.0).putFloat(30.5f)
                .putInt(61).putFloat(0.75f).putFloat(1.0f).putFloat(2.5f).putInt(0).putFloat(1.5f).putFloat(0f)
                .put((byte) 14).put((byte) 12);
        b.putInt(h + 72, (int) GnssDecoder.crc32(b.array(), 0, h + 72));
        return b.array();
    }

    /** A UBX NAV-PVT frame at 12:14:51, 37.5 N 23.75 E, with its Fletcher checksum. */
    static byte[] navPvt(int fixType, int flags) {
        ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xB5).put((byte) 0x62).put((byte) 0x01).put((byte) 0x07).putShort((short) 92);
        b.put(14, (byte) 12).put(15, (byte) 14).put(16, (byte) 51);
        b.put(26, (byte) fixType).put(27, (byte) flags).put(29, (byte) 12);
        b.putInt(30, 237500000).putInt(34, 375000000).putInt(38, 130500).putInt(42, 100000)
                .putInt(46, 1000).putInt(50, 2500);
        int a = 0, c = 0;
        for (int k = 2; k < 98; k++) { a = (a + (b.get(k) & 0xFF)) & 0xFF; c = (c + a) & 0xFF; }
        return b.put(98, (byte) a).put(99, (byte) c).array();
    }

    void feed(byte[]... chunks) {
        for (byte[] chunk : chunks) decoder.feed(chunk, chunk.length);
    }

    @Test
    public void novatelBestposGivesGstAndGga() {
        feed(bestpos(false, 42, 0, 50, 37.5, 23.75));
        assertEquals(Arrays.asList(GST, GGA), lines);
        assertEquals("NovAtel BESTPOS (δυαδικό)", decoder.format);
    }

    @Test
    public void unicoreBestnavGivesGstAndGga() {
        feed(bestpos(true, 2118, 0, 34, -37.5, -23.75));
        assertEquals(Arrays.asList(GST,
                "$GNGGA,121451.50,3730.00000000,S,02345.00000000,W,5,12,,100.0000,M,30.5000,M,1.5,0000*79"), lines);
        assertEquals("Unicore BESTNAV/BESTPOS (δυαδικό)", decoder.format);
    }

    @Test
    public void ubxNavPvtGivesGstAndGga() {
        feed(navPvt(3, 0x81));
        assertEquals(Arrays.asList("$GNGST,121451.00,1.000,0.707,0.707,0.0,0.707,0.707,2.500*4D",
                "$GNGGA,121451.00,3730.00000000,N,02345.00000000,E,4,12,,100.0000,M,30.5000,M,,0000*58"), lines);
        assertEquals("u-blox UBX NAV-PVT", decoder.format);
    }

    @Test
    public void bestposaLineGivesTheSameLinesAndOtherLinesAreRefused() {
        assertTrue(decoder.ascii(BESTPOSA));
        assertEquals(Arrays.asList(GST, GGA), lines);
        assertEquals("BESTPOSA (κείμενο)", decoder.format);
        assertFalse(decoder.ascii("$GPGGA,121451.50,,,,,0,00,,,M,,M,,*66"));
    }

    @Test
    public void frameSplitAcrossFeedsIsDecodedOnceComplete() {
        byte[] f = bestpos(false, 42, 0, 50, 37.5, 23.75);
        for (int cut : new int[] {2, 3, 50}) {
            lines.clear();
            feed(Arrays.copyOf(f, cut));
            assertEquals(0, lines.size());
            feed(Arrays.copyOfRange(f, cut, f.length));
            assertEquals("cut at " + cut, Arrays.asList(GST, GGA), lines);
        }
    }

    @Test
    public void badCrcOrChecksumIsSkippedAndTheNextFrameDecoded() {
        byte[] bad = bestpos(false, 42, 0, 50, 37.5, 23.75);
        bad[40] ^= 1;
        byte[] badUbx = navPvt(3, 0x81);
        badUbx[40] ^= 1;
        feed(bad, badUbx, bestpos(false, 42, 0, 50, 37.5, 23.75));
        assertEquals(Arrays.asList(GST, GGA), lines);
    }

    @Test
    public void solutionWithoutFixGivesBlankGgaAndNoGst() {
        String blank = "$GNGGA,121451.50,,,,,0,12,,,M,,M,,0000*52";
        feed(bestpos(false, 42, 1, 50, 37.5, 23.75));   // solStatus other than SOL_COMPUTED
        feed(bestpos(false, 42, 0, 50, 0, 0));          // 0,0
        assertEquals(Arrays.asList(blank, blank), lines);
        lines.clear();
        feed(navPvt(1, 0x81));                          // dead reckoning only
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("$GNGGA,121451.00,,,,,0,12,"));
    }

    @Test
    public void crc32IsNovatelsVariant() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x2DFD2D88L, GnssDecoder.crc32(check, 0, check.length));
    }

    @Test
    public void qualityTables() {
        int[][] posTypes = {{0, 0}, {16, 1}, {17, 2}, {18, 2}, {19, 1}, {32, 5}, {34, 5}, {48, 4}, {50, 4},
                {53, 1}, {54, 2}, {55, 5}, {56, 4}, {99, 1}};
        for (int[] t : posTypes) assertEquals("posType " + t[0], t[1], GnssDecoder.quality(t[0]));
        String[][] names = {{"NONE", "0"}, {"SINGLE", "1"}, {"PSRDIFF", "2"}, {"WAAS", "2"}, {"SBAS", "2"},
                {"L1_FLOAT", "5"}, {"INS_RTKFLOAT", "5"}, {"NARROW_INT", "4"}, {"INS_RTKFIXED", "4"}};
        for (String[] t : names) assertEquals(t[0], Integer.parseInt(t[1]), GnssDecoder.qualityName(t[0]));
    }
}
