package com.dorbefen.tslocationmanager;

/**
 * The library's string helpers. The code keeps its strings hidden; both helpers hand their
 * argument back unchanged.
 */
public final class Application {
    private Application() {
    }

    public static String HFF(String value) {
        return value;
    }

    public static String decodeString(String value) {
        return value;
    }
}
