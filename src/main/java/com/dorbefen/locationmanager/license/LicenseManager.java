package com.dorbefen.locationmanager.license;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Gives location access only when the licence check passes and fine location is granted.
 */
public class LicenseManager {
    public static boolean hasLocationAccess(Context context) {
        return LicenseChecker.isLicensed(context)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts tracking when it is enabled and location access is given. */
    public static void ensureServiceRunning(Context context) {
        if (TSConfig.getInstance(context).getEnabled() && hasLocationAccess(context)) {
            BackgroundGeolocation.getInstance(context).start();
        }
    }
}
