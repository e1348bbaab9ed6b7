package com.belroto.partnerustamusicofficial.activities;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.activity;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.launch;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.server;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.startServer;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.stats;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.stopServer;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.tapFirstHomepageVideo;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.waitForStats;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads around the player (prerolls and postrolls, branding, companions): MainActivity against
 * the ad server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest {

    static final String AD = "http://static.example/ads/kampanya.mp4";

    @Before
    public void setUp() throws Exception {
        startServer(true);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Starts MainActivity with videos of videoMillis and a minute-long ad, and plays the first homepage video. */
    void playFirstVideo(final int videoMillis) throws Exception {
        launch(null, videoMillis);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(dataSource.equals(DataSource.toDataSource(AD)) ? 60000 : videoMillis, 0);
            }
        });
        tapFirstHomepageVideo();
    }

    /** The video answer's zones; without its preroll and postroll the video plays at once. */
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> zonesWithoutRolls() throws Exception {
        Map<String, Map<String, Object>> zones = (Map<String, Map<String, Object>>) ((Map<?, ?>) server.data("ads/pageview.json")).get("video_izlenme");
        zones.remove("52285");
        zones.remove("52347");
        return zones;
    }

    void waitUntilShown(final View view) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    View playerView(int id) {
        return activity.videoPlayer.findViewById(id);
    }

    void waitForText(final TextView view, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        });
    }

    @Test
    public void prerollCountsDownToItsSkipAndAPostrollLeadsToTheNextVideo() throws Exception {
        // frames only as the looper's clock is moved on: else one idle runs the clock through the
        // ad's whole bar animation, longer than a second of the real-time countdown may take
        ShadowChoreographer.setPaused(true);
        playFirstVideo(5000);
        final BelrotoVideoPlayer player = activity.videoPlayer;
        final TextView skip = (TextView) playerView(com.belroto.core.R.id.txtSkipAd);
        // the ad has no skiptime: the default 5 s count down before the skip button
        waitForText(skip, "1 saniye sonra\nreklamı geçebilirsiniz");
        assertEquals(AD, player.getContentUri().toString());
        assertEquals("Kampanyaya katıl", ((TextView) playerView(com.belroto.core.R.id.txtHashtag)).getText().toString());
        waitForText(skip, "Reklamı Geç");
        assertTrue(player.getPrerolView());
        playerView(com.belroto.core.R.id.btnSkipAd).performClick();
        assertEquals("http://static.example/api/v101.mp4", player.getContentUri().toString());
        // the ad's time left is no longer counted over the content
        TextView adTime = (TextView) playerView(com.belroto.core.R.id.txtPrerollTimer);
        String shown = adTime.getText().toString();
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(shown, adTime.getText().toString());

        // the content ends: the postroll plays, without a hashtag and with a skip that waits for its
        // own countdown; a tap on it, before its end, opens its page and goes on to the next video
        waitForText(skip, "3 saniye sonra\nreklamı geçebilirsiniz");
        playerView(com.belroto.core.R.id.btnSkipAd).performClick();
        assertTrue(activity.prerollShown);
        assertEquals(View.GONE, playerView(com.belroto.core.R.id.layoutHashtag).getVisibility());
        assertEquals(AD, player.getContentUri().toString());
        // the next video's answer, which may be asked for while the tap's work runs, has a preroll only
        ((Map<?, ?>) ((Map<?, ?>) server.data("ads/pageview.json")).get("video_izlenme")).remove("52347");
        playerView(com.belroto.core.R.id.videoView).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://shop.example/kampanya", browser.getStringExtra("url"));

        // the next video's preroll: its hashtag opens the tweet composer, and the video's end leads
        // to the next one
        waitForStats("player", "adStart/v102");
        // its default countdown starts from 5, not from what the postroll left
        waitForText(skip, "4 saniye sonra\nreklamı geçebilirsiniz");
        assertEquals("v102", MainActivity.currentVideo.videoObjectsString.get("id"));
        playerView(com.belroto.core.R.id.layoutHashtag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#kampanya", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("text"));
        waitForStats("player", "adStart/v103");
        assertTrue(server.hits().contains("http://ng.virgul.com/track?ad=inline&e=click"));
        assertEquals(1, Collections.frequency(stats("player"), "adStart/v102"));
        assertTrue(stats("player").containsAll(Arrays.asList("adSkipClick/v101", "start/v101", "complete/v101")));
    }

    @Test
    public void brandingShowsBelowThePlayerUntilClosedAndTheCompanionOpensItsAppsStorePage() throws Exception {
        zonesWithoutRolls().get("52340").put("companion", "app com.example.kanal");
        playFirstVideo(60000);
        final View branding = activity.layoutWebViewBelowPlayer;
        waitUntilShown(branding);
        assertEquals("http://static.example/ads/branding.html", shadowOf(activity.webViewBelowPlayer).getLastLoadedUrl());
        activity.imgButtonWebViewBelowPlayerClose.performClick();
        assertEquals(View.GONE, branding.getVisibility());

        assertEquals(View.VISIBLE, activity.layoutAdCompanion.getVisibility());
        assertEquals("http://static.example/ads/companion.html", shadowOf(activity.webViewCompanion).getLastLoadedUrl());
        MainActivity.overlayCompanion.performClick();
        assertEquals("market://details?id=com.example.kanal", shadowOf(activity).getNextStartedActivity().getDataString());

        // the next video's branding hides after its close time (3 s)
        playerView(com.belroto.core.R.id.smartPLayout).performClick();
        playerView(com.belroto.core.R.id.imgNext).performClick();
        waitUntilShown(branding);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return branding.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void twitterCompanionSignsInAndThenOpensTheTweetComposer() throws Exception {
        // the mention before the hashtag
        zonesWithoutRolls().get("52340").put("companion", "twitter @kanal #kampanya");
        playFirstVideo(60000);
        waitUntilShown(MainActivity.overlayCompanion);
        MainActivity.overlayCompanion.performClick();
        PrefsManager prefs = new PrefsManager(activity);
        assertFalse(prefs.getString("twitter_token", "").isEmpty());
        assertFalse(prefs.getString("twitter_secret", "").isEmpty());

        MainActivity.overlayCompanion.performClick();
        assertEquals("@kanal #kampanya", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("text"));
    }
}
