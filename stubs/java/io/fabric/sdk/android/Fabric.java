package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK host, which no registry serves: with() keeps the kits it is given.
 */
public class Fabric {

    final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
