/*
 * Plays one source through the platform player while reporting engine-style states: prepare()
 * resets the player, lets the renderer builder set the source and prepares asynchronously. The
 * platform's prepared, completion, error, info and size callbacks then move playbackState and
 * notify the listeners. A seek asked for before preparation is kept and applied in onPrepared.
 * playWhenReady starts or pauses playback only once the source is ready or buffering.
 */
package com.belroto.core.playerlib.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's wrapper around a playback engine: the engine is not rebuilt, playback
 * is handed to the platform's own android.media.MediaPlayer. The renderer builder gives it the
 * source; listeners hear the engine's states (1 idle, 2 preparing, 3 buffering, 4 ready,
 * 5 ended) and errors on the thread that created the wrapper, the main thread here.
 */
public class ExoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private RendererBuilder rendererBuilder;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    private Surface surface;
    private boolean playWhenReady, backgrounded;
    private volatile int playbackState = STATE_IDLE;
    // A seek asked for before the source is prepared; -1 when there is none.
    private long pendingSeekMs = -1;

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(Map<String, Object> metadata);
    }

    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    public interface InternalErrorListener {
        void onLoadError(Exception e);
    }

    /**
     * Builds the pipeline for one source: here, hands the source to the platform player.
     */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer player) throws IOException;
    }

    public ExoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The platform player hands no ID3 tags on, so nothing is reported here.
     */
    public void setMetadataListener(Id3MetadataListener listener) {
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    /**
     * Drops the current source and prepares the builder's source asynchronously.
     */
    public void prepare() {
        mediaPlayer.reset();
        pendingSeekMs = -1;
        setPlaybackState(STATE_PREPARING);
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (!backgrounded) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void blockingClearSurface() {
        surface = null;
        mediaPlayer.setSurface(null);
    }

    /**
     * In the background the picture is dropped and the sound goes on.
     */
    public void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        mediaPlayer.setSurface(backgrounded ? null : surface);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY || playbackState == STATE_BUFFERING) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    /**
     * True while the source plays.
     */
    public boolean getState() {
        return playWhenReady && playbackState == STATE_READY;
    }

    public void seekTo(long positionMs) {
        if (isPrepared()) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public long getCurrentPosition() {
        if (isPrepared()) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs >= 0 ? pendingSeekMs : 0;
    }

    /**
     * 0 while the source is not prepared yet.
     */
    public long getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    private boolean isPrepared() {
        return playbackState >= STATE_BUFFERING;
    }

    private void setPlaybackState(int state) {
        if (state != playbackState) {
            playbackState = state;
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, state);
            }
        }
    }

    private void fail(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingSeekMs >= 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
            pendingSeekMs = -1;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        setPlaybackState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setPlaybackState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new IOException("MediaPlayer error " + what + ", " + extra));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && playbackState == STATE_READY) {
            setPlaybackState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && playbackState == STATE_BUFFERING) {
            setPlaybackState(STATE_READY);
        }
        if (infoListener != null) {
            infoListener.onInfo(what, extra);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            // The engine reports the stream's unapplied rotation and pixel aspect ratio here, but
            // this stub always passes 0 degrees and a ratio of 1.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }
}
