/*
 * Tests BelrotoVideoPlayer under Robolectric, with ShadowMediaPlayer giving durations to three
 * registered sources and a reflective proxy recording each Listener callback as a string in calls.
 * setUp keeps the shadow of the MediaPlayer the player creates, so tests can fire info events on
 * it and read its data source. idleFor moves the main looper's clock, which drives preparation and
 * playback. Quartile callbacks come from a timer on another thread, so tests poll count through
 * waitFor with real sleeps, and tearDown cancels that timer so it stops calling into calls after
 * the test.
 */
package com.belroto.core.playerlib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.belroto.core.models.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Drives the player as MainActivity does, with ShadowMediaPlayer playing the media.
 */
@RunWith(RobolectricTestRunner.class)
public class BelrotoVideoPlayerTest {

    private static final String URL = "http://cdn.example/video.mp4";
    private static final String AD = "http://ads.example/preroll.mp4";
    private static final String HD = "http://cdn.example/video-hd.mp4";

    /**
     * Synchronized because the proxy can be called from the quartile timer's thread while the test
     * thread reads; count also holds the list's lock while iterating, which a synchronized list
     * needs.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private BelrotoVideoPlayer player;
    private ShadowMediaPlayer media;

    @Before
    public void setUp() {
        // Runs for every MediaPlayer created, so after a source switch media refers to the newest
        // player's shadow; the HD test reads its data source through this.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                media = shadow;
            }
        });
        // MediaInfo takes the duration in milliseconds and a preparation delay of 0, so
        // preparation completes on the next idle of the looper: the content and HD sources last
        // 8000 ms, the preroll 4000 ms.
        addMedia(URL, 8000);
        addMedia(AD, 4000);
        addMedia(HD, 8000);
        // The player is put into the activity's content view before both initialize calls, and the
        // recording listener is set only after them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new BelrotoVideoPlayer(activity, null);
        activity.setContentView(player);
        player.initializePlayer();
        player.initializeCustomPlayer();
        // Records every callback.
        player.setListener((BelrotoVideoPlayer.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BelrotoVideoPlayer.Listener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Stores the method name, plus the arguments when there are any, so a skip
                        // at 1500 ms is recorded as "onSkipAdPressed[1500]" and a call without
                        // arguments as its bare name.
                        calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                        return null;
                    }
                }));
    }

    @After
    public void tearDown() {
        // Stops the quartile timer so its thread does not keep reporting into calls once the test
        // is over.
        player.cancelTimerQuartile();
    }

    private static void addMedia(String url, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private static void idleFor(long ms) {
        // Runs every main-looper task due within ms of simulated time; ShadowMediaPlayer's
        // playback position advances with that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int count(String name) {
        int n = 0;
        synchronized (calls) {
            for (String call : calls) {
                // Matches the bare name or the name followed by "[", so a callback whose name only
                // begins with the same letters is not counted.
                if (call.equals(name) || call.startsWith(name + "[")) {
                    n++;
                }
            }
        }
        return n;
    }

    // The quartile timer runs on its own thread, once a second.
    private void waitFor(String name) throws InterruptedException {
        // Polls at most 40 times at 100 ms, about four seconds, and returns quietly on timeout so
        // the assertion that follows reports the failure.
        for (int i = 0; i < 40 && count(name) == 0; i++) {
            Thread.sleep(100);
        }
    }

    private void playVideo() {
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("url", URL);
        video.videoObjectsString.put("urlHD", "null");
        video.videoObjectsString.put("method", "mp4");
        // Eight seconds, matching the 8000 ms registered for the content source.
        video.videoObjectsString.put("duration", "00:08");
        player.setVideo(video, false);
    }

    @Test
    public void progressiveVideoGoesFromPreparingToReadyAndStartsOnce() {
        playVideo();
        // Right after setVideo the looper has not run the preparation yet; idling 10 ms completes
        // the zero-delay prepare, giving "R" and playback.
        assertEquals("P", player.getState());
        idleFor(10);
        assertEquals("R", player.getState());
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(URL), media.getDataSource());

        // Buffering start and end move the state to "B" and back to "R"; the return to ready must
        // not fire a second onVideoStarted, which the count of 1 checks.
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("B", player.getState());
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals("R", player.getState());
        assertEquals(1, count("onVideoStarted"));
    }

    @Test
    public void eachQuartileIsReportedOnceAsPlaybackPassesIt() throws InterruptedException {
        playVideo();
        // With 8000 ms the quartiles fall at 2000, 4000 and 6000 ms; idling 2100 passes only the
        // first, and each further 2000 passes exactly one more.
        idleFor(2100);
        waitFor("onFirstQuartile");
        assertEquals(0, count("onMidpoint"));
        idleFor(2000);
        waitFor("onMidpoint");
        assertEquals(0, count("onThirdQuartile"));
        idleFor(2000);
        waitFor("onThirdQuartile");
        // Lets the once-a-second timer tick again, so a repeated report would show up in the
        // counts.
        Thread.sleep(1100);
        assertEquals(Arrays.asList(1, 1, 1),
                Arrays.asList(count("onFirstQuartile"), count("onMidpoint"), count("onThirdQuartile")));
    }

    @Test
    public void switchingToHdKeepsTheStartAndQuartilesAlreadyReported() throws InterruptedException {
        playVideo();
        // The HD address is put on the video only after it started, so setHighDefinitionPlayback
        // has a source to switch to.
        player.currentVideo.videoObjectsString.put("urlHD", HD);
        idleFor(2100);
        waitFor("onFirstQuartile");
        player.setHighDefinitionPlayback(true);
        idleFor(2100);
        assertEquals(DataSource.toDataSource(HD), media.getDataSource());
        waitFor("onMidpoint");
        // The switch to HD must not report the start or the first quartile again, while the
        // midpoint still arrives once.
        assertEquals(Arrays.asList(1, 1, 1),
                Arrays.asList(count("onVideoStarted"), count("onFirstQuartile"), count("onMidpoint")));
    }

    @Test
    public void prerollStartsAndItsEndIsNotTheVideosEnd() {
        player.showPreroll(AD);
        idleFor(10);
        // a rebuffer makes it ready again, and it is still one start
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(1, count("onPrerollStarted"));
        assertEquals(View.VISIBLE, player.frameLayoutPreroll.getVisibility());
        // 4100 ms runs past the 4000 ms preroll; its end is reported as the preroll's completion,
        // never as the video's.
        idleFor(4100);
        assertEquals(1, count("onPrerollCompleted"));
        assertEquals(0, count("onVideoCompleted"));
    }

    @Test
    public void skipButtonReportsPositionOnlyOnceSkippable() {
        player.showPreroll(AD);
        idleFor(1500);
        // While the skip text is the countdown, a click reports nothing; only with the text set
        // next does the click report the position.
        player.setPrerollText("3 saniye sonra\nreklamı geçebilirsiniz");
        player.btnSkipAd.performClick();
        assertEquals(0, count("onSkipAdPressed"));

        player.setPrerollText("Reklamı Geç");
        int position = player.getCurrentPosition();
        player.btnSkipAd.performClick();
        // About 1500 ms, the simulated time idled since the preroll began, within 50 ms.
        assertEquals(1500, position, 50);
        assertEquals("onSkipAdPressed[" + position + "]", calls.get(calls.size() - 1));
    }

    @Test
    public void sourceThatFailsToLoadReportsPlayerFailed() {
        // Setting this source now throws an IOException, so the player returns to "I", reports one
        // failure and never starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("404"));
        playVideo();
        idleFor(10);
        assertEquals("I", player.getState());
        assertEquals(1, count("onPlayerFailed"));
        assertEquals(0, count("onVideoStarted"));
    }
}
