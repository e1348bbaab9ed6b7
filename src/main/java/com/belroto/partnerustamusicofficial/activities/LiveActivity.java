/*
 * Starts the player only when streamStatus is "active"; otherwise it hides the player and shows
 * the offline notice. With chat on, onResume starts a Timer that calls fetchMessages at once and
 * then every ttl ms, and onPause cancels it. fetchMessages runs on OkHttp's threads, moves
 * lastMessageId forward and hands each batch to showMessages on the UI thread. showMessages trims
 * both lists and, in landscape, shows the overlay until fadeOutSpeed ms pass with no new batch.
 * Turning the device moves the chat between the list under the player and the overlay.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.adapters.LiveListViewLandscapeMessageAdapter;
import com.belroto.partnerustamusicofficial.adapters.LiveListViewMessageAdapter;
import com.belroto.partnerustamusicofficial.models.LiveChatItem;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * The channel's live stream (the extras of MainActivity.goToLive). With the chat on, the chat
 * server's room is asked for its new messages every ttl seconds (GET chatServer/rooms/ROOM/messages
 * ?after=LAST_ID, answered {"messages": [{"id", "username", "message", "avatar"}, ...]}): the last
 * numOfComments show under the stream, and in landscape the last numOfAvatars fade over it for
 * fadeOutSpeed ms. A chat that is off shows its message; a Twitter chat shows its hashtag.
 */
public class LiveActivity extends AppCompatActivity implements BelrotoVideoPlayer.Listener {

    BelrotoVideoPlayer videoPlayer;
    TextView txtChatInfo;
    ListView listChat, listChatLandscape;
    View layoutLiveHeader, layoutLivePlayer;
    /**
     * The two lists are kept apart because they are trimmed to different lengths.
     */
    ArrayList<LiveChatItem> messages = new ArrayList<>(), landscapeMessages = new ArrayList<>();
    LiveListViewMessageAdapter messageAdapter;
    LiveListViewLandscapeMessageAdapter landscapeMessageAdapter;
    Timer chatTimer;
    Handler fadeHandler = new Handler();
    /**
     * lastMessageId starts as "", so the first request ends in "?after=" with no id.
     */
    String chatUrl, lastMessageId = "";
    /**
     * ttl holds milliseconds once onCreate has converted the seconds from the extra.
     */
    int ttl, numOfComments, numOfAvatars, fadeOutSpeed;
    /**
     * Stays false for a stream that is not live or a disabled chat; it decides whether onResume
     * starts polling.
     */
    boolean chatOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        videoPlayer = (BelrotoVideoPlayer) findViewById(R.id.videoPlayer);
        txtChatInfo = (TextView) findViewById(R.id.txtChatInfo);
        listChat = (ListView) findViewById(R.id.listChat);
        listChatLandscape = (ListView) findViewById(R.id.listChatLandscape);
        layoutLiveHeader = findViewById(R.id.layoutLiveHeader);
        layoutLivePlayer = findViewById(R.id.layoutLivePlayer);
        ((TextView) findViewById(R.id.txtChannelName)).setText(getIntent().getStringExtra("channelName"));

        // Any other status, a missing extra included, returns here, so the player is not set up
        // and chatOn stays false.
        if (!"active".equals(getIntent().getStringExtra("streamStatus"))) {
            layoutLivePlayer.setVisibility(View.GONE);
            showChatInfo("Kanal şu anda canlı yayında değil.");
            return;
        }
        Picasso.with(this).load(getIntent().getStringExtra("channelAvatar")).transform(new CropCircleTransformation()).into((ImageView) findViewById(R.id.imgAvatar));
        ((TextView) findViewById(R.id.txtViewers)).setText(Functions.formatNumber(getIntent().getStringExtra("viewers")) + " izleyici");

        videoPlayer.initializePlayer();
        videoPlayer.initializeCustomPlayer();
        videoPlayer.setListener(this);
        videoPlayer.setLiveVideo(getIntent().getStringExtra("liveUrl"));

