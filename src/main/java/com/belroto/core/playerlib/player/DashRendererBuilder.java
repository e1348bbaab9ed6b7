package com.belroto.core.playerlib.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/**
 * Stand-in for the engine's DASH pipeline: hands the manifest address to the platform player,
 * which plays what it can of it. The DRM callback is carried along; no licence is requested.
 */
public class DashRendererBuilder implements ExoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final WidevineTestMediaDrmCallback drmCallback;

    public DashRendererBuilder(Context context, String userAgent, String url, WidevineTestMediaDrmCallback drmCallback) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.drmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(MediaPlayer player) throws IOException {
        player.setDataSource(context, Uri.parse(url), Collections.singletonMap("User-Agent", userAgent));
    }
}
