package com.comscore.analytics;

/**
 * Stand-in for the comScore analytics SDK, which no registry serves: it only keeps whether the app
 * is in the foreground. The app's comScore hits themselves go out through Functions.comscoreURL.
 */
public class comScore {

    static boolean foreground;

    public static void onEnterForeground() {
        foreground = true;
    }

    public static void onExitForeground() {
        foreground = false;
    }
}
