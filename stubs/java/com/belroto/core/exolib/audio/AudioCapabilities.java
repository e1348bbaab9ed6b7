package com.belroto.core.exolib.audio;

/**
 * Stand-in for the engine's audio capabilities (the encodings the device's audio output takes).
 * Only equals is called, on values a receiver would hand on.
 */
public final class AudioCapabilities {
}
