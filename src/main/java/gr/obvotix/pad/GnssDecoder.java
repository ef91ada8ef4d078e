/*
 * Reassembles binary GNSS frames from arbitrary byte chunks and turns each position solution into
 * NMEA GST and GGA sentences handed to a Sink. feed appends to a fixed 16 KiB buffer and runs
 * parse. parse scans for sync bytes, dispatches to novatel or ubx, and compacts the leftovers so a
 * frame split across chunks completes on a later call. Both decoders check length and checksum,
 * read little-endian fields through the u16/u32/f32/f64 helpers, then call emit, which formats and
 * checksums the sentences. ascii gives the same output for text solution lines, and format records
 * which source produced the last fix.
 */
package gr.obvotix.pad;

import java.util.Locale;

// Αναλύει δυαδικά μηνύματα θέσης GNSS από μια ροή bytes και βγάζει NMEA γραμμές (GNGST, GNGGA)
// στο sink.
//
// Υποστηριζόμενα frames:
//  - NovAtel binary (0xAA 0x44 0x12) και Unicore (0xAA 0x44 0xB5), μηνύματα 42, 1429 και 2118.
//  - u-blox UBX: NAV-PVT (0x01 0x07).
public class GnssDecoder {

    /**
     * Receives each finished sentence with its leading '$' and trailing '*' checksum; for one
     * epoch, GST (when produced) arrives before GGA.
     */
    public interface Sink { void line(String nmeaLine); }

    private final Sink sink;
    /**
     * Only buf[0..len) holds unparsed bytes, and parse always shifts leftovers to index 0, so
     * every frame search starts at the front.
     */
    private final byte[] buf = new byte[16384];
    private int len = 0;

    /**
     * Volatile, so a read from another thread sees the latest write; it is set only when a
     * position message is actually emitted.
     */
    public volatile String format = ""; // περιγραφή του τελευταίου αποκωδικοποιημένου μηνύματος

    public GnssDecoder(Sink sink) { this.sink = sink; }

    public void feed(byte[] data, int n) {
        if (n <= 0) return;
        // διαχείριση ολισθαίνοντος buffer
        if (len + n > buf.length) {
            // κόψε εκκίνηση ώστε να χωρέσει
            int keep = Math.max(0, buf.length - n);
            // When the chunk does not fit, the oldest bytes are dropped and the newest buf.length
            // - n are kept, e.g. len 16000 and n 1000 keep the last 15384 bytes; if n alone
            // exceeds the buffer, keep is 0 and everything old is discarded.
            System.arraycopy(buf, len - Math.min(len, keep), buf, 0, Math.min(len, keep));
            len = Math.min(len, keep);
        }
        // The copy is clipped to the free space, so when n exceeds the buffer only the first 16384
        // bytes of data are stored and len becomes the full size.
        System.arraycopy(data, 0, buf, len, Math.min(n, buf.length - len));
        len += Math.min(n, buf.length);
        parse();
    }

    private void parse() {
        int i = 0;
        // Two bytes are needed to test a sync pair, so a single trailing byte is left in place for
        // the next call.
        while (i < len - 1) {
            int c0 = buf[i] & 0xFF, c1 = buf[i + 1] & 0xFF;
            int consumed = 0;
            // Waits on AA 44 at the very end because the third byte decides the header type; bytes
            // before it are still discarded by the compaction below.
            if (c0 == 0xAA && c1 == 0x44 && i + 2 == len) break; // ατελές — ο τρίτος sync byte λείπει
            if (c0 == 0xAA && c1 == 0x44 && i + 2 < len && (buf[i + 2] & 0xFF) == 0x12) {
                consumed = novatel(i);     // short binary header
            } else if (c0 == 0xAA && c1 == 0x44 && i + 2 < len && (buf[i + 2] & 0xFF) == 0xB5) {
                consumed = novatel(i);     // long (Unicore) header
            } else if (c0 == 0xB5 && c1 == 0x62) {
                consumed = ubx(i);         // u-blox (0xB5 0x62)
            } else {
                i++;                       // ανεύρετο — προχώρα
                continue;
            }
            // Decoders return 0 for "need more bytes", 1 to skip a false sync byte and rescan, or
            // the whole frame length; on 0 the partial frame stays and is moved to the front.
            if (consumed == 0) break;      // ατελές frame — περίμενε περισσότερα δεδομένα
            i += consumed;
        }
        // Drops everything scanned or consumed, e.g. len 120 with i 104 moves 16 bytes to index 0
        // and sets len to 16.
        if (i > 0) {
            System.arraycopy(buf, i, buf, 0, len - i);
            len -= i;
        }
    }

