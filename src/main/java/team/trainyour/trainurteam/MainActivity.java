/*
 * Hosts the React Native root component and shows a splash screen on creation. It also offers
 * permission requests that the native bridge module calls; each one checks the current grant and
 * opens the system dialog only when the permission is denied.
 */
package team.trainyour.trainurteam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    /**
     * Registered in a field initializer so it exists before the activity starts, as the result API
     * requires; the grant result is ignored here.
     */
    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {}
    );

    public void requestActivityRecognitionPermission() {
        // Activity recognition and background location became runtime permissions in Android Q
        // (API 29), so this method and the next request nothing on older versions.
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_DENIED)) {
            permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
        }
    }

    public void requestBackgroundLocationPermission() {
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_DENIED)) {
            permissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    public void requestLocationPermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this);
        // Passing null instead of the saved bundle makes the activity start fresh rather than
        // restore saved state after being recreated.
        super.onCreate(null);
    }
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "TrainYourTeamRN";
    }
}
