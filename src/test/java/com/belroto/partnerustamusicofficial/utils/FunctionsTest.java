/*
 * Checks Functions against a local server set up by useAsProxy. The player event and analytics
 * URLs it builds, once sent, reach the stats host with the right query values. Its number
 * formatting, text colour choice and class lookup are checked without the server. statsHits waits
 * for the stats host's recorded hits and parses each one's query into a map, so the asserts can
 * read single parameters.
 */
package com.belroto.partnerustamusicofficial.utils;

import android.graphics.Color;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    Server server;
    Functions functions;

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        server.useAsProxy();
        functions = new Functions(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the stats hits sent so far and answers each one's query. */
    List<Map<String, String>> statsHits(int count) throws Exception {
        // Ten-second limit: the loop ends when enough hits arrive or time runs out, and the count
        // assertion then fails on too few or too many hits.
        long end = System.currentTimeMillis() + 10000;
        while (server.hits("http://logger.stats.example/").size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<Map<String, String>> queries = new ArrayList<>();
        for (String hit : server.hits("http://logger.stats.example/")) {
            // Parses the text after the first question mark; a hit without one has indexOf -1, so
            // the whole hit is parsed.
            queries.add(Server.query(hit.substring(hit.indexOf('?') + 1)));
        }
        assertEquals(count, queries.size());
        return queries;
    }

    @Test
    public void playerEventsAndAnalyticsReachTheStatsHostWithTheVideosValues() throws Exception {
        // The stored leaderboard user becomes the user value of the player event.
        new PrefsManager(RuntimeEnvironment.getApplication()).save("leaderboard_userid", "u7");
        PlayerEvents events = new PlayerEvents();
        events.url = "http://logger.stats.example/player";
        events.params.put("app", "android");
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", "55");
        video.paramsObject.put("type", "preroll");
        video.paramsObject.put("adTimeout", "3000");
        // Sets starttime 1200 on the video, which then shows up in its start event.
        functions.playerEventsSet("starttime", video, 1200);

        // Each send is awaited before the next, so the i-th hit is the i-th request.
        functions.sendRequest(functions.getPlayerEventURL("1001", "start", video, events));
        Map<String, String> start = statsHits(1).get(0);
        functions.sendRequest(functions.getPlayerEventURL("1001", "launch", null, events));
        Map<String, String> launch = statsHits(2).get(1);
        functions.sendEventAnalytics("player", "player_success/video_55");
        Map<String, String> event = statsHits(3).get(2);
        functions.sendTimingAnalytics(3000, "splash");
        Map<String, String> timing = statsHits(4).get(3);

        assertEquals("android", start.get("app"));
        assertEquals("1001", start.get("channel"));
        assertEquals("start", start.get("event"));
        assertEquals("55", start.get("video"));
        assertEquals("preroll", start.get("type"));
        assertEquals("1200", start.get("starttime"));
        assertEquals("u7", start.get("user"));
        // The video's type param is passed on, but its adTimeout is not.
        assertNull(start.get("adTimeout"));
        assertEquals("launch", launch.get("event"));
        // An event built without a video has no video value.
        assertNull(launch.get("video"));
        assertEquals("event", event.get("m"));
        // The r value joins PLAYER_BASE, the channel, then category and action with colons; the
        // timing's r ends with its name and 3000.
        assertEquals(Functions.PLAYER_BASE + "1001:player:player_success/video_55", event.get("r"));
        assertEquals("timing", timing.get("m"));
        assertEquals(Functions.PLAYER_BASE + "1001:splash:3000", timing.get("r"));
    }

    @Test
    public void formatNumberGroupsThousandsAndLeavesOtherTextAsItIs() {
        // Digits are grouped in threes from the right with dots, 1234567 giving 1.234.567; text
        // that is not a number is returned as it is.
        assertEquals("1.234.567", Functions.formatNumber("1234567"));
        assertEquals("-", Functions.formatNumber("-"));
    }

    @Test
    public void determineTextColorReadsOnTheColour() {
        // Dark grey gets white text; bright yellow gets black text.
        assertEquals(Color.WHITE, functions.determineTextColor(Color.parseColor("#212121")));
        assertEquals(Color.BLACK, functions.determineTextColor(Color.parseColor("#FFEB3B")));
    }

    @Test
    public void containsInstanceFindsOnlyTheGivenClass() {
        ArrayList<Object> objects = new ArrayList<>();
        objects.add("banner");
        objects.add(new Item.Video());
        // True for Video even alongside a String, false for Playlist, which is not in the list.
        assertTrue(functions.containsInstance(objects, Item.Video.class));
        assertFalse(functions.containsInstance(objects, Item.Playlist.class));
    }
}
