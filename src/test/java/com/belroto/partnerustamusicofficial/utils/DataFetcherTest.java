/*
 * Checks what DataFetcher makes of the channel API's answers, with the fetcher's requests answered
 * by a local server that useAsProxy puts in front of them. The test class is itself the fetcher's
 * listener. Each callback is recorded as an Object[] whose first element names it, and goes into a
 * blocking queue. A test starts a fetch, then calls answer(name) to take the next recorded
 * callback within 10 seconds and check its name. The video tests edit or omit server data to reach
 * the read-failure and parse-failure callbacks.
 */
package com.belroto.partnerustamusicofficial.utils;

import android.graphics.Color;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.models.SurveyItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * What DataFetcher itself makes of the channel API's answers: channel details flattened and stored,
 * and a video that cannot be read or parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest implements DataFetcher.Listener {

    Server server;
    DataFetcher dataFetcher;
    PrefsManager localStorage;
    /**
     * Blocking so that answer can wait with a timeout for callbacks made on another thread.
     */
    final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        server.useAsProxy();
        dataFetcher = new DataFetcher(RuntimeEnvironment.getApplication());
        // Registered before any fetch starts, so no callback is missed.
        dataFetcher.setListener(this);
        localStorage = new PrefsManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void channelDetailsAreFlattenedAndStoreShareAndTheme() throws Exception {
        dataFetcher.fetchChannelDetails();
        // Recorded layout: name, details, social feed, leaderboard and survey positions, point
        // table, survey list.
        Object[] call = answer("channel");
        // Nested keys are joined with dots and list indexes are written as numbers, as in
        // tabs.2.title; values are kept as strings.
        Map<String, String> cd = ((ChannelDetails) call[1]).channelDetailsObject;
        assertEquals("3", cd.get("settings.rating.session"));
        assertEquals("true", cd.get("settings.socialFeedTabs.instagram"));
        assertEquals("Liderlik", cd.get("tabs.2.title"));
        assertEquals(1, call[2]);
        assertEquals(2, call[3]);
        assertEquals(3, call[4]);
        assertEquals("launch", ((List<LeaderboardPointTableItem>) call[5]).get(0).getId());
        assertEquals(40, ((List<SurveyItem>) call[6]).get(0).getPercentage());

        // Share and social links from the channel settings are saved in prefs.
        assertEquals("app.example/muzikkanali/whatsapp", localStorage.getString("app_share_whatsapp", ""));
        assertEquals("http://twitter.example/muzikkanali", localStorage.getString("social.twitter", ""));
        // The dark vibrant background is set on a static field, while the text colours and the
        // vibrant background are saved as ints in prefs.
        assertEquals(Color.parseColor("#263238"), Theme.DARK_VIBRANT_BACKGROUND);
        assertEquals(Color.WHITE, localStorage.getInt("Theme.DARK_VIBRANT_TEXT", 0));
        assertEquals(Color.parseColor("#C62828"), localStorage.getInt("Theme.VIBRANT_BACKGROUND", 0));
    }

    @Test
    public void unknownVideoFailsToRead() throws Exception {
        // A video carrying only an id that the server has no data for.
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", "v999");
        dataFetcher.fetchVideoDetails(video);
        // The read failure reports the video id it was given.
        assertEquals("v999", answer("readFailed")[1]);
    }

    @Test
    public void malformedVideoFailsToParse() throws Exception {
        // Gives the first video of the first playlist a plain string as its params, so that
        // video's data can be read but not parsed.
        Map<String, Object> playlist = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) server.data("api/videos.json")).get("playlists")).get(0);
        ((Map<String, Object>) ((List<Object>) playlist.get("videos")).get(0)).put("params", "broken");
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", "v101");
        dataFetcher.fetchVideoDetails(video);
        assertEquals("v101", answer("parseFailed")[1]);
    }

    /**
     * Checks only the next callback in order, so any other callback that arrives first fails the
     * test.
     */
    Object[] answer(String name) throws InterruptedException {
        // poll returns null after 10 seconds without a callback, and the assertion then names the
        // callback that was awaited.
        Object[] call = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer for " + name, call);
        assertEquals(name, call[0]);
        return call;
    }

    /**
     * Each listener method only records its arguments; the two-playlist callbacks keep just the
     * first one.
     */
    public void onVideoDataFetched(Item.Video video, long loadTime) { answers.add(new Object[]{"video", video, loadTime}); }
    public void onVideoDataReadFailed(String videoId) { answers.add(new Object[]{"readFailed", videoId}); }
    public void onVideoDataParseFailed(String videoId) { answers.add(new Object[]{"parseFailed", videoId}); }
    public void onVideoSearched(Item.Playlist playlist) { answers.add(new Object[]{"searched", playlist}); }
    public void onUserPlaylistFetched(Item.Playlist playlist, Item.Playlist second) { answers.add(new Object[]{"userList", playlist}); }
    public void onWidgetPlaylistFetched(Item.Playlist playlist, Item.Playlist second) { answers.add(new Object[]{"widget", playlist}); }
    public void onLiveEventsFetched(LiveDetails liveDetails) { answers.add(new Object[]{"live", liveDetails}); }
    public void onWeeklyMostWatchedFetched(Item.Playlist playlist) { answers.add(new Object[]{"weekly", playlist}); }
    public void onSimilarVideosFetched(Item.Playlist playlist) { answers.add(new Object[]{"similars", playlist}); }
    public void onUserSavedUser(LeaderboardUser user) { answers.add(new Object[]{"saved", user}); }
    public void onTimelineFetched(ArrayList<LeaderboardUser> list, LeaderboardUser you) { answers.add(new Object[]{"timeline", list, you}); }
    public void onChannelDetailsParsed(ChannelDetails cd, int socialFeedPos, int leaderboardPos, int surveyPos, ArrayList<LeaderboardPointTableItem> pointTable, ArrayList<SurveyItem> surveyList) {
        answers.add(new Object[]{"channel", cd, socialFeedPos, leaderboardPos, surveyPos, pointTable, surveyList});
    }
    public void onSocialFeedFetched(ArrayList<SocialFeedItem> list) { answers.add(new Object[]{"feed", list}); }
    public void onSurveyVoted() { answers.add(new Object[]{"voted"}); }
    public void onSurveyRefresh(ChannelDetails cd, ArrayList<SurveyItem> surveyList) { answers.add(new Object[]{"survey", cd, surveyList}); }
    public void onPlayerEventsFetched(PlayerEvents events) { answers.add(new Object[]{"events", events}); }
}
