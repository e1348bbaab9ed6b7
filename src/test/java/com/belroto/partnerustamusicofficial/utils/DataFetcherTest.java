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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Each fetch through the channel API's replacement, answered off the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest implements DataFetcher.Listener {

    Server server;
    DataFetcher dataFetcher;
    PrefsManager localStorage;
    final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        server.useAsProxy();
        dataFetcher = new DataFetcher(RuntimeEnvironment.getApplication());
        dataFetcher.setListener(this);
        localStorage = new PrefsManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventDetailsGiveThePlayerEventAddressAndValues() throws Exception {
        dataFetcher.fetchEventDetails();
        PlayerEvents events = (PlayerEvents) answer("events")[1];
        assertEquals("http://logger.stats.example/player", events.url);
        assertEquals("android", events.params.get("app"));
    }

    @Test
    public void weeklyMostWatchedAreTheWeeksTopFive() throws Exception {
        dataFetcher.fetchWeeklyMostWatched();
        assertEquals("[v105, v203, v102, v206, v101]", ids((Item.Playlist) answer("weekly")[1]));
    }

    @Test
    public void liveDetailsCarryStreamAndChat() throws Exception {
        dataFetcher.fetchLiveDetails(false);
        LiveDetails live = (LiveDetails) answer("live")[1];
        assertEquals("false", live.getError());
        assertEquals("active", live.getStatus());
        assertEquals("http://static.example/api/live.m3u8", live.getStreamValues().get("hls"));
        assertEquals("1001", live.getChatValues().get("room"));
    }

    @Test
    public void channelDetailsAreFlattenedAndStoreShareAndTheme() throws Exception {
        dataFetcher.fetchChannelDetails();
        Object[] call = answer("channel");
        Map<String, String> cd = ((ChannelDetails) call[1]).channelDetailsObject;
        assertEquals("3", cd.get("settings.rating.session"));
        assertEquals("true", cd.get("settings.socialFeedTabs.instagram"));
        assertEquals("Liderlik", cd.get("tabs.2.title"));
        assertEquals(1, call[2]);
        assertEquals(2, call[3]);
        assertEquals(3, call[4]);
        assertEquals("launch", ((List<LeaderboardPointTableItem>) call[5]).get(0).getId());
        assertEquals(40, ((List<SurveyItem>) call[6]).get(0).getPercentage());

        assertEquals("app.example/muzikkanali/whatsapp", localStorage.getString("app_share_whatsapp", ""));
        assertEquals("http://twitter.example/muzikkanali", localStorage.getString("social.twitter", ""));
        assertEquals(Color.parseColor("#263238"), Theme.DARK_VIBRANT_BACKGROUND);
        assertEquals(Color.WHITE, localStorage.getInt("Theme.DARK_VIBRANT_TEXT", 0));
        assertEquals(Color.parseColor("#C62828"), localStorage.getInt("Theme.VIBRANT_BACKGROUND", 0));
    }

    @Test
    public void surveyRefreshCountsVotesAndMarksTheUsersOption() throws Exception {
        localStorage.save("survey_voted_7", "o2");
        dataFetcher.refreshSurvey();
        Object[] call = answer("survey");
        assertEquals("muzikkanali", ((ChannelDetails) call[1]).channelDetailsObject.get("urlname"));
        List<SurveyItem> options = (List<SurveyItem>) call[2];
        assertEquals(30, options.get(1).getPercentage());
        assertTrue(options.get(1).isStatus());
        assertFalse(options.get(0).isStatus());
    }

    @Test
    public void videoDetailsFillTheGivenVideo() throws Exception {
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", "v203");
        dataFetcher.fetchVideoDetails(video);
        Object[] call = answer("video");
        assertSame(video, call[1]);
        assertEquals("http://static.example/api/v203.mp4", video.videoObjectsString.get("url"));
        assertEquals("null", video.videoObjectsString.get("urlHD"));
        assertEquals("5", video.paramsObject.get("adTimeout"));
        assertTrue((Long) call[2] >= 0);
    }

    @Test
    public void unknownVideoFailsToRead() throws Exception {
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", "v999");
        dataFetcher.fetchVideoDetails(video);
        assertEquals("v999", answer("readFailed")[1]);
    }

    @Test
    public void malformedVideoFailsToParse() throws Exception {
        Map<String, Object> playlist = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) server.data("api/videos.json")).get("playlists")).get(0);
        ((Map<String, Object>) ((List<Object>) playlist.get("videos")).get(0)).put("params", "broken");
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", "v101");
        dataFetcher.fetchVideoDetails(video);
        assertEquals("v101", answer("parseFailed")[1]);
    }

    @Test
    public void similarsFollowTheVideoInItsPlaylist() throws Exception {
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", "v105");
        dataFetcher.fetchVideoSimilars(video, true, false);
        Item.Playlist playlist = (Item.Playlist) answer("similars")[1];
        assertSame(video, playlist.objects.get(0));
        assertEquals("[v105, v106, v101, v102, v103, v104]", ids(playlist));
    }

    @Test
    public void searchMatchesTitlesAndMayFindNone() throws Exception {
        dataFetcher.fetchSearchedVideoDetails("YAĞMUR");
        assertEquals("[v101, v201]", ids((Item.Playlist) answer("searched")[1]));
        dataFetcher.fetchSearchedVideoDetails("opera");
        assertEquals("[]", ids((Item.Playlist) answer("searched")[1]));
    }

    @Test
    public void userListIsTheWholePlaylist() throws Exception {
        dataFetcher.fetchUserListData("p2");
        Item.Playlist playlist = (Item.Playlist) answer("userList")[1];
        assertTrue(playlist.isUserList);
        assertEquals("[v201, v202, v203, v204, v205, v206]", ids(playlist));
    }

    @Test
    public void timelineIsPagedByPeriodWithTheUsersRow() throws Exception {
        dataFetcher.fetchLeaderboardTimeline("month", 1, "u1");
        Object[] call = answer("timeline");
        List<LeaderboardUser> page = (List<LeaderboardUser>) call[1];
        assertEquals("Zeynep Kaya", page.get(0).getName());
        assertEquals(3, page.size());
        LeaderboardUser you = (LeaderboardUser) call[2];
        assertEquals("900", you.pointsObject.get("points.month"));
        assertEquals("2", you.positionObject.get("position.month"));
        assertEquals("3", you.positionObject.get("position.week"));

        dataFetcher.fetchLeaderboardTimeline("month", 2, "");
        call = answer("timeline");
        assertEquals("5", ((List<LeaderboardUser>) call[1]).get(1).positionObject.get("position.month"));
        assertNull(call[2]);
        dataFetcher.fetchLeaderboardTimeline("month", 3, "");
        assertTrue(((List<LeaderboardUser>) answer("timeline")[1]).isEmpty());
    }

    @Test
    public void signInMakesOrFindsTheUser() throws Exception {
        dataFetcher.saveUserAuth("fb-new");
        LeaderboardUser made = (LeaderboardUser) answer("saved")[1];
        assertEquals("u6", made.getUserId());
        assertNotNull(made.getAccessToken());
        dataFetcher.saveUserAuth("fb-new");
        assertEquals(made.getAccessToken(), ((LeaderboardUser) answer("saved")[1]).getAccessToken());
        dataFetcher.saveUserAuth("fb-ayse");
        assertEquals("u1", ((LeaderboardUser) answer("saved")[1]).getUserId());
    }

    Object[] answer(String name) throws InterruptedException {
        Object[] call = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer for " + name, call);
        assertEquals(name, call[0]);
        return call;
    }

    static String ids(Item.Playlist playlist) {
        List<String> ids = new ArrayList<>();
        for (Object video : playlist.objects) ids.add(((Item.Video) video).videoObjectsString.get("id"));
        return ids.toString();
    }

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
