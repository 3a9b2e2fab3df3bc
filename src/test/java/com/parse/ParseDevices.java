package com.parse;

/** Plays a second phone: the current installation is forgotten, so the next one is new. */
public final class ParseDevices {

    private ParseDevices() {
    }

    public static void switchToNewDevice() {
        ParseCorePlugins.getInstance().getCurrentInstallationController().clearFromDisk();
    }
}
