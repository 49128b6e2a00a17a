/*
 * Builds MainActivity under Robolectric through its full lifecycle and prints the view trees of
 * the splash dialog and of the activity to standard output. It then tears the activity down. Each
 * test's only check is that none of these steps throws.
 */
package team.trainyour.trainurteam;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen holds:
 * mvn -B -q test -Dtest=AppLauncher
 */
public class AppLauncher extends AppTestBase {
    /**
     * Walks depth first and adds two spaces per level. A TextView, or any subclass, also shows its
     * text in quotes, so a layout holding a TextView "Hi" prints "  FrameLayout" and then "
     * TextView "Hi"".
     */
    private static void print(String indent, View view) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(indent + "  ", ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void launch() {
        System.out.println("MainApplication started: " + MainApplication.instance);
        // setup() runs create, start and resume, so both the splash dialog and the content view
        // exist when they are printed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This is the last dialog shown; if none was shown it is null and the next line throws.
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("Splash dialog (showing: " + splash.isShowing() + "):");
        print("  ", splash.findViewById(android.R.id.content));
        System.out.println("MainActivity:");
        print("  ", controller.get().findViewById(android.R.id.content));
        // The lifecycle must be walked back in order; destroy clears the React context's current
        // activity.
        controller.pause().stop().destroy();
        System.out.println("MainActivity destroyed");
    }
}
