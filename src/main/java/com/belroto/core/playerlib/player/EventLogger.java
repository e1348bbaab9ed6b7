/*
 * Logs player callbacks under one tag and stamps most of them with the seconds since startSession.
 * If startSession is never called, the stamps count from elapsedRealtime's zero, which is the
 * device's boot. Only onLoadError is passed on, to an optional listener; onError is only logged.
 */
package com.belroto.core.playerlib.player;

import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Logs one playback session of the player: its states, sizes, infos and errors, each with the
 * session time. Errors the engine reports on its own are handed on to the listener.
 */
public class EventLogger implements ExoPlayer.Listener, ExoPlayer.InfoListener, ExoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    /**
     * Stays 0 until startSession sets it.
     */
    private long sessionStartTimeMs;
    private Listener listener;

    public interface Listener {
        void onInternalError();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    /**
     * Seconds since startSession, with two decimals, e.g. "12.34".
     */
    public String getSessionTimeString() {
        // Example: 12,340 ms elapsed gives "12.34". Locale.US keeps the decimal point as a dot
        // whatever the device language.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }

    public String getStateString(int state) {
        // Each known state maps to one letter, and any other value maps to "?".
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_PREPARING:
                return "P";
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_READY:
                return "R";
            case ExoPlayer.STATE_ENDED:
                return "E";
            default:
                return "?";
        }
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + getStateString(state) + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Unlike the other entries, this one carries no session time.
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + "]");
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTimeString() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onLoadError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + ", loadError]", e);
        // The listener is optional; without one the error is only logged.
        if (listener != null) {
            listener.onInternalError();
        }
    }
}
