package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit, which no registry serves: a part of the SDK handed to Fabric.with.
 */
public abstract class Kit {
}
