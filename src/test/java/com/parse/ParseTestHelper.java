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

    /**
     * Starts Parse's saveEventually queue now, while online. Parse starts it in the background at
     * initialize; started while a test has the network off, it would wait for a connectivity
     * broadcast that Robolectric does not send.
     */
    public static void startEventuallyQueue() {
        Parse.getEventuallyQueue();
    }

    /** A request that cannot connect is retried at once (from 1 ms, doubling), not after a second. */
    public static void retryAtOnce() {
        ParseRequest.setDefaultInitialRetryDelay(1);
    }

    /**
     * Waits until the object's queued saves are handled on this device too. A current user's save
     * makes it the current user again when it ends, even after a logout.
     */
    public static void waitForSaves(ParseObject object) throws InterruptedException {
        object.taskQueue.waitUntilFinished();
    }

    public static void reset() {
        ParseUser.logOut();
        Parse.destroy();
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }
}
