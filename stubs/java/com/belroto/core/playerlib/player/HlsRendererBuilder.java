package com.belroto.core.playerlib.player;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the engine's HLS pipeline: hands the playlist address to the platform player,
 * which plays HLS itself.
 */
public class HlsRendererBuilder extends ExtractorRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}
