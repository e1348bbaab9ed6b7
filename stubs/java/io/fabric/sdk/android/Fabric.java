package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK host, which no registry serves: with() is handed the kits, which
 * need no start here.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