    /** Δοκιμάζει να αποκωδικοποιήσει ένα NovAtel frame που ξεκινά στη θέση i.
     *  Επιστρέφει bytes που καταναλώθηκαν, ή 0 αν το frame είναι ακόμα ατελές. */
    private int novatel(int i) {
        int headerLen, msgId, msgLen;
        long gpsMs; int week;
        // Unicore headers have a fixed 24-byte layout; short NovAtel headers state their own
        // length in byte 3, which must be 28–64 or the sync is skipped by one byte.
        boolean unicore = (buf[i + 2] & 0xFF) == 0xB5;
        if (unicore) {
            if (len - i < 24) return 0;
            msgId = u16(i + 4);
            msgLen = u16(i + 6);
            week = u16(i + 10);
            gpsMs = u32(i + 12);
            headerLen = 24;
        } else {
            if (len - i < 28) return 0;
            headerLen = buf[i + 3] & 0xFF;
            if (headerLen < 28 || headerLen > 64) return 1;
            msgId = u16(i + 4);
            msgLen = u16(i + 8);
            week = u16(i + 14);
            gpsMs = u32(i + 16);
        }
        // The frame is header, payload and a 4-byte little-endian CRC, e.g. header 28 and payload
        // 72 give 104 bytes; an oversized length is rejected before waiting for that many bytes.
        if (msgLen > 4000) return 1;                       // μη ρεαλιστικό μήκος
        int total = headerLen + msgLen + 4;                // header + payload + CRC
        if (len - i < total) return 0;                     // ατελές
        // The CRC covers header and payload only; a mismatch advances a single byte, so a real
        // frame starting inside a false match is still found.
        long crc = crc32(buf, i, headerLen + msgLen);
        if (crc != u32(i + headerLen + msgLen)) return 1;  // CRC αποτυχία — προχώρα

        // μηνύματα θέσης 42 / 1429 / 2118
        if ((msgId == 42 || msgId == 2118 || msgId == 1429) && msgLen >= 66) {
            // All three IDs share this payload layout; msgLen must be at least 66 because the
            // satellite count is the byte at offset 65. Other messages with a valid CRC are
            // consumed without output.
            int p = i + headerLen;
            int solStatus = (int) u32(p);
            int posType = (int) u32(p + 4);
            double lat = f64(p + 8), lon = f64(p + 16), hgt = f64(p + 24);
            float undulation = f32(p + 32);
            float latSig = f32(p + 40), lonSig = f32(p + 44), hgtSig = f32(p + 48);
            float hdop = f32(p + 56);
            int nSats = buf[p + 65] & 0xFF;
            // posType 0 maps to quality 0, so a failed solution produces a GGA with empty position
            // fields.
            if (solStatus != 0) posType = 0;               // λάθος λύση ⇒ χωρίς fix

            int qual = quality(posType);
            format = unicore ? "Unicore BESTNAV/BESTPOS (δυαδικό)" : "NovAtel BESTPOS (δυαδικό)";
            double utcSec = gpsToUtc(week, gpsMs);
            emit(utcSec, lat, lon, hgt, undulation, qual, nSats, hdop, latSig, lonSig, hgtSig);
        }
        return total;
    }

