package com.belroto.core.playerlib.player;

/**
 * Stand-in for the engine's Widevine test licence callback: it keeps the content id that licence
 * requests would name. The platform player here requests no licence.
 */
public class WidevineTestMediaDrmCallback {

    private final String contentId;

    public WidevineTestMediaDrmCallback(String contentId) {
        this.contentId = contentId;
    }
}
