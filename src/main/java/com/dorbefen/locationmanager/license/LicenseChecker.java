/*
 * Decides whether the host app holds a valid license and caches the outcome in static flags.
 * isLicensed runs checkLicense until a check marks the class initialized. checkLicense picks a
 * license name by probing for classes on the classpath and reads a key from the app's manifest
 * meta-data. It then compares the key with a digest of the name and the package, retrying once
 * with the last package segment dropped when that segment is in KNOWN_PACKAGE_SUFFIXES. Failures
 * are logged and posted to the main thread through one shared Handler, and a debuggable build
 * counts as licensed whatever the key.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * Validates the license key found in the application's meta-data against a hash of the
 * license name and the package name.
 */
public class LicenseChecker {
    private static final String STRING_A = Application.HFF("");
    private static final String STRING_B = Application.HFF("");
    private static final String STRING_C = Application.HFF("");
    private static final String STRING_D = Application.HFF("");
    private static final String STRING_E = Application.HFF("");
    private static final String STRING_F = Application.HFF("");
    private static final String STRING_G = Application.HFF("");
    private static final String STRING_H = Application.HFF("");
    private static final String STRING_I= Application.HFF("");
    private static final String STRING_J= Application.HFF("");
    private static final String STRING_K= Application.HFF("");
    private static final String STRING_L= Application.HFF("");
    private static final String STRING_M= Application.HFF("");
    private static final String STRING_N= Application.HFF("");
    private static final String STRING_O= Application.HFF("");
    private static final String STRING_P= Application.HFF("");
    private static final String STRING_Q= Application.HFF("");
    private static final String STRING_S= Application.HFF("");
    private static final String STRING_T= Application.HFF("");
    private static final String STRING_U= Application.HFF("");
    private static final String STRING_V= Application.HFF("");

    /**
     * The last segment of the split package name is checked against these, and a match lets
     * checkLicense retry verification without that segment.
     */
    private static final List<String> KNOWN_PACKAGE_SUFFIXES = Arrays.asList(
            Application.HFF(""),
            Application.HFF(""),
            Application.HFF(""),
            Application.HFF(""),
            Application.HFF(""),
            Application.HFF(""),
            Application.HFF("")
    );
    /**
     * Created lazily by getHandler and bound to the main looper, so posted ErrorNotifier work runs
     * on the main thread whichever thread reported the error.
     */
    private static Handler mainHandler;

    /**
     * Set by markInitialized before verification and cleared again on failure only in
     * non-debuggable builds, so a failed release check is repeated on the next isLicensed call.
     */
    private static boolean initialized = false;
    /**
     * Set only by readLicenseKey when a key is found and never reset, so it stays true once any
     * read has succeeded.
     */
    private static boolean hasLicenseMetaData = false;
    private static boolean licensed = false;

    public static String getLicenseName() {
        // Probes run in this order and the first hit wins: if the classes for both checkTertiary
        // and checkPrimary exist, the checkTertiary name is returned. With no hit, the final
        // default name is used.
        if (checkTertiary()) {
            return Application.HFF("");
        } else if (checkPrimary()) {
            return Application.HFF("");
        } else if (checkSecondary()) {
            return Application.HFF("");
        } else if (checkQuinary()) {
            return Application.HFF("");
        } else if (checkQuaternary()) {
            return Application.HFF("");
        }
        return Application.HFF("");
    }

    private static String readLicenseKey(Context context) {
        try {
            // Reads the meta-data of the app's own package; the bundle is null when the manifest
            // declares none.
            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String licenseKey = null;
            if (bundle != null) {
                // Two keys are tried and the first takes priority. A key whose value is not a
                // String gives null from getString, and that is treated like an absent key.
                if (bundle.containsKey(Application.HFF(""))) {
                    licenseKey = bundle.getString(Application.HFF(""));
                } else if (bundle.containsKey(Application.HFF(""))) {
                    licenseKey = bundle.getString(Application.HFF(""));
                }
            }
            if (licenseKey != null) {
                hasLicenseMetaData = true;
                return licenseKey;
            }
        } catch (PackageManager.NameNotFoundException e) {
            String message = e.getMessage();
            // A lookup failure is reported and falls through to the null return, which
            // checkLicense treats as a missing key.
            reportError(context, Application.HFF(""), message);
        }
        return null;
    }


    /**
     * Puts the separator only between members, e.g. ["a","b","c"] with "-" gives "a-b-c". An empty
     * list gives "".
     */
    private static String join(List<String> members, String separator) {
        StringBuilder joiner  = new StringBuilder();
        boolean first = true;
        for (String member : members) {
            if(first) {
                first = false;
            } else {
                joiner.append(separator);
            }
            joiner.append(member);
        }
        return joiner.toString();
    }