    /** Δοκιμάζει να αποκωδικοποιήσει ένα u-blox UBX frame που ξεκινά στο i (0xB5 0x62). */
    private int ubx(int i) {
        // The six bytes up to the length field must be present before the frame size is known.
        if (len - i < 6) return 0;
        int msgClass = buf[i + 2] & 0xFF, msgId = buf[i + 3] & 0xFF;
        int payLen = u16(i + 4);
        if (payLen > 2000) return 1;
        // Six header bytes, payload and two checksum bytes, e.g. a 92-byte NAV-PVT payload makes a
        // 100-byte frame.
        int total = 6 + payLen + 2;
        if (len - i < total) return 0;
        // έλεγχος αθροίσματος Fletcher πάνω στα class,id,len,payload
        int ckA = 0, ckB = 0;
        // Both 8-bit running sums cover class, id, length and payload; either mismatch skips the
        // sync byte by one.
        for (int k = i + 2; k < i + 6 + payLen; k++) { ckA = (ckA + (buf[k] & 0xFF)) & 0xFF; ckB = (ckB + ckA) & 0xFF; }
        if (ckA != (buf[i + 6 + payLen] & 0xFF) || ckB != (buf[i + 7 + payLen] & 0xFF)) return 1;

        // NAV-PVT = class 0x01, id 0x07 (payload 92 bytes)
        if (msgClass == 0x01 && msgId == 0x07 && payLen >= 92) {
            int p = i + 6;
            int hour = buf[p + 8] & 0xFF, min = buf[p + 9] & 0xFF, sec = buf[p + 10] & 0xFF;
            int fixType = buf[p + 20] & 0xFF;
            int flags = buf[p + 21] & 0xFF;
            int nSats = buf[p + 23] & 0xFF;
            // Coordinates are scaled integers, e.g. 379000000 × 1e-7 = 37.9 degrees; heights and
            // accuracies are millimetres divided into metres.
            double lon = s32(p + 24) * 1e-7, lat = s32(p + 28) * 1e-7;
            double hgtEll = s32(p + 32) / 1000.0, hgtMsl = s32(p + 36) / 1000.0;
            double hAcc = u32(p + 40) / 1000.0, vAcc = u32(p + 44) / 1000.0;

            int flCarr = (flags >> 6) & 0x03;  // 0 none, 1 float, 2 fix
            int qual;
            // A fix needs fixType at least 2 and flag bit 0; carrier state then gives 4 or 5,
            // otherwise flag bit 1 gives 2 and its absence 1.
            if (fixType >= 2 && (flags & 0x01) != 0) {
                qual = (flCarr == 2) ? 4 : (flCarr == 1 ? 5 : ((flags & 0x02) != 0 ? 2 : 1));
            } else qual = 0;

            format = "u-blox UBX NAV-PVT";
            // Uses the hour/minute/second fields directly in whole seconds, so unlike the NovAtel
            // path no GPS-to-UTC offset is applied.
            double utcSec = hour * 3600 + min * 60 + sec;
            // Altitude is the MSL height and undulation the ellipsoid-minus-MSL difference.
            // hAcc/√2 on both axes lets emit's √(lat²+lon²) return hAcc, e.g. 0.05 m → about
            // 0.0354 each. HDOP is NaN, so the HDOP value is left empty.
            emit(utcSec, lat, lon, hgtMsl, (float) (hgtEll - hgtMsl), qual, nSats,
                    Float.NaN, (float) (hAcc / Math.sqrt(2)) , (float) (hAcc / Math.sqrt(2)), (float) vAcc);
        }
        return total;
    }

    // === Μορφή κειμένου: #BESTPOSA / #BESTNAVA / #BESTGNSSPOSA ===
    // Μορφή: #<header>;<πεδία λύσης χωρισμένα με κόμμα>*CRC
    public boolean ascii(String line) {
        // Returns false only for an unrecognised prefix; any recognised line returns true even
        // when parsing fails and nothing is emitted.
        if (!line.startsWith("#BESTPOSA") && !line.startsWith("#BESTNAVA") && !line.startsWith("#BESTGNSSPOSA")) return false;
        try {
            int semi = line.indexOf(';');
            if (semi < 0) return true;
            String[] hdr = line.substring(1, semi).split(",");
            String body = line.substring(semi + 1);
            int star = body.indexOf('*');
            if (star > 0) body = body.substring(0, star);
            String[] t = body.split(",");
            // Header fields 5 and 6 give week and seconds of week, defaulting to 0 when absent;
            // seconds are rounded to milliseconds, e.g. 345600.5 → 345600500.
            int week = hdr.length > 5 ? Integer.parseInt(hdr[5].trim()) : 0;
            double secOfWeek = hdr.length > 6 ? Double.parseDouble(hdr[6].trim()) : 0;

            // Body field 0 is the solution status and field 1 the position type name; a short body
            // or malformed number throws and is swallowed below.
            int qual = ("SOL_COMPUTED".equals(t[0].trim())) ? qualityName(t[1].trim()) : 0;
            double lat = Double.parseDouble(t[2]), lon = Double.parseDouble(t[3]), hgt = Double.parseDouble(t[4]);
            float undulation = Float.parseFloat(t[5]);
            float latSig = Float.parseFloat(t[7]), lonSig = Float.parseFloat(t[8]), hgtSig = Float.parseFloat(t[9]);
            float hdop = Float.parseFloat(t[11]);
            int nSats = t.length > 14 ? Integer.parseInt(t[14].trim()) : 0;

            format = line.startsWith("#BESTNAVA") ? "Unicore BESTNAVA (κείμενο)" : "BESTPOSA (κείμενο)";
            double utcSec = gpsToUtc(week, Math.round(secOfWeek * 1000.0));
            emit(utcSec, lat, lon, hgt, undulation, qual, nSats, hdop, latSig, lonSig, hgtSig);
        } catch (Exception ignored) { }
        return true;
    }

