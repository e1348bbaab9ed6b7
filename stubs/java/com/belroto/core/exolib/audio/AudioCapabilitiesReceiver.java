package com.belroto.core.exolib.audio;

/**
 * Stand-in for the engine's receiver of audio capability changes: only its listener type is used.
 */
public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }
}
