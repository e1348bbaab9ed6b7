/*
 * Drives the main screen's social feed (page 2), leaderboard (page 3) and poll (page 4) tabs the
 * way a user would, using the launch, page, server, stats and waitUntil helpers shared statically
 * from MainActivityTest. setUp starts that shared server before each test and tearDown stops it.
 * The small helpers wrap waitUntil around a condition read either from views or from the server's
 * recorded hits and live data. Tests assert only after background loads have shown up. They act
 * through performClick and then check shown text and colours, stored prefs, started intents and
 * the server's hit log.
 */
package com.belroto.partnerustamusicofficial.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.core.animcblib.AnimCheckBox;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.activities.MainActivity;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.tapFirstHomepageVideo;
import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social feed, leaderboard and poll tabs of the main screen, used as a user would against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * Base address of the channel API for channel 1001; each URL passed to waitForHits is built on
     * it, so it has to match the address the app requests.
     */
    static final String API = "http://api.example/v1/channels/1001/";

    @Before
    public void setUp() throws Exception {
        startServer(false);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * Polls until the TextView with this id under view shows exactly text; the cast means the id
     * must belong to a TextView.
     */
    void waitFor(final View view, final int id, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) view.findViewById(id)).getText().toString().equals(text);
            }
        });
    }

    /**
     * Uses getCount, the adapter's item count, so it counts loaded items whether or not they are
     * laid out on screen.
     */
    void waitForCount(final ListView list, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == count;
            }
        });
    }

    /** The shown feed row of this post, scrolled to. */
    View row(final ListView list, final String id) throws Exception {
        // The loop does not stop at a match, so if an id appears twice the last position is
        // selected; if the id is absent nothing scrolls and the wait below runs until waitUntil
        // gives up.
        for (int i = 0; i < list.getCount(); i++) {
            if (((SocialFeedItem) list.getItemAtPosition(i)).getId().equals(id))
                list.setSelection(i);
        }
        // A one-element array lets the anonymous Callable hand the found view back, since it may
        // only capture final locals.
        final View[] row = new View[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Child i stands for adapter position getFirstVisiblePosition() + i, and children
                // exist only once the list has laid out after setSelection, which is why this runs
                // inside the wait.
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (((SocialFeedItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getId().equals(id))
                        row[0] = list.getChildAt(i);
                }
                return row[0] != null;
            }
        });
        return row[0];
    }

    void waitForLikes(final String id, final long likes) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads the server's live feed data rather than the screen, so it checks what the
                // like request stored; the count is compared as text, so any boxed number type
                // that prints as a whole number matches.
                for (Object item : (List<?>) ((Map<?, ?>) server.data("api/feed.json")).get("items")) {
                    if (((Map<?, ?>) item).get("id").equals(id))
                        return ((Map<?, ?>) item).get("likes").toString().equals(String.valueOf(likes));
                }
                // No item with this id yet, so polling goes on.
                return false;
            }
        });
    }

    /**
     * The count must match exactly, so a request sent more times than expected makes the wait fail
     * instead of passing.
     */
    void waitForHits(final String prefix, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.hits(prefix).size() == count;
            }
        });
    }

    @Test
    public void socialFeedPagesFiltersCountsLikesAndOpensItsPosts() throws Exception {
        // Launches the main activity with no intent.
        launch(null, 60000);
        // Page 2 is the social feed.
        MainActivity.viewPager.setCurrentItem(2);
        View page = page(2);
        final ListView list = (ListView) page.findViewById(R.id.listSocialFeed);
        // The first page holds four posts.
        waitForCount(list, 4);
        // the Belroto row is the last of the first page: it brings the second
        TextView title = (TextView) row(list, "f4").findViewById(R.id.txtViewTitle);
        // Scrolling to f4 loaded the second page, so the list grows to 8.
        waitForCount(list, 8);
        // Same colour that DataFetcherTest expects stored as Theme.VIBRANT_BACKGROUND.
        assertEquals(Color.parseColor("#C62828"), title.getCurrentTextColor());

        // a Facebook count is shown grouped with dots
        TextView likes = (TextView) row(list, "f2").findViewById(R.id.txtViewLikeCount);
        assertEquals("1.500", likes.getText().toString());
        ((View) likes.getParent()).performClick();
        assertEquals("1.501", likes.getText().toString());
        assertEquals("liked", new PrefsManager(activity).getString("f2", ""));
        // The server's own count for f2 must follow, 1500 to 1501.
        waitForLikes("f2", 1501);
        ((View) likes.getParent()).performClick();
        assertEquals("1.500", likes.getText().toString());
        assertEquals("", new PrefsManager(activity).getString("f2", ""));
        waitForLikes("f2", 1500);

        // an announcement with a video, which its row has no button for
        row(list, "f8");
        // Reaching f8 loaded the third page, so there are 12 items.
        waitForCount(list, 12);
        // the last (empty) page waits on the server, whose data reads take its lock, then comes
        // back while another network is picked, before the screen could show it
        synchronized (server) {
            row(list, "f12");
            waitForHits(API + "feed?network=all&page=4", 1);
        }
        // Gives the released page-4 answer time to come back around the switch of network below.
        Thread.sleep(1000);
        // menuitem2 picks the twitter feed, which the fragment reports as its current social
        // network.
        activity.findViewById(R.id.menuitem2).performClick();
        final SocialFeedFragment feed = (SocialFeedFragment) ((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(2);
        assertEquals("twitter", feed.getCurrentSocial());
        waitForHits(API + "feed?network=twitter&page=2", 1);
        // Only the three twitter posts are listed, so the late page-4 answer of the all-networks
        // feed was not added to them.
        waitForCount(list, 3);
        // The post's redirect area opens its address in an ACTION_VIEW intent.
        row(list, "f5").findViewById(R.id.redirectLayout).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://twitter.example/muzikkanali/status/5", opened.getDataString());

        // an Instagram page that can't be read (a post without its text), then Belroto picked
        for (Object item : (List<?>) ((Map<?, ?>) server.data("api/feed.json")).get("items")) {
            if (((Map<?, ?>) item).get("id").equals("f3"))
                ((Map<?, ?>) item).remove("content");
        }
        activity.findViewById(R.id.menuitem4).performClick();
        waitForHits(API + "feed?network=instagram&page=1", 1);
        // Picking belroto after the failed instagram load still loads its feed through page 2.
        activity.findViewById(R.id.menuitem5).performClick();
        waitForHits(API + "feed?network=belroto&page=2", 1);
        waitForCount(list, 3);
        // Tapping f12's redirect area plays its video: the player stat records start/v206 and the
        // similar videos of v206 are requested.
        row(list, "f12").findViewById(R.id.redirectLayout).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stats("player").contains("start/v206");
            }
        });
        assertTrue(server.hits().contains("http://api.example/v1/videos/v206/similars"));
    }

    @Test
    public void pollVoteIsStoredSentAndTheCountedResultsShown() throws Exception {
        launch(null, 60000);
        // Page 4 is the poll.
        MainActivity.viewPager.setCurrentItem(4);
        View page = page(4);
        final ListView list = (ListView) page.findViewById(R.id.listSurvey);
        // Waits for the four options to be laid out as children, since the checks below read
        // children and not adapter items.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 4;
            }
        });
        assertEquals("Bu ayın en sevdiğin klibi hangisi?", ((TextView) page.findViewById(R.id.txtSurveyQuestion)).getText().toString());
        assertEquals("Gece Yolu", ((TextView) list.getChildAt(1).findViewById(R.id.txtSurveyItem)).getText().toString());
        // Before a vote, percentages are hidden.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.txtPercentage).getVisibility());

        // Kept so the wait below can tell when the adapter has been replaced with the results.
        final ListAdapter before = list.getAdapter();
        // Voting for the second option stores its id o2 under survey_voted_7 before the results
        // arrive.
        list.getChildAt(1).performClick();
        assertEquals("o2", new PrefsManager(activity).getString("survey_voted_7", ""));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != before && list.getChildCount() == 4;
            }
        });
        // 40, 31, 20 and 10 votes
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View option = list.getChildAt(i);
            // Each entry is the shown percentage text, plus a check mark when that option's box is
            // ticked.
            shown.add(((TextView) option.findViewById(R.id.txtPercentage)).getText() + (((AnimCheckBox) option.findViewById(R.id.animCheckBox)).isChecked() ? " ✓" : ""));
            assertEquals(View.VISIBLE, option.findViewById(R.id.txtPercentage).getVisibility());
        }
        // Only the option voted for is ticked.
        assertEquals(Arrays.asList("%40", "%31 ✓", "%20", "%10"), shown);
    }

    /**
     * One "position name points" line per adapter item, covering every loaded item and not just
     * the rows on screen.
     */
    List<String> rankings(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            LeaderboardUser user = (LeaderboardUser) list.getItemAtPosition(i);
            rows.add(user.getPosition() + " " + user.getName() + " " + user.getPoints());
        }
        return rows;
    }

    @Test
    public void leaderboardRanksPagesShowsThePointsAndAfterLoginTheUsersRowAndShares() throws Exception {
        launch(null, 60000);
        // a leaderboard made anew, its month and all-time tabs tapped before their rankings came
        LeaderboardFragment fresh = new LeaderboardFragment();
        // The fresh fragment takes the pager's leaderboard arguments, so it is set up like the
        // real tab.
        fresh.setArguments(((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(3).getArguments());
        // commitNow adds it synchronously, so getView is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(fresh, null).commitNow();
        fresh.getView().findViewById(R.id.txtThisMonth).performClick();
        fresh.getView().findViewById(R.id.txtAllTime).performClick();
        // Taps made before any rankings arrive do not move the selection: the week tab stays
        // white.
        assertEquals(Color.WHITE, ((TextView) fresh.getView().findViewById(R.id.txtThisWeek)).getCurrentTextColor());
        // Removed again, so only the pager's leaderboard is left for the checks below.
        activity.getSupportFragmentManager().beginTransaction().remove(fresh).commitNow();

        final View page = page(3);
        final ListView list = (ListView) page.findViewById(R.id.listViewUserRankings);
        // With no stored user the popup stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.leaderboardPopupLayout).getVisibility());
        // the rankings load at launch, the week's shows, its end brings page 2
        waitForCount(list, 5);
        // opening the tab loads them again, also over a load that has come back but is not shown
        final ListAdapter loaded = list.getAdapter();
        ((LeaderboardFragment) ((FragmentPagerAdapter) MainActivity.viewPager.getAdapter()).getItem(3)).fetchLeaderboardAgain();
        // Lets that extra load come back before the tab is opened.
        Thread.sleep(1000);
        MainActivity.viewPager.setCurrentItem(3);
        // A new adapter shows that opening the tab loaded the rankings again on top of the unshown
        // load.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != loaded && list.getCount() == 5;
            }
        });
        // The week's rankings, positions 1 to 5 with points going down.
        assertEquals(Arrays.asList("1 Mehmet Demir 300", "2 Can Öztürk 200", "3 Ayşe Yılmaz 120", "4 Zeynep Kaya 90", "5 Elif Şahin 40"), rankings(list));
        // The month tab loads other rankings, with the same five users in another order.
        page.findViewById(R.id.txtThisMonth).performClick();
        waitForCount(list, 5);
        assertEquals("1 Zeynep Kaya 1200", rankings(list).get(0));
        assertEquals("5 Can Öztürk 300", rankings(list).get(4));
        page.findViewById(R.id.txtAllTime).performClick();
        waitForCount(list, 5);
        assertEquals("1 Elif Şahin 6200", rankings(list).get(0));
        assertEquals("5 Can Öztürk 800", rankings(list).get(4));
        // The user's own row stays hidden while no user is logged in.
        assertEquals(View.GONE, page.findViewById(R.id.layoutBottomUserRankingsUserDetails).getVisibility());

        // the points table; without a place in the ranking there is nothing to share
        TextView button = (TextView) page.findViewById(R.id.txtViewButton);
        assertEquals("Puan Topla", button.getText().toString());
        // The first tap opens the points table, and the button's text changes.
        button.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutPointTable).getVisibility());
        ListView table = (ListView) page.findViewById(R.id.listViewPointTable);
        waitForCount(table, 6);
        // Row 2 is built straight from the adapter, so the check does not depend on which rows are
        // laid out.
        assertEquals("+2 puan", ((TextView) table.getAdapter().getView(2, null, table).findViewById(R.id.txtPoints)).getText().toString());
        assertEquals("Paylaş", button.getText().toString());
        button.performClick();
        // Share with no ranking place starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Facebook answers the login screen; its token is stored by then. No Play services here.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        page.findViewById(R.id.imgUserRankingsLogin).performClick();
        // The login button starts the Facebook login screen for a result.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
        // The token is stored before the result comes back, so the app finds it when handling the
        // cancelled result.
        new PrefsManager(activity).save("facebook_token", "fb-zeynep");
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        // The user's row appears once the rankings have been loaded again for the logged-in user.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.layoutBottomUserRankingsUserDetails).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("u3", new PrefsManager(activity).getString("leaderboard_userid", ""));
        // the rankings loaded again are the week's, and so is the tab picked
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.txtThisWeek)).getCurrentTextColor());
        assertEquals("Zeynep Kaya", ((TextView) page.findViewById(R.id.txtUserRankingsMyName)).getText().toString());
        // Matches the week's fourth row and its 90 points.
        assertEquals("#4", ((TextView) page.findViewById(R.id.txtUserRankingsMyPosition)).getText().toString());
        assertEquals("90 puan", ((TextView) page.findViewById(R.id.txtUserRankingsMyPoints)).getText().toString());

        // With a ranking place the button shares: a chooser wrapping a text that carries the
        // position 4.
        button.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Müzik Kanalı haftalık sıralamasında 4. oldum!",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLeaderboardNotificationOpensItsTabAndTheStoredUserGetsPopups() throws Exception {
        // Stored before launch, so the activity starts with user u1 known.
        PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication());
        prefs.save("leaderboard_userid", "u1");
        // the user's last launch day before yesterday
        SimpleDateFormat day = new SimpleDateFormat("dd/MM");
        // 2 * 86400000 ms is two days back, formatted as day and month only; the launch rewrites
        // this value to today.
        prefs.save("leaderboard_popup_retention", day.format(new Date(System.currentTimeMillis() - 2 * 86400000L)));
        // The extras ask for the month leaderboard; n7 and month come back in the notification's
        // click stat checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("date", "1").putExtra("leaderboard", "month").putExtra("notificationId", "n7");
        launch(intent, 60000);
        final View page = page(3);
        // Waits until the user's own points show; the month ranking puts u1 second with 900.
        waitFor(page, R.id.txtUserRankingsMyPoints, "900 puan");
        // The notification opened the leaderboard tab with the month tab highlighted.
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.txtThisMonth)).getCurrentTextColor());
        assertEquals("#2", ((TextView) page.findViewById(R.id.txtUserRankingsMyPosition)).getText().toString());
        assertEquals("1 Zeynep Kaya 1200", rankings((ListView) page.findViewById(R.id.listViewUserRankings)).get(0));
        // The click is counted with the channel, leaderboard-month and the notification id.
        assertTrue(server.hits().contains("http://logger.stats.example/count?m=notification&g=m&r=android-player:1001:leaderboard-month:n7:click"));

        // the notification's popup, at once replaced by the launch's
        View popup = activity.findViewById(R.id.leaderboardPopupLayout);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Hoş geldin!", ((TextView) activity.findViewById(R.id.leaderboardPopupTitleTextView)).getText().toString());
        // Both popups were recorded for u1, even though only the launch's title is left on screen.
        assertTrue(stats("player").containsAll(Arrays.asList("lbNotification/u1", "lbLaunch/u1")));
        // The launch stored today's day and month as the last launch day.
        assertEquals(day.format(new Date()), prefs.getString("leaderboard_popup_retention", ""));

        MainActivity.viewPager.setCurrentItem(0);
        // Watching the first homepage video brings up another popup.
        tapFirstHomepageVideo();
        waitFor(activity.getWindow().getDecorView(), R.id.leaderboardPopupTitleTextView, "İyi seyirler!");
        assertEquals(View.VISIBLE, popup.getVisibility());

        activity.findViewById(R.id.imgbtnShare).performClick();
        // Sharing and then pausing and resuming the activity brings the next popup, and both the
        // watch and the share are recorded.
        controller.pause().resume();
        waitFor(activity.getWindow().getDecorView(), R.id.leaderboardPopupTitleTextView, "Teşekkürler!");
        assertTrue(stats("player").containsAll(Arrays.asList("lbWatch/u1", "lbShare/u1")));
    }
}