    // ονόματα τύπου λύσης → ποιότητα NMEA (για το ASCII)
    static int qualityName(String n) {
        // Suffix tests run first, so any name ending in _INT is 4 and _FLOAT is 5; names matching
        // nothing fall back to 1.
        if (n.endsWith("_INT") || n.equals("INS_RTKFIXED")) return 4;
        if (n.endsWith("_FLOAT") || n.equals("INS_RTKFLOAT")) return 5;
        if (n.equals("PSRDIFF") || n.equals("WAAS") || n.equals("SBAS") || n.equals("INS_PSRDIFF")) return 2;
        if (n.equals("NONE")) return 0;
        return 1; // π.χ. SINGLE
    }

    /** Παράγει GNGST και GNGGA από τα αποκωδικοποιημένα πεδία και τα εκπέμπει. */
    private void emit(double utcSec, double lat, double lon, double alt, float undul,
                      int qual, int nSats, float hdop, float latSig, float lonSig, float hgtSig) {
        // NaN or exactly 0,0 coordinates force quality 0, which blanks position, altitude and
        // undulation, suppresses the HDOP value and skips GST.
        if (Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0 && lon == 0)) qual = 0;
        String utc = hms(utcSec);
        StringBuilder sb = new StringBuilder("GNGGA,").append(utc).append(',');
        if (qual > 0) {
            // Degrees are padded to 2 digits for latitude or 3 for longitude, then minutes follow,
            // e.g. 37.5 → 3730.00000000; the hemisphere letter carries the sign.
            sb.append(dm(Math.abs(lat), 2)).append(',').append(lat >= 0 ? 'N' : 'S').append(',');
            sb.append(dm(Math.abs(lon), 3)).append(',').append(lon >= 0 ? 'E' : 'W').append(',');
        } else sb.append(",,,,");
        sb.append(qual).append(',');
        sb.append(String.format(Locale.US, "%02d", Math.min(nSats, 99))).append(',');
        sb.append(',');
        sb.append(qual > 0 ? String.format(Locale.US, "%.4f", alt) : "").append(",M,"); // altitude κατά MSL
        sb.append(qual > 0 && !Float.isNaN(undul) ? String.format(Locale.US, "%.4f", undul) : "").append(",M,");
        sb.append(!Float.isNaN(hdop) && hdop > 0 && qual >= 2 ? String.format(Locale.US, "%.1f", hdop) : "").append(",");
        sb.append("0000");

        // GST (τυπικές αποκλίσεις): οριζόντια, μέγιστη, ελάχιστη, πλάτος, μήκος, ύψος
        if (qual > 0 && !Float.isNaN(latSig) && !Float.isNaN(lonSig)) {
            // Root-sum-square of the two sigmas, e.g. 0.03 and 0.04 → 0.050; the larger and
            // smaller sigma fill the axis fields with orientation 0.0, and an unknown height sigma
            // becomes 0.
            double horiz = Math.sqrt(latSig * latSig + lonSig * lonSig);
            sink.line(cs(String.format(Locale.US,
                    "GNGST,%s,%.3f,%.3f,%.3f,0.0,%.3f,%.3f,%.3f",
                    utc, horiz, Math.max(latSig, lonSig), Math.min(latSig, lonSig),
                    latSig, lonSig, !Float.isNaN(hgtSig) ? hgtSig : 0f)));
        }

