/*
 * Wraps the native analysis library. A static block loads four libraries, and executeIfAuthorized
 * checks a challenge answered by the native answer() against LibTea.encrypt before it calls
 * TachyonExecuteJNI with token. convertToUtc turns a local card time into UTC using an offset from
 * the native code.
 */
package pl.brarevo.tachoscan.tachyon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class TachyonLib {
    public String token = "";

    static {
        // All four loads share one try, so a failure skips the loads after it while the class
        // still loads.
        try {
            System.loadLibrary("crystax");
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("cryptopp");
            System.loadLibrary("analiza");
        } catch (UnsatisfiedLinkError ulerr) {
            // ignored
        }
    }

    public native String TachyonExecuteJNI(String input, String output, String token);

    public void progressCallback(long percentage, long bytesLen, long millis, long bytesReadSec, String estimation) {
    }

    /**
     * Values range from 0x10000000 to 0xFFFFFFFE, so each one fits in 32 unsigned bits.
     */
    private static long randomChallenge() {
        return 0x10000000L + ((long) (new Random().nextDouble() * 4026531839.0));
    }

    private final LibTea tea = new LibTea();

    public native long[] answer(long[] challenge);


    public final String executeIfAuthorized(final String input, final String output) {
        long[] challenge = {
                randomChallenge(),
                randomChallenge()
        };

        // the native library must answer the challenge the same way as LibTea
        long[] expected = tea.encrypt(challenge, 0);
        long[] received = answer(challenge);
        Boolean ok;

        // Passes only when both arrays hold two values and each pair matches; otherwise "" is
        // returned without calling the native executor.
        if ((2 == expected.length) && (2 == received.length)) {
            ok = true;
            for (int i = expected.length - 1; i >= 0; i--) {
                if (expected[i] != received[i]) {
                    ok = false;
                    break;
                }
            }
        } else {
            ok = false;
        }

        return (ok == false ? "" : TachyonExecuteJNI(input, output, token));
    }

    //example time : "2014-01-24 10:46:00"
    public native int getUTCOffset(final String cardSerial, final String time);

    public final String convertToUtc(final String cardSerial, final String time) {
        String convertedUtcTime = time;

        int offsetInMinutes = getUTCOffset(cardSerial, time);

        // Picks the first zone whose raw offset equals the native minutes: 60 minutes gives a
        // +01:00 zone, so 10:46:00 becomes 09:46:00 unless that zone's daylight rules shift it; no
        // matching zone or a parse error returns time unchanged.
        String[] tz = TimeZone.getAvailableIDs(offsetInMinutes * 60 * 1000);
        if (0 != tz.length) {
            try {
                SimpleDateFormat tachyonTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                tachyonTimeFormat.setTimeZone(TimeZone.getTimeZone(tz[0]));

                Date parsed = tachyonTimeFormat.parse(time);
                tachyonTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                convertedUtcTime = tachyonTimeFormat.format(parsed);
            } catch (ParseException ignored) {
                // ignore
            }
        }

        return convertedUtcTime;
    }
}
