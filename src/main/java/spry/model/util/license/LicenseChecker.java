/*
 * Stores serial numbers in the user's Java preferences under the application name and checks them.
 * The low 50 bits, XORed with apiKey, must be a known key, and the bits above hold an optional
 * expiry as a day count since the epoch.
 */
package spry.model.util.license;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/** Finds, saves and checks license serial numbers. */
public class LicenseChecker {

    private static final long KEY_MASK = (1L << 50) - 1;

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(LicenseChecker.class);
    }

    public static BigInteger findSerialNumber(String app) {
        String serial = preferences().get(app, null);
        return serial == null ? null : new BigInteger(serial);
    }

    public static void saveSerialNumber(String app, BigInteger serial) {
        preferences().put(app, serial.toString());
    }

    public static boolean VerifyValidSerialNumber(BigInteger serial, Set<Long> keys, Set<BigInteger> blackList, long apiKey) {
        if (serial == null || blackList.contains(serial) || !keys.contains((serial.longValue() & KEY_MASK) ^ apiKey)) {
            return false;
        }
        long day = serial.shiftRight(50).longValue();
        // Zero means no expiry; otherwise the serial stays valid through that day, e.g. an expiry
        // equal to today's epoch day still passes.
        return day == 0 || day >= LocalDate.now().toEpochDay();
    }

    public static Date getExpiration(BigInteger serial) {
        if (serial == null || serial.shiftRight(50).signum() == 0) {
            return null;
        }
        // Days since the epoch are turned into milliseconds, giving midnight UTC of the expiry
        // day.
        return new Date(TimeUnit.DAYS.toMillis(serial.shiftRight(50).longValue()));
    }
}