        // GGA
        sink.line(cs(sb.toString()));
    }

    // ── Βοηθητικές συναρτήσεις ──
    static String hms(double utcSec) {
        // Expects a value in [0, 86400) as gpsToUtc gives, e.g. 3661.5 → "010101.50"; hours are
        // not wrapped.
        int h = (int) (utcSec / 3600);
        int m = (int) ((utcSec % 3600) / 60);
        double s = utcSec - h * 3600 - m * 60;
        return String.format(Locale.US, "%02d%02d%05.2f", h, m, s);
    }

    static String dm(double deg, int intLen) {
        int d = (int) deg;
        double mn = (deg - d) * 60.0;
        return String.format(Locale.US, "%0" + intLen + "d" + "%011.8f", d, mn);
    }

    /**
     * XORs every character of the body, the part between '$' and '*', and appends the result as
     * two uppercase hex digits.
     */
    static String cs(String body) {
        int cs = 0;
        for (int k = 0; k < body.length(); k++) cs ^= body.charAt(k);
        return "$" + body + String.format("*%02X", cs);
    }

    /**
     * Little-endian readers over buf; callers check that the bytes are present first. s32, f32 and
     * f64 reinterpret the same bits, with f64 joining two 32-bit halves, low word first.
     */
    private int u16(int o) { return (buf[o] & 0xFF) | ((buf[o + 1] & 0xFF) << 8); }

    private long u32(int o) {
        return (buf[o] & 0xFFL) | ((buf[o + 1] & 0xFFL) << 8)
                | ((buf[o + 2] & 0xFFL) << 16) | ((buf[o + 3] & 0xFFL) << 24);
    }

    private int s32(int o) { return (int) u32(o); }

    private float f32(int o) { return Float.intBitsToFloat((int) u32(o)); }

    private double f64(int o) {
        long lo = u32(o), hi = u32(o + 4);
        return Double.longBitsToDouble(lo | (hi << 32));
    }

    // CRC-32 (πολυώνυμο 0xEDB88320, αρχική τιμή 0, χωρίς τελικό XOR) πάνω σε b[off..off+n)
    static long crc32(byte[] b, int off, int n) {
        // One table lookup per byte; the final mask keeps an unsigned 32-bit value comparable with
        // u32.
        long crc = 0;
        for (int k = 0; k < n; k++) {
            crc = (crc >>> 8) ^ CRC_TABLE[(int) ((crc ^ (b[off + k] & 0xFF)) & 0xFF)];
        }
        return crc & 0xFFFFFFFFL;
    }

    /**
     * Filled by the static block below when the class initialises, which happens before crc32 can
     * run.
     */
    private static final long[] CRC_TABLE = new long[256];

    static { // υπολόγισε τον πίνακα CRC-32 μία φορά
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) c = ((c & 1) != 0) ? (0xEDB88320L ^ (c >>> 1)) : (c >>> 1);
            CRC_TABLE[n] = c;
        }
    }

    // GPS time → UTC ώρα της ημέρας (μόνο time-of-day). GPS−UTC = 18 s.
    static double gpsToUtc(int week, long weekMs) {
        // Subtracting 18 s can go negative and the double modulo wraps it, e.g. 10000 ms → -8 s →
        // 86392; 86418000 ms → 86400 → 0.
        double seconds = weekMs / 1000.0 - 18.0;          // GPS time-of-week, minus leap seconds
        return (seconds % 86400.0 + 86400.0) % 86400.0;   // αναγωγή στο [0, 86400)
    }

    static int quality(int posType) { // μετάφραση NovAtel posType → NMEA ποιότητα fix
        // Any value not listed falls to the default of 1, so only 0 yields "no fix".
        switch (posType) {
            case 16: case 19: return 1;
            case 17: case 18: return 2;
            case 32: case 33: case 34: return 5;  // float
            case 48: case 49: case 50: return 4;  // fixed
            case 53: return 1;
            case 54: return 2;
            case 55: return 5;
            case 56: return 4;
            case 0: return 0;                  // χωρίς λύση
            default: return 1;
        }
    }
}
