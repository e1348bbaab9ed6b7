/*
 * Tests the live screen against a stubserver Server whose JSON answers are edited in place, so the
 * app sees each change on its next request. setUp sets the live poll interval to 1 and the live
 * ttl to "1", and clears the static MainActivity.liveDetails, which would otherwise keep a value
 * from an earlier test in the same JVM. launch waits for the static live item to show, openLive
 * taps it and builds LiveActivity from the started intent, and back destroys that screen and
 * restarts the main one. tearDown destroys whatever is still open and stops the server.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.partnerustamusicofficial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Server;

import static com.belroto.partnerustamusicofficial.activities.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live job: MainActivity polls the live state every settings.liveInterval seconds (1 here), and
 * its live item opens LiveActivity with the stream and the chat server's room.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    /**
     * The chat poll's address without a message id; later polls append the id of the last message
     * seen, as the "m6" check at the end shows.
     */
    static final String CHAT = "http://chat.example/rooms/1001/messages?after=";

    Server server;
    ActivityController<MainActivity> controller;
    ActivityController<LiveActivity> live;
    Map<String, Object> liveData, chat;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = Server.start(0);
        server.useAsProxy();
        // The maps returned by server.data are edited directly; the tests rely on later puts into
        // liveData and chat reaching the app's next request.
        Map<String, Object> api = (Map<String, Object>) server.data("api/channel.json");
        ((Map<String, Object>) ((Map<String, Object>) api.get("channel")).get("settings")).put("liveInterval", 1L);
        liveData = (Map<String, Object>) api.get("live");
        liveData.put("ttl", "1");
        chat = (Map<String, Object>) liveData.get("chat");
        MainActivity.liveDetails = null;
    }

    @After
    public void tearDown() {
        // live is null when back already destroyed the screen or openLive was never called.
        if (live != null)
            live.pause().stop().destroy();
        controller.pause().stop().destroy();
        server.stop();
    }

    void launch() throws Exception {
        controller = MainActivityTest.start(null, 60000);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.liveItem.isVisible();
            }
        });
    }

    /** Taps the live item; the live screen comes over the main screen. */
    LiveActivity openLive() {
        MainActivity activity = controller.get();
        activity.onOptionsItemSelected(MainActivity.liveItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused and stopped as when a new screen covers it; back reverses this
        // with restart and resume.
        controller.pause().stop();
        live = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        return live.get();
    }

    /** Leaves the live screen for the main screen. */
    void back() {
        live.pause().stop().destroy();
        live = null;
        controller.restart().resume();
    }

    static String text(LiveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row; each entry joins title,
            // message and the row layout's alpha, so a fully opaque row ends with "1.0".
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtViewTitle)).getText() + " " + ((TextView) row.findViewById(R.id.txtListViewMessage)).getText()
                    + " " + row.findViewById(R.id.listViewItemLayout).getAlpha());
        }
        return rows;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void liveItemOpensTheStreamWithTheRoomsLastMessagesUnderItAndFadingOverItInLandscape() throws Exception {
        // Four comments and three avatars: the portrait list then holds four rows, and it still
        // holds four after a fifth message arrives.
        chat.put("numComments", "4");
        chat.put("numAvatars", "3");
        launch();
        // Waits for one more poll than already made, so an answer carrying the edited chat values
        // has arrived before the live screen opens.
        final int polls = server.hits("http://api.example/v1/channels/1001/live").size();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.hits("http://api.example/v1/channels/1001/live").size() > polls;
            }
        });

        final LiveActivity activity = openLive();
        assertEquals("muzikkanali", text(activity, R.id.txtChannelName));
        assertEquals("1.250 izleyici", text(activity, R.id.txtViewers));
        assertEquals("http://static.example/api/live.m3u8", activity.videoPlayer.getContentUri().toString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.videoPlayer.isPlaying() && activity.listChat.getCount() > 0
                        && ((ImageView) activity.findViewById(R.id.imgAvatar)).getDrawable() != null;
            }
        });
        assertEquals(Arrays.asList("zeynep: Gece Yolu'nu da çalın lütfen. 1.0", "can: İstanbul'dan selamlar. 1.0", "elif: Harika bir performans. 1.0",
                "burak: Konser ne zaman? 1.0"), rows(activity.listChat));

        // The player's fullscreen button requests landscape; Robolectric does not rotate, so the
        // landscape qualifier and configurationChange apply it.
        activity.videoPlayer.findViewById(com.belroto.core.R.id.imgbtnExitFullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        live.configurationChange();
        assertEquals(View.GONE, activity.listChat.getVisibility());
        // A new message m7 is appended to room 1001, to be picked up by the next poll after m6.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", "m7");
        message.put("username", "deniz");
        message.put("message", "Tam ekran süper.");
        message.put("avatar", "http://static.example/api/user.png");
        ((List<Object>) ((Map<String, Object>) server.data("chat/rooms.json")).get("1001")).add(message);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.listChatLandscape.getVisibility() == View.VISIBLE;
            }
        });
        // The landscape overlay shows the three newest messages, older ones more faded: alphas
        // 0.6, 0.8 and 1.0.
        assertEquals(Arrays.asList("elif: Harika bir performans. 0.6", "burak: Konser ne zaman? 0.8", "deniz: Tam ekran süper. 1.0"), rows(activity.listChatLandscape));
        assertEquals(4, activity.listChat.getCount());
        // Three seconds of looper time hide the landscape overlay again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, activity.listChatLandscape.getVisibility());
        // The first chat request carries no id and the second asks for messages after m6.
        assertEquals(Arrays.asList(CHAT, CHAT + "m6"), server.hits(CHAT).subList(0, 2));
    }

    @Test
    public void twitterChatShowsItsHashtagDisabledChatItsMessageAndAnEndedStreamHidesTheItem() throws Exception {
        chat.put("platform", "twitter");
        launch();
        LiveActivity activity = openLive();
        assertEquals("#muzikkanali", activity.txtChatInfo.getText().toString());

        back();
        chat.put("platform", "belroto");
        chat.put("status", "disabled");
        // Waits until a poll has stored the disabled status in the static liveDetails, so the
        // reopened screen reads it.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.liveDetails.getChatValues().get("status").equals("disabled");
            }
        });
        // With chat disabled no chat request is sent during a full second on the live screen.
        int asked = server.hits(CHAT).size();
        activity = openLive();
        assertEquals("Sohbet şu an kapalı.", activity.txtChatInfo.getText().toString());
        Thread.sleep(1000);
        assertEquals(asked, server.hits(CHAT).size());

        back();
        // An inactive stream hides the live item on a later poll and clears liveDetails.
        liveData.put("status", "inactive");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !MainActivity.liveItem.isVisible();
            }
        });
        assertNull(MainActivity.liveDetails);
    }
}
