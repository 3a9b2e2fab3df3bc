package com.parse;

/**
 * Test helper in Parse's package: plays a second phone and resets Parse between tests
 * (Robolectric starts the Application again for each test in the same JVM).
 */
public final class ParseTestHelper {

    private ParseTestHelper() {
    }

    /** Plays a second phone: the current installation is forgotten, so the next one is new. */
    public static void switchToNewDevice() {
        ParseCorePlugins.getInstance().getCurrentInstallationController().clearFromDisk();
    }

    public static void reset() {
        ParseUser.logOut();
        Parse.destroy();
    }
}