        // Both messages use txtChatInfo, so a disabled chat's message replaces the Twitter
        // hashtag. A Twitter chat that is not disabled still polls the chat server.
        if ("twitter".equals(getIntent().getStringExtra("chatPlatform")))
            showChatInfo(getIntent().getStringExtra("chatHashtag"));
        if ("disabled".equals(getIntent().getStringExtra("chatStatus"))) {
            showChatInfo(getIntent().getStringExtra("chatMessage"));
        } else {
            chatOn = true;
            chatUrl = getIntent().getStringExtra("chatServer") + "/rooms/" + getIntent().getStringExtra("chatRoom") + "/messages?after=";
            // Example: "30" gives 30000 ms. A missing or non-numeric extra throws
            // NumberFormatException here.
            ttl = Integer.parseInt(getIntent().getStringExtra("ttl")) * 1000;
            numOfComments = Integer.parseInt(getIntent().getStringExtra("numOfComments"));
            numOfAvatars = Integer.parseInt(getIntent().getStringExtra("numOfAvatars"));
            fadeOutSpeed = Integer.parseInt(getIntent().getStringExtra("fadeOutSpeed"));
            // Both adapters use the same row layout but draw from separate lists.
            messageAdapter = new LiveListViewMessageAdapter(this, R.layout.layout_item_live_message, messages);
            listChat.setAdapter(messageAdapter);
            landscapeMessageAdapter = new LiveListViewLandscapeMessageAdapter(this, R.layout.layout_item_live_message, landscapeMessages);
            listChatLandscape.setAdapter(landscapeMessageAdapter);
        }
    }

    void showChatInfo(String text) {
        txtChatInfo.setVisibility(View.VISIBLE);
        txtChatInfo.setText(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatOn) {
            // A new Timer is made on each resume because a cancelled Timer cannot be scheduled
            // again.
            chatTimer = new Timer();
            // A delay of 0 fetches at once. A ttl of 0 throws IllegalArgumentException, because
            // the period of scheduleAtFixedRate must be positive.
            chatTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    fetchMessages();
                }
            }, 0, ttl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // chatTimer is null when the chat is off.
        if (chatTimer != null)
            chatTimer.cancel();
        videoPlayer.pause();
    }

    /**
     * Asks the room for the messages after the last one shown.
     */
    void fetchMessages() {
        // Called on the Timer's thread, the request runs on OkHttp's own threads. A failure is
        // dropped, and the next tick asks again with the same lastMessageId.
        MainActivity.client.newCall(new Request.Builder().url(chatUrl + lastMessageId).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A body that is not JSON, or one with no "messages" array, ends in the catch
                    // below and is only printed.
                    JSONArray array = new JSONObject(response.body().string()).getJSONArray("messages");
                    final ArrayList<LiveChatItem> received = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        received.add(new LiveChatItem(array.getJSONObject(i)));
                        // lastMessageId ends as the id of the array's last element, so the
                        // server's order decides where the next poll starts. An empty array leaves
                        // it unchanged.
                        lastMessageId = array.getJSONObject(i).getString("id");
                    }
                    // The lists and adapters are only changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessages(received);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void showMessages(ArrayList<LiveChatItem> received) {
        // An empty batch changes nothing and does not show the landscape overlay again.
        if (received.isEmpty())
            return;
        messages.addAll(received);
        landscapeMessages.addAll(received);
        // The oldest messages go first. Example: with numOfComments at 20, 18 shown plus 5
        // received make 23, so 3 are removed and the newest 20 stay.
        while (messages.size() > numOfComments)
            messages.remove(0);
        while (landscapeMessages.size() > numOfAvatars)
            landscapeMessages.remove(0);
        messageAdapter.notifyDataSetChanged();
        // Scrolls to the newest message.
        listChat.setSelection(messages.size() - 1);
        landscapeMessageAdapter.notifyDataSetChanged();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            listChatLandscape.setVisibility(View.VISIBLE);
            // Dropping the pending hide makes each batch restart the countdown, so the overlay
            // stays until fadeOutSpeed ms after the last batch.
            fadeHandler.removeCallbacksAndMessages(null);
            fadeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listChatLandscape.setVisibility(View.GONE);
                }
            }, fadeOutSpeed);
        }
    }

    /**
     * In landscape the stream fills the screen and the chat goes over it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        layoutLiveHeader.setVisibility(landscape ? View.GONE : View.VISIBLE);
        listChat.setVisibility(landscape ? View.GONE : View.VISIBLE);
        // The overlay is hidden on every turn of the device and comes back with the next non-empty
        // batch shown in landscape.
        listChatLandscape.setVisibility(View.GONE);
        // In landscape the player fills the screen; in portrait it goes back to the height from
        // the dimension resource.
        layoutLivePlayer.getLayoutParams().height = landscape ? LinearLayout.LayoutParams.MATCH_PARENT : (int) getResources().getDimension(R.dimen.top_fragment_height);
        layoutLivePlayer.requestLayout();
    }

    @Override
    public void onExitEnterFullscreen() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Requesting an orientation fixes it, so after the first tap the screen no longer follows
        // the device's sensor.
        setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onMinimizeClicked() {
        // The minimize button closes the live screen.
        finish();
    }

    /**
     * The player callbacks from here on do nothing on this screen.
     */
    public void onPlayClicked() {}
    public void onPauseClicked() {}
    public void onNextVideoPressed() {}
    public void onClickHD() {}
    public void onFirstQuartile() {}
    public void onMidpoint() {}
    public void onThirdQuartile() {}
    public void onVideoCompleted() {}
    public void onVideoStarted(long total, int changed) {}
    public void onPlayerFailed() {}
    public void onMMSClicked() {}
    public void onFBClicked() {}
    public void onWhatsAppClicked() {}
    public void onTwitterClicked() {}
    public void onVideoError() {}
    public void onPrerollStarted(long total) {}
    public void onPrerollError() {}
    public void onPrerollCompleted() {}
    public void onPrerollClicked() {}
    public void onSkipAdPressed(int progress) {}
    public void onHashtagClicked() {}
}