    /**
     * Builds a boxed message with a header of license name and package, then the error row and, in
     * debuggable builds only, one extra row. It logs the message and posts an ErrorNotifier to the
     * main handler.
     */
    private static void reportError(Context context, String licenseName, String errorMessage) {
        StringBuffer sb = new StringBuffer();

        String packageName = context.getPackageName();
        sb.append(TSLog.header(licenseName + Application.HFF("") + packageName));
        sb.append(TSLog.boxRow(errorMessage));
        if (LicenseChecker.isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.HFF("")));
        }
        sb.append(Application.HFF(""));

        Log.e(Application.HFF(""), sb.toString());

        getHandler().post(new ErrorNotifier(context, licenseName, errorMessage));
    }

    /**
     * Class.forName also initializes the class. Only ClassNotFoundException maps to false, and
     * other linkage errors propagate to the caller.
     */
    private static boolean isClassPresent(String clazz) {
        try {
            Class.forName(clazz);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Compares the hex form of the hashed license name and package name with the key.
    private static boolean verifyKey(String packageName, String licenseName, String licenseKey) {
        String signature = licenseName + Application.HFF("") +
                packageName + Application.HFF("") +
                Application.HFF("");
        byte[] hash = hashBytes(signature);
        if (hash != null) {
            // BigInteger with signum 1 reads the hash as non-negative. The pattern is built around
            // hash.length * 2, e.g. 64 for a 32-byte hash, and the result is compared with the key
            // ignoring case. A null hash counts as a mismatch.
            return String.format(Application.HFF("") + (hash.length * 2) + Application.HFF(""), new BigInteger(1, hash)).equalsIgnoreCase(licenseKey);
        }
        return false;
    }

    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                // The flag mask is read by reflection from an ApplicationInfo field named at
                // runtime and then tested against applicationInfo.flags.
                Field field = ApplicationInfo.class.getDeclaredField(Application.HFF(""));
                field.getInt(field);
                int DEBUGGABLE = field.getInt(field);
                return (applicationInfo.flags & DEBUGGABLE) != 0;
            } catch (NoSuchFieldException e) {
                // A reflection failure is logged and yields false, so an unreadable mask means not
                // debuggable.
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        return false;
    }

    // Hashes the given text through a class and methods looked up by reflection.
    private static byte[] hashBytes(String signature) {
        byte[] hash;
        try {
            // The hasher class and its two methods are looked up by runtime names, so a missing
            // class or method lands in the catches below rather than failing at link time.
            Class hasherClass = Class.forName(Application.HFF(""));

            {
                Method factoryMethod = hasherClass.getMethod(Application.HFF(""), String.class);
                Method digest = hasherClass.getMethod(Application.HFF(""), byte[].class);

                Object hasher = factoryMethod.invoke(hasherClass, Application.HFF(""));

                // The text is encoded with a charset named at runtime. An unsupported charset
                // throws and is caught by the general Exception handler.
                hash = (byte[]) digest.invoke(hasher, signature.getBytes(Application.HFF("")));

                return hash;
            }

        } catch (ClassNotFoundException e) {
            Log.e(Application.HFF(""), Application.HFF("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.HFF(""), Application.HFF("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.HFF(""), Application.HFF("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.HFF(""), Application.HFF("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.HFF(""), Application.HFF("") + e.getMessage());
        }
        // Every failure path ends here, and verifyKey turns the null into a non-match.
        return null;
    }

    private static boolean checkPrimary() {
        return isClassPresent(Application.HFF(""));
    }

    public static boolean isLicensed(Context context) {
        if (!initialized) {
            // Only runs checkLicense while not initialized, so after a success, or any debug-build
            // attempt, the cached licensed value is reused.
            licensed = LicenseChecker.checkLicense(context);
        }
        // A debuggable build short-circuits to true. Otherwise all three flags must hold, e.g. a
        // failed release check leaves initialized false and the call returns false.
        return isDebuggable(context) || (initialized && licensed && hasLicenseMetaData);
    }

    public static void verify(Context context) {
        // The result is discarded; the call exists for the side effects of checkLicense, namely
        // the error log and the posted notification on failure.
        LicenseChecker.isLicensed(context);
    }

    private static boolean checkSecondary() {
        return (isClassPresent(Application.HFF("")) ||
                isClassPresent(Application.HFF("")));

    }

    private static boolean checkTertiary() {

        return (isClassPresent(Application.HFF("")) ||
                isClassPresent(Application.HFF("")));
    }

    private static boolean checkLicense(Context context) {
        final String licenseName = getLicenseName();

        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        boolean debuggable = isDebuggable(context);

        // Initialization is marked before any check. The failure paths below undo it only for
        // non-debuggable builds, which is what makes release builds recheck on each later call.
        LicenseChecker.markInitialized();

        if (licenseKey == null) {
            // A missing key is reported before any hashing is attempted.
            reportError(context, Application.HFF(""), Application.HFF(""));
            if (!debuggable) {
                LicenseChecker.initialized = false;
            }
            return false;
        }

        try {
            if (verifyKey(packageName, licenseName, licenseKey)) {
                return true;
            }

            // Retry without the last package segment when it is a known suffix.
            String[] parts = packageName.split(Application.HFF(""));
            // Example: a package split into [a, b, c] whose last part c is a known suffix is
            // retried as the join of [a, b].
            String lastPart = parts[parts.length - 1];

            if (KNOWN_PACKAGE_SUFFIXES.contains(lastPart)) {
                packageName = join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.HFF(""));
                if (verifyKey(packageName, licenseName, licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception during verification is only logged, and control falls through to the
            // same failure report as a plain mismatch.
            Log.e(Application.HFF(""), TSLog.error(Application.HFF("") + e.getMessage()));
        }

        // The rejected key is included in the report so the failing value shows in both the log
        // and the notification.
        reportError(context, Application.HFF(""), Application.HFF("") + licenseKey);

        if (!debuggable) {
            LicenseChecker.initialized = false;
        }

        return false;
    }

    private static boolean checkQuaternary() {
        return isClassPresent(Application.HFF(""));
    }

    private static boolean checkQuinary() {
        return (isClassPresent(Application.HFF("")) ||
                isClassPresent(Application.HFF("")));
    }

    private static void markInitialized() {
        LicenseChecker.initialized = true;
    }

}
