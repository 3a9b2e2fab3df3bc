package com.parse;

/**
 * Test helper in Parse's package: plays the device's push registration and resets Parse between
 * tests (Robolectric starts the Application again for each test in the same JVM).
 */
public final class ParseTestHelper {

    private ParseTestHelper() {
    }

    /** What the device's push registration does: gives this installation a token, then saves it. */
    public static void registerForPush(String deviceToken) throws ParseException {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.setDeviceToken(deviceToken);
        installation.setPushType(PushType.GCM);
        installation.save();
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
