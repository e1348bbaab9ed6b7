/*
 * Drives MainActivity in Robolectric against a local Server that records every request the app
 * sends, then checks the screen, the player and those recorded hits. Before each test, setUp
 * starts a fresh server as the app's proxy, and tearDown closes any launched screen and stops that
 * server. launch() fills the static controller and activity fields that clickControl and most
 * tests read. waitUntil advances the main looper in small steps until a condition holds, so the
 * network answers and player timers arrive before the asserts. stats and waitForStats turn the
 * server's recorded hits into short strings that the tests can compare, and MainScreenShow reuses
 * start and waitUntil.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.partnerustamusicofficial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launches MainActivity against the stand-in server and uses the main screen as a user would. The
 * ad server answers no ads around the videos here; MainActivityAdsTest has them. The server, the
 * screen and the helpers that read the server's recorded hits are shared by the other main-screen
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static, so the static helpers such as stats read the running test's server; startServer
     * replaces it before every test.
     */
    public static Server server;
    /**
     * Stays null until launch, and stopServer relies on that null to know there is no screen to
     * close.
     */
    public static ActivityController<MainActivity> controller;
    /**
     * Set by launch to the controller's activity; a test that builds a second screen must reassign
     * it itself, as aSecondLaunchInTheSameProcessLeavesTheSplash does.
     */
    public static MainActivity activity;

    @Before
    public void setUp() throws Exception {
        startServer(false);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Starts the stand-in server as the app's proxy, with no ads around the videos unless videoAds. */
    public static void startServer(boolean videoAds) throws Exception {
        server = Server.start(0);
        server.useAsProxy();
        // The key is removed from this server's own data, and each test gets a new server, so the
        // change never carries into the next test.
        if (!videoAds)
            ((Map<?, ?>) server.data("ads/pageview.json")).remove("video_izlenme");
        // Cleared so that stopServer does not close again a screen left in this static field by an
        // earlier test.
        controller = null;
    }

    /** Closes the main screen, if one was launched, and stops the server. */
    public static void stopServer() {
        // A test that never calls launch, such as aScreenClosedDuringItsSplashStopsTimingIt,
        // leaves this null, and only the server is stopped.
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Starts MainActivity as the launcher does, every video lasting videoMillis, and waits until the
     * splash is gone. The tests of the other main-screen jobs start it here too.
     */
    public static ActivityController<MainActivity> start(Intent intent, final int videoMillis) throws Exception {
        // Reset before the activity is built, because MainActivity's static fields can keep
        // another test's values, and a launch must not reuse them.
        newProcess();
        // Every data source reports a duration of videoMillis and prepares with no delay; with
        // 2000, a video completes after about 20 of waitUntil's 100 ms looper steps, which drives
        // the next-video chain.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(videoMillis, 0);
            }
        });
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // splash and the first requests are already under way.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Returns the controller without touching the static fields, so MainScreenShow can use it
        // alongside its own server.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().layoutSplash.getVisibility() == View.GONE;
            }
        });
        return controller;
    }

    /** The device's id, and the state a new process starts with. */
    static void newProcess() {
        // A fixed ANDROID_ID, so the app sees the same device id in every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "cihaz1");
        MainActivity.adManager = null;
        MainActivity.currentVideo = null;
    }

    public static void launch(Intent intent, int videoMillis) throws Exception {
        controller = start(intent, videoMillis);
        activity = controller.get();
    }

    /** Runs the main looper (its clock 100 ms a step) while the server's answers come in. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 30 s wall-clock limit, so a condition that never becomes true fails with "timed out"
        // instead of hanging the build.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the server and network threads time to answer, and the looper
            // then runs whatever became due in the next 100 ms of its clock.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Player events as event/video (event/user once a leaderboard user is stored), or analytics
     * hits as what they tell, in the order sent.
     */
    public static List<String> stats(String path) throws Exception {
        List<String> values = new ArrayList<>();
        // Only hits whose address starts with the logger path followed by "?" count, kept in the
        // order the server recorded them.
        for (String hit : server.hits("http://logger.stats.example/" + path + "?")) {
            Map<String, String> query = Server.query(hit.substring(hit.indexOf('?') + 1));
            // For instance, a player hit with event=start and video=v101 gives "start/v101", and a
            // user key takes the video's place; a hit with neither key gives "launch/null" through
            // string concatenation, which is what the first test waits for.
            values.add(path.equals("player") ? query.get("event") + "/" + (query.containsKey("user") ? query.get("user") : query.get("video"))
                    : query.get("r").replace("android-player:1001:", ""));
        }
        return values;
    }

    /**
     * Each poll re-reads all recorded hits, so the call returns as soon as any hit gives the
     * value, however late it was sent.
     */
    public static void waitForStats(final String path, final String value) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stats(path).contains(value);
            }
        });
    }

    /** The view of a page; every page is made at launch. */
    public static View page(int page) {
        // Page numbers follow the tab order, with 0 the home list and 1 the playlist list in the
        // tests here.
        return ((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(page).getView();
    }

    public static void tapFirstHomepageVideo() throws Exception {
        // Waits for at least one laid-out row, because a click on an empty list has no child to
        // pass.
        final ListView home = (ListView) page(0).findViewById(R.id.listVideos);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.getChildCount() > 0;
            }
        });
        // Position 0 and id 0 play the home list's first video, which the tests expect to be v101.
        home.performItemClick(home.getChildAt(0), 0, 0);
    }

    /**
     * The controls are hidden until the player surface is tapped, so the surface is clicked first;
     * the 500 ms idle then lets the click's posted work run before the caller asserts.
     */
    void clickControl(int id) throws Exception {
        if (!activity.videoPlayer.areContolsVisible())
            activity.videoPlayer.findViewById(com.belroto.core.R.id.smartPLayout).performClick();
        activity.videoPlayer.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void launchReachesTheChannelsTabsAndSendsTheLaunchHits() throws Exception {
        // a channel whose settings leave search out
        ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) server.data("api/channel.json")).get("channel")).get("settings")).remove("search");
        // A 60 s duration keeps every video from completing during the test.
        launch(null, 60000);
        // "launch/null" is the launch event, which carries neither a user nor a video.
        waitForStats("player", "launch/null");

        // Only the first four hits under the channel path are compared, giving the order of the
        // launch requests; an empty suffix is the channel itself.
        List<String> chain = new ArrayList<>();
        for (String hit : server.hits("http://api.example/v1/channels/1001")) {
            if (chain.size() < 4)
                chain.add(hit.substring("http://api.example/v1/channels/1001".length()));
        }
        assertEquals(Arrays.asList("/events", "/videos/weekly", "/live", ""), chain);
        assertEquals("Müzik Kanalı", activity.txtChannelName.getText().toString());
        // The tab strip's first child holds one view per tab, read here in order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++)
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Anasayfa", "Yeni Klipler", "Sosyal", "Liderlik", "Anket", "Canlı Performanslar"), titles);
        assertEquals(Color.parseColor("#263238"), ((ColorDrawable) activity.findViewById(R.id.toolbar_main).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        assertTrue(stats("count").contains("homepage"));
        // After the first launch the session counter in preferences is "1".
        assertEquals("1", new PrefsManager(activity).getString("settings.rating.session.tmp", ""));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_search).isVisible());
    }

    @Test
    public void aScreenClosedDuringItsSplashStopsTimingIt() throws Exception {
        // No launch call here, so the static controller stays null and tearDown only stops the
        // server.
        newProcess();
        // The screen goes through pause, stop and destroy before the looper ever runs, so it is
        // still in its splash.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get();
        long timed = closed.startTime;
        // 1.2 s of real time, with the looper not run; startTime must stay as it was when the
        // screen closed.
        Thread.sleep(1200);
        assertEquals(timed, closed.startTime);
    }

    @Test
    public void playlistTabLoadsItsNextPageAtTheEndOfItsList() throws Exception {
        launch(null, 60000);
        // Page 1 is the playlist tab, and its list is waited on until it holds 6 rows.
        MainActivity.viewPager.setCurrentItem(1);
        final ListView list = (ListView) page(1).findViewById(R.id.listVideos);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 6;
            }
        });
        // Selecting the last row, position 5, reaches the end of the list, which must request page
        // 3 exactly once.
        list.setSelection(5);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.hits("http://api.example/v1/channels/1001/playlists/p1?page=3").size() == 1;
            }
        });
        // The pages must be requested in order 1, 2, 3, with none of them repeated.
        assertEquals(Arrays.asList("http://api.example/v1/channels/1001/playlists/p1?page=1", "http://api.example/v1/channels/1001/playlists/p1?page=2",
                "http://api.example/v1/channels/1001/playlists/p1?page=3"), server.hits("http://api.example/v1/channels/1001/playlists/p1"));
        assertEquals(6, list.getCount());
        assertEquals("v106", ((Item.Video) list.getItemAtPosition(5)).videoObjectsString.get("id"));
    }

    @Test
    public void homepageVideoTapPlaysItInThePanelAndTheBottomListPlaysTheNext() throws Exception {
        launch(null, 60000);
        tapFirstHomepageVideo();
        waitForStats("player", "start/v101");

        // The similar videos and the video itself must each be fetched exactly once per tap; a
        // second fetch would show up as a frequency of 2.
        assertEquals(1, server.hits("http://api.example/v1/videos/v101/similars").size());
        assertEquals(1, Collections.frequency(server.hits(), "http://api.example/v1/videos/v101"));
        assertEquals(View.VISIBLE, MainActivity.draggable_view.getVisibility());
        assertTrue(MainActivity.draggable_view.isMaximized());
        assertEquals("Yaz Yağmuru", activity.txtVideoTitleBig.getText().toString());
        assertTrue(activity.videoPlayer.isPlaying());
        assertEquals(6, MainActivity.listBottomPlayer.getCount());

        // Position 1 of the bottom list is the next video, v102.
        MainActivity.listBottomPlayer.performItemClick(null, 1, 1);
        waitForStats("player", "start/v102");
        assertEquals("http://static.example/api/v102.mp4", activity.videoPlayer.getContentUri().toString());
        // v101 must not be started again when the player switches to v102.
        assertEquals(1, Collections.frequency(stats("player"), "start/v101"));
        // a start keeps the screen on from the moment it is asked for
        activity.startVideo(MainActivity.currentVideo);
        // Checked at once, with no looper idle, because the flag has to be set during startVideo
        // itself.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void aSecondLaunchInTheSameProcessLeavesTheSplash() throws Exception {
        launch(null, 60000);
        tapFirstHomepageVideo();
        waitForStats("player", "start/v101");
        // The first back press and its 1000 ms idle leave the screen open, and the second one
        // finishes it.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // the process lives on, and with it MainActivity.adManager
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.layoutSplash.getVisibility() == View.GONE;
            }
        });
        // All six tabs must still be there on the second screen.
        assertEquals(6, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
        final ListView home = (ListView) page(0).findViewById(R.id.listVideos);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return home.getChildCount() > 0;
            }
        });
    }

    @Test
    public void endOfAVideoPlaysTheNextAndTheListWrapsAfterItsLast() throws Exception {
        // a user list: the playlist a notification opens
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("date", "1").putExtra("playlistID", "p2").putExtra("notificationId", "n1");
        // 2000 ms per video, so the list plays through quickly in looper time.
        launch(intent, 2000);
        // Waiting for the second start of v201 proves that the list wrapped after its last video,
        // v206.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Collections.frequency(stats("player"), "start/v201") == 2;
            }
        });
        List<String> started = new ArrayList<>();
        for (String event : stats("player")) {
            if (event.startsWith("start/"))
                started.add(event.substring(6));
        }
        // The start events must follow the list order v201 to v206 and then go back to v201.
        assertEquals(Arrays.asList("v201", "v202", "v203", "v204", "v205", "v206", "v201"), started);
        assertTrue(stats("player").contains("complete/v206"));
    }

    @Test
    public void playerControlsActOnThePlayerAndSendTheirEvents() throws Exception {
        launch(null, 60000);
        tapFirstHomepageVideo();
        waitForStats("player", "start/v101");

        clickControl(com.belroto.core.R.id.imgPause);
        assertFalse(activity.videoPlayer.isPlaying());
        clickControl(com.belroto.core.R.id.imgPlay);
        assertTrue(activity.videoPlayer.isPlaying());
        // The HD control switches the source to the "-hd" file and playback must continue.
        clickControl(com.belroto.core.R.id.imgPlayerHD);
        assertEquals("http://static.example/api/v101-hd.mp4", activity.videoPlayer.getContentUri().toString());
        assertTrue(activity.videoPlayer.isPlaying());

        // The fullscreen button only requests landscape; Robolectric does not rotate by itself, so
        // the test sets the land qualifier and calls configurationChange.
        clickControl(com.belroto.core.R.id.imgbtnExitFullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(activity.isFullScreen);
        assertEquals(View.GONE, activity.backgroundLayout.getVisibility());
        clickControl(com.belroto.core.R.id.imgbtnExitFullscreen);
        assertFalse(activity.isFullScreen);
        assertEquals(View.VISIBLE, activity.backgroundLayout.getVisibility());

        clickControl(com.belroto.core.R.id.imgNext);
        waitForStats("player", "start/v102");
        clickControl(com.belroto.core.R.id.imgbtnMinimize);
        assertTrue(MainActivity.draggable_view.isMinimized());
        waitForStats("count", "panel:minimized_by_player_button");
        // a tap on the small player, near its bottom right corner
        View player = MainActivity.draggable_view.getChildAt(1);
        // A point 20 px inside the bottom-right corner of the player as it is drawn after
        // minimizing.
        float x = player.getRight() + player.getTranslationX() - 20, y = player.getBottom() + player.getTranslationY() - 20;
        // A down and an up at the same point, 50 ms apart, make a tap.
        MainActivity.draggable_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        MainActivity.draggable_view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        waitForStats("count", "panel:maximized");
        // After the extra 1000 ms idle, exactly one maximize and one minimize must have been
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(MainActivity.draggable_view.isMaximized());
        assertEquals(1, Collections.frequency(stats("count"), "panel:maximized"));
        assertEquals(1, Collections.frequency(stats("count"), "panel:minimized"));
        for (String event : new String[]{"pause_button_normal", "play_button_normal", "hd_on_normal", "fullscreen_on_click", "fullscreen_off_click", "next_button_normal"})
            assertTrue(event, stats("count").contains("player:" + event));
    }

    @Test
    public void aPlaybackErrorIsReportedOncePerVideo() throws Exception {
        // A one-slot array, so the listener can hand the latest created player's shadow to the
        // test.
        final ShadowMediaPlayer[] media = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                media[0] = shadow;
            }
        });
        launch(null, 60000);
        tapFirstHomepageVideo();
        waitForStats("player", "start/v101");
        // A fake error on v101's player must be reported as "V_102/v101".
        media[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitForStats("player", "V_102/v101");

        // back in the app the video is loaded again, and fails again
        controller.pause().resume();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.videoPlayer.getState().equals("R");
            }
        });
        media[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The looper idle and the real sleep give a second report time to arrive; the count must
        // still be 1.
        Thread.sleep(1000);
        assertEquals(1, Collections.frequency(stats("player"), "V_102/v101"));
    }

    @Test
    public void homepageShowsTheBannerOfTheLaunchAdAnswer() throws Exception {
        launch(null, 60000);
        final ImageView banner = (ImageView) page(0).findViewById(R.id.imgBanner);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getDrawable() != null;
            }
        });
        assertEquals(View.VISIBLE, banner.getVisibility());
        // the 320x50 banner, first of the answer's banners
        assertEquals(50, ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight());
    }
}
