/*
 * Exercises MainActivity's user jobs through the shared static helpers and fields of
 * MainActivityTest, starting the server before and stopping it after each test. Helpers wrap the
 * repeated steps: play taps a list row and waits until the player stats record one more start of
 * that video, waitForHit waits on the server's request log, back sends a back key down and up
 * through the window and idles 500 ms, fullscreen applies landscape with a configuration change,
 * and clickControl first taps the player surface when its controls are hidden. play compares
 * counts rather than presence because one test can start the same video several times.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.partnerustamusicofficial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.activity;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.controller;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.launch;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.page;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.server;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.startServer;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.stats;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.stopServer;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's search, share, rating, link, back and pause jobs, used as a user would against
 * the stand-in server (no ads around the videos).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {

    /**
     * Click hit prefix; each notification link appends its kind, id and action, such as
     * "video:n1:click".
     */
    static final String CLICK_HIT = "http://logger.stats.example/count?m=notification&g=m&r=android-player:1001:";

    @Before
    public void setUp() throws Exception {
        startServer(false);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * Advances the main looper's simulated clock, running what falls due.
     */
    void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void waitForStart(final String video, final int times) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // At least, so waiting for the nth start also passes when more starts have already
                // happened.
                return Collections.frequency(stats("player"), "start/" + video) >= times;
            }
        });
    }

    void waitForHit(final String hit) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.hits().contains(hit);
            }
        });
    }

    /** Taps the list's row and waits for its video to start. */
    void play(final ListView list, int position, String video) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        // Counting from the current number lets a video that already played, such as v102 in the
        // back test, be waited for again.
        int before = Collections.frequency(stats("player"), "start/" + video);
        // Clicks through the list's own item-click path, with the position also used as the id and
        // no row view.
        list.performItemClick(null, position, position);
        waitForStart(video, before + 1);
    }

    ListView home() {
        // The home tab's list is on page 0 of the pager.
        return (ListView) page(0).findViewById(R.id.listVideos);
    }

    Toolbar toolbar() {
        return (Toolbar) activity.findViewById(R.id.toolbar_main);
    }

    /** The back key, through the window as the device sends it. */
    void back() {
        View window = activity.getWindow().getDecorView();
        // Sent through the decor view so the key goes through the window's dispatch as from the
        // device, not straight to onBackPressed; the 500 ms idle lets posted work finish.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(500);
    }

    void fullscreen() {
        // Robolectric does not rotate, so the landscape qualifier plus configurationChange is what
        // puts the main screen into fullscreen.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
    }

    void clickControl(int id) {
        // Tapping the player surface shows the controls; the check avoids tapping it when they are
        // already visible.
        if (!activity.videoPlayer.areContolsVisible())
            activity.videoPlayer.findViewById(com.belroto.core.R.id.smartPLayout).performClick();
        activity.videoPlayer.findViewById(id).performClick();
    }

    @Test
    public void searchShowsTheWeeklyListThenTheResultsAndPlaysATappedOne() throws Exception {
        launch(null, 60000);
        // Opens search; the 300 ms idle lets the layout switch from the tabs and pager to the
        // search list, which then holds five rows before any query.
        toolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        idle(300);
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, MainActivity.viewPager.getVisibility());
        assertEquals(View.VISIBLE, activity.txtSearchTitle.getVisibility());
        assertEquals(View.VISIBLE, activity.listSearchResults.getVisibility());
        assertEquals(5, activity.listSearchResults.getCount());

        SearchView searchView = (SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView();
        // Submits the query; a query with no results shows the error text and hides the list.
        searchView.setQuery("yok böyle", true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.txtsearchError.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, activity.listSearchResults.getVisibility());

        searchView.setQuery("canlı", true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.listSearchResults.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, activity.txtsearchError.getVisibility());
        assertEquals(View.GONE, activity.txtSearchTitle.getVisibility());
        // The second query gives six rows, and row 1 is v202.
        assertEquals(6, activity.listSearchResults.getCount());
        play(activity.listSearchResults, 1, "v202");
        assertEquals("Gece Yolu (Canlı)", activity.txtVideoTitleBig.getText().toString());

        // Collapsing the search view brings back tabs and pager and hides the list, which again
        // holds five rows.
        toolbar().collapseActionView();
        idle(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.viewPager.getVisibility());
        assertEquals(View.GONE, activity.listSearchResults.getVisibility());
        assertEquals(5, activity.listSearchResults.getCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shareButtonsSendTheChannelsTextsToTheirApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        // Robolectric's package manager knows no apps, so two share activities with ACTION_SEND
        // text/plain filters are registered for the chooser to offer.
        for (ComponentName share : new ComponentName[]{whatsapp, new ComponentName("com.twitter.android", "com.twitter.android.Share")}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
        // the channel's Twitter profile as a bare handle
        ((Map<String, Object>) ((Map<?, ?>) ((Map<?, ?>) server.data("api/channel.json")).get("channel")).get("social")).put("twitter", "muzikkanali");
        launch(null, 60000);
        play(home(), 0, "v101");

        activity.imgbtnShare.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<String> texts = new ArrayList<>();
        // Sorted because the order of the chooser's initial intents is not what is tested.
        for (Parcelable target : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
            texts.add(((Intent) target).getStringExtra(Intent.EXTRA_TEXT));
        Collections.sort(texts);
        // The two apps get different texts; the second one carries the profile handle with "@"
        // before it.
        assertEquals(Arrays.asList("Yaz Yağmuru - http://share.example/v101 - Müzik Kanalı Uygulamasını Indir: http://app.example/muzikkanali/whatsapp",
                "Yaz Yağmuru - share.example/v101 - Uygulamayı Indir: app.example/muzikkanali/twitter @muzikkanali @videochannel"), texts);

        // the channel's featured app is WhatsApp
        activity.imgbtnShareFeatured.performClick();
        Intent featured = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", featured.getPackage());
        assertEquals("Yaz Yağmuru - http://share.example/v101 Müzik Kanalı Uygulamasını Indir: http://app.example/muzikkanali/whatsapp", featured.getStringExtra(Intent.EXTRA_TEXT));

        fullscreen();
        List<String> packages = new ArrayList<>();
        // In fullscreen each of the four player share buttons starts an intent aimed at its own
        // package, collected in button order.
        for (int button : new int[]{com.belroto.core.R.id.imgPlayerWhatsApp, com.belroto.core.R.id.imgPlayerFB, com.belroto.core.R.id.imgPlayerTwitter, com.belroto.core.R.id.imgPlayerMMS}) {
            clickControl(button);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            packages.add(sent.getPackage());
            if (button == com.belroto.core.R.id.imgPlayerTwitter)
                assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(" @muzikkanali "));
        }
        assertEquals(Arrays.asList("com.whatsapp", "com.facebook.katana", "com.twitter.android", "com.android.mms"), packages);

        // With the activity removed and checkActivities(true), starting an intent no activity
        // resolves throws in Robolectric, so the featured share button shows a toast instead.
        shadowOf(app.getPackageManager()).removeActivity(whatsapp);
        shadowOf(app).checkActivities(true);
        activity.imgbtnShareFeatured.performClick();
        assertEquals("Whatsapp bu cihazda yüklü değil.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingDialogAppearsAtTheConfiguredVideoOfTheConfiguredSession() throws Exception {
        // two sessions of the channel's three have passed
        PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication());
        // The channel asks for three sessions; the stored progress is two sessions and video 0.
        prefs.save("settings.rating.session", "3");
        prefs.save("settings.rating.session.tmp", "2");
        prefs.save("settings.rating.video", "0");
        launch(null, 60000);
        play(home(), 0, "v101");
        // No dialog after the first video; it appears once the second video starts.
        assertNull(ShadowDialog.getLatestDialog());
        play(MainActivity.listBottomPlayer, 1, "v102");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Uygulamamızı beğendiysen bize 5 yıldız ver!", ((TextView) dialog.findViewById(R.id.txtHelpUs)).getText().toString());

        // a star or Rate opens the store page; Remind Later only closes
        for (int button : new int[]{R.id.imgStarThree, R.id.txtRate, R.id.txtRemindLater}) {
            // The first pass uses the dialog already open; the others reopen it through
            // showRatingDialogBox.
            if (button != R.id.imgStarThree)
                activity.showRatingDialogBox();
            dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
            // The 600 ms idle lets the dialog's dismissal and any store intent happen before the
            // checks.
            idle(600);
            assertFalse(dialog.isShowing());
            Intent store = shadowOf(activity).getNextStartedActivity();
            if (button == R.id.txtRemindLater)
                assertNull(store);
            else
                assertEquals("market://details?id=com.belroto.partnerustamusicofficial", store.getDataString());
        }
        assertEquals("4", prefs.getString("settings.rating.session.tmp", ""));
    }

    @Test
    public void notificationsAndStoredLinksOpenTheirContentAndSendTheirClickHits() throws Exception {
        // Each row holds the intent extra's name, its value and the suffix of the click hit it
        // must send.
        String[][] links = {{"videoID", "v103", "video:n1:click"}, {"playlistID", "p2", "playlist:n1:click"}, {"live", "1", "live:n1:click"},
                {"socialFeed", "1", "socialfeed-twitter:n1:click"}, {"poll", "1", "poll:n1:click"}};
        for (String[] link : links) {
            launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("date", "1")
                    .putExtra(link[0], link[1]).putExtra("notificationId", "n1").putExtra("service", "twitter"), 60000);
            waitForHit(CLICK_HIT + link[2]);
            if (link[0].equals("videoID"))
                waitForStart("v103", 1);
            else if (link[0].equals("playlistID"))
                waitForStart("v201", 1);
            else if (link[0].equals("live"))
                assertEquals(LiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            else
                assertEquals(link[0], Arrays.asList("", "", "socialFeed", "leaderboard", "poll").indexOf(link[0]), MainActivity.viewPager.getCurrentItem());
            // the next link opens a new screen over this one, which is only stopped
            controller.pause().stop();
        }

        PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication());
        // A stored video id with host "live" plays v104, opens the live screen, and the stored id
        // is cleared to an empty string.
        prefs.save("VNET_VIDEO", "v104");
        prefs.save("VNET_HOST", "live");
        launch(null, 60000);
        waitForStart("v104", 1);
        assertEquals(LiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.getString("VNET_VIDEO", null));
    }

    @Test
    public void backStepsThroughTheHistoryThenFullscreenPanelAndSearchAndCloses() throws Exception {
        launch(null, 60000);
        // Builds a history of v101, v102 and v103.
        play(home(), 0, "v101");
        play(MainActivity.listBottomPlayer, 1, "v102");
        play(MainActivity.listBottomPlayer, 1, "v103");

        // Each back replays the previous video, so v102 counts its second start and v101 its
        // second.
        back();
        waitForStart("v102", 2);
        assertEquals("Gece Yolu", activity.txtVideoTitleBig.getText().toString());
        back();
        waitForStart("v101", 2);

        // In fullscreen, back only leaves fullscreen and requests portrait.
        fullscreen();
        assertTrue(activity.isFullScreen);
        back();
        assertFalse(activity.isFullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // a back that only left fullscreen still lets the next video into the history
        play(MainActivity.listBottomPlayer, 1, "v102");
        // Back now returns to v101 for a third start, which shows v102 entered the history after
        // the fullscreen back.
        back();
        waitForStart("v101", 3);

        // With no history left, back minimizes the draggable player instead of finishing the
        // screen.
        back();
        assertTrue(MainActivity.draggable_view.isMinimized());
        assertFalse(activity.isFinishing());

        toolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        idle(300);
        // the screen's own back, as when no search view is left to collapse, only leaves search
        activity.onBackPressed();
        assertEquals(View.VISIBLE, MainActivity.viewPager.getVisibility());
        assertFalse(activity.isFinishing());
        // Search has already been left, and another back still does not finish the screen.
        back();
        assertEquals(View.VISIBLE, MainActivity.viewPager.getVisibility());
        assertFalse(activity.isFinishing());

        // the leaderboard's point table is closed before the screen
        MainActivity.viewPager.setCurrentItem(3);
        // Opening the point table and pressing back closes only the table.
        View points = page(3).findViewById(R.id.layoutPointTable);
        page(3).findViewById(R.id.txtViewButton).performClick();
        assertEquals(View.VISIBLE, points.getVisibility());
        back();
        assertEquals(View.GONE, points.getVisibility());
        assertFalse(activity.isFinishing());

        // With nothing left open, back finishes the screen.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pauseKeepsThePositionStopsTheLiveTimerAndResumeReloadsTheTabs() throws Exception {
        // live polled each second
        ((Map<String, Object>) ((Map<?, ?>) ((Map<?, ?>) server.data("api/channel.json")).get("channel")).get("settings")).put("liveInterval", 1);
        launch(null, 60000);
        play(home(), 0, "v101");
        // Five seconds of looper time move playback to at least 5000 ms.
        idle(5000);
        int position = activity.videoPlayer.getCurrentPosition();
        assertTrue(position >= 5000);

        controller.pause();
        // The real-time pause lets requests already under way finish before the live and home hits
        // are counted.
        Thread.sleep(500);
        int lives = server.hits("http://api.example/v1/channels/1001/live").size();
        final int homes = server.hits("http://api.example/v1/channels/1001/playlists/home?page=1").size();
        // 2.5 s of real time and 1 s of looper time pass with no new live poll while paused, and
        // the live loading overlay is shown.
        Thread.sleep(2500);
        idle(1000);
        assertEquals(lives, server.hits("http://api.example/v1/channels/1001/live").size());
        assertEquals(View.VISIBLE, MainActivity.layoutLiveLoading.getVisibility());

        // Resume requests home page 1 again and plays on within a second of the saved position.
        controller.resume();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.hits("http://api.example/v1/channels/1001/playlists/home?page=1").size() > homes;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.videoPlayer.isPlaying();
            }
        });
        assertTrue(Math.abs(activity.videoPlayer.getCurrentPosition() - position) < 1000);
        // After a second of looper time the overlay is gone, and real time later live polling has
        // started again.
        idle(1000);
        assertEquals(View.GONE, MainActivity.layoutLiveLoading.getVisibility());
        Thread.sleep(2500);
        assertTrue(server.hits("http://api.example/v1/channels/1001/live").size() > lives);

        // back at once: the overlay is not put up after the reload is done
        controller.pause().resume();
        idle(1000);
        assertEquals(View.GONE, MainActivity.layoutLiveLoading.getVisibility());
    }
}
