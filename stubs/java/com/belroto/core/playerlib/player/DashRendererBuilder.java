package com.belroto.core.playerlib.player;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the engine's DASH pipeline: hands the manifest address to the platform player,
 * which plays what it can of it. The DRM callback is carried along; no licence is requested.
 */
public class DashRendererBuilder extends ExtractorRendererBuilder {

    private final WidevineTestMediaDrmCallback drmCallback;

    public DashRendererBuilder(Context context, String userAgent, String url, WidevineTestMediaDrmCallback drmCallback) {
        super(context, userAgent, Uri.parse(url));
        this.drmCallback = drmCallback;
    }
}
