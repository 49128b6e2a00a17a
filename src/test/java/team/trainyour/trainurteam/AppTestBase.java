package team.trainyour.trainurteam;

import com.facebook.soloader.SoLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test under Robolectric with MainApplication. SoLoader.init needs the native library
 * folder that a device has and Robolectric lacks, so SoLoader runs in its test mode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @BeforeClass
    public static void soLoaderTestMode() {
        SoLoader.setInTestMode();
    }

    @AfterClass
    public static void soLoaderReset() {
        SoLoader.deinitForTest();
    }
}
