package com.belroto.partnerustamusicofficial.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import com.belroto.core.adlib.model.ContentBranding;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.draggablepanellib.DraggableView;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements
        DataFetcher.Listener,
        SearchView.OnQueryTextListener,
        View.OnClickListener,
        BelrotoVideoPlayer.Listener,
        Functions.Listener {

    BelrotoVideoPlayer videoPlayer;
    private OrientationEventListener orientationListener;


    TwitterCore twitterCore;
    /**
     * One static client is shared by every request this activity sends.
     */
    public static OkHttpClient client = new OkHttpClient();


    public static  ChannelDetails CD;
    public static LiveDetails liveDetails;
    public static Item.Video currentVideo;


    public static PrefsManager localStorage;
    public static Functions functions;

    boolean forcedFullScreen = false;
    boolean wasPlayingOnPause = false;
    boolean errorRequestSent = false;
    boolean isFullScreen = false;


    boolean videoStarted = false;
    boolean videoPlaying = false;


    boolean statusHighDefinition = false;
    boolean secondOrientation = false;
    boolean ratingShow = false;

    int ratingPopupVideo = 0;
    int CDratingPopupVideo;


    public static DraggableView draggable_view;


    long start, end, total;

    WebView webViewBelowPlayer;
    RelativeLayout layoutWebViewBelowPlayer;
    ContentBranding contentBranding;


    public static PlayerEvents events = new PlayerEvents();


    public void goToLive()
    {
        // Does nothing until both live and channel data are loaded.
        if (liveDetails != null && CD != null)
        {
            Intent liveIntent = new Intent(this, LiveActivity.class);
            liveIntent.putExtra("channelName", CD.channelDetailsObject.get("urlname"));
            liveIntent.putExtra("streamStatus", liveDetails.getStatus());
            // Only an active stream passes stream and chat values. Otherwise LiveActivity gets
            // just the channel name and status.
            if (liveDetails.getStatus().equals("active"))
            {
                liveIntent.putExtra("channelAvatar", CD.channelDetailsObject.get("avatar"));
                liveIntent.putExtra("liveUrl", liveDetails.getStreamValues().get("hls"));
                liveIntent.putExtra("numOfAvatars", liveDetails.getChatValues().get("numAvatars"));
                liveIntent.putExtra("numOfComments", liveDetails.getChatValues().get("numComments"));
                liveIntent.putExtra("fadeOutSpeed", liveDetails.getChatValues().get("fadeOutSpeed"));
                liveIntent.putExtra("viewers", liveDetails.getViewers());
                liveIntent.putExtra("chatStatus", liveDetails.getChatValues().get("status"));
                liveIntent.putExtra("chatPlatform", liveDetails.getChatValues().get("platform"));
                // platform and status must be non-null, since equals is called on them.
                if (liveDetails.getChatValues().get("platform").equals("twitter")) {
                    liveIntent.putExtra("chatHashtag", liveDetails.getChatValues().get("hashtag"));
                }
                // Disabled chat passes its message; enabled chat passes room and server instead.
                if (liveDetails.getChatValues().get("status").equals("disabled")) {
                    liveIntent.putExtra("chatMessage", liveDetails.getChatValues().get("message"));
                } else {
                    liveIntent.putExtra("chatRoom", liveDetails.getChatValues().get("room"));
                    liveIntent.putExtra("chatServer", liveDetails.getChatValues().get("server"));
                }
                liveIntent.putExtra("ttl", liveDetails.getTtl());
            }
            // Leaderboard events are sent only when a non-empty user id is stored. The same rule
            // applies in onVideoStarted.
            if (!localStorage.getString("leaderboard_userid", "").equals("")) {
                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbLive", currentVideo, events));
            }
            startActivity(liveIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            enableFullscreen();
            functions.sendEventAnalytics("orientation","fullscreen_by_orientation_change");
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            disableFullscreen();
            functions.sendEventAnalytics("orientation","normal_screen_by_orientation_change");
        }
    }

    @Override
    public void onVideoStarted(long duration, int startTime) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoPlayer.showBelrotoBranding(isFullScreen);
        videoPlayer.setVideoControls();

        // videoStarted is set only when an ad ends, is skipped or is clicked away. The start,
        // comscore and leaderboard requests are therefore sent once per content start, and
        // clearing the flag keeps later calls from resending them.
        if (videoStarted) {
            functions.playerEventsSet("starttime", currentVideo, duration);

            try {
                functions.sendRequest(functions.comscoreURL(currentVideo.videoObjectsString.get("title")));
            } catch (IOException e) {
                e.printStackTrace();
            }

            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "start", currentVideo, events));

            functions.sendEventAnalytics("player", "player_success/video_"+currentVideo.videoObjectsString.get("id"));

            if (!localStorage.getString("leaderboard_userid", "").equals("")) {
                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbWatch", currentVideo, events));
                showLeaderboardPopup("watch");
            }

            videoPlayer.setPrerollEnded();
            videoStarted = false;
            videoPlaying = true;

            // Each started video raises the counter and stores it. Once it reaches
            // CDratingPopupVideo (e.g. 3 gives the third video), the dialog is shown and
            // ratingShow is cleared, so it shows only once.
            if (ratingShow) {
                ratingPopupVideo++;
                if (CDratingPopupVideo > ratingPopupVideo) {
                    localStorage.save("settings.rating.video", ratingPopupVideo + "");
                } else {
                    localStorage.save("settings.rating.video", ratingPopupVideo + "");
                    // The stored value must parse as an int; the "" default would throw
                    // NumberFormatException.
                    int tmpSession = Integer.parseInt(localStorage.getString("settings.rating.session.tmp", ""));
                    // A session setting of "1" stores "-1"; any other value increments the stored
                    // session count.
                    if (!CD.channelDetailsObject.get("settings.rating.session").equals("1")) {

                        tmpSession++;
                        localStorage.save("settings.rating.session.tmp", tmpSession + "");
                    } else {
                        localStorage.save("settings.rating.session.tmp", "-1");
                    }

                    showRatingDialogBox();
                    ratingShow = false;
                }
            }
        }
        videoPlayer.hideControls();
    }

    @Override
    public void onVideoCompleted() {
        if (videoPlaying) {
            // Hide video controls on complete
            videoPlayer.hideControls();

            videoPlaying = false;
            // Reported in whole seconds, e.g. a position of 93500 ms gives "93".
            currentVideo.paramsObject.put("streamtime", ""+ (videoPlayer.getCurrentPosition() / 1000));


            // Send complete request
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "complete", currentVideo, events));


            // When videoCompleted is set, postP is played through the preroll view. The skip,
            // complete and click handlers then call onNextandCompleteEvent instead of restarting
            // the content.
            if (videoCompleted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adFound = true;
                        // Paired with end in onSkipAdPressed, so total is the number of
                        // milliseconds of ad watched before the skip.
                        start = Calendar.getInstance().getTimeInMillis();
                        currentVideo.paramsObject.put("type", "preroll");
                        functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adStart", currentVideo, events));

                        currentAd = null;
                        // From here, impression, quartile, complete and click events go to postP.
                        currentAd = postP;

                        currentAd.sendImpression();
                        videoPlayer.pause();
                        videoPlayer.showPreroll(postP.mediaFile);
                        videoPlayer.seekTo(0);
                        // prerollShown lets onPrerollCompleted act once; prerollStarted lets
                        // onPrerollStarted start the countdowns once.
                        prerollShown = true;
                        prerollStarted = true;
                    }
                });
            } else {
                onNextandCompleteEvent();
            }
        }

        // Undoes the keep-screen-on flag added in onVideoStarted.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPlayer.hideControls();
    }

    @Override
    public void onVideoError() {
        // Send failure request
        if (currentVideo != null && currentVideo.videoObjectsString.get("method") != null) {
            // Dash playback failures and all other failures are reported under different event
            // codes.
            if (!errorRequestSent) {
                if (currentVideo.videoObjectsString.get("method").equals("dash")) {
                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "V_110", currentVideo, events));
                }
                else
                {
                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "V_102", currentVideo, events));
                }
                errorRequestSent = false;
            }
        }
    }

    @Override
    public void onNextVideoPressed() {
        if (isFullScreen) {
            functions.sendEventAnalytics("player","next_button_fullscreen");
        } else {
            functions.sendEventAnalytics("player","next_button_normal");
        }
        onNextandCompleteEvent();
    }

    @Override
    public void onExitEnterFullscreen() {
        if (isFullScreen) {
            forcedFullScreen = false;
            secondOrientation = false;
            disableFullscreen();
            functions.sendEventAnalytics("player","fullscreen_off_click");
            videoPlayer.hideControls();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Forces portrait first, then returns control to the sensor after 1500 ms. Without the
            // delay, a device still held sideways would turn the screen straight back to
            // landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 1500);

        } else {
            functions.sendEventAnalytics("player","fullscreen_on_click");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Turns on orientationListener so the rotation after a forced landscape can be
            // followed.
            orientationListener.enable();
        }
    }

    @Override
    public void onPlayerFailed() {

    }

    @Override
    public void onClickHD() {

        videoPlayer.hideControls();

        if (!statusHighDefinition) {
            statusHighDefinition = true;
            videoPlayer.setHighDefinitionPlayback(true);
            if (isFullScreen) {
                functions.sendEventAnalytics("player", "hd_on_fullscreen");
            } else {
                functions.sendEventAnalytics("player", "hd_on_normal");
            }
        } else {
            statusHighDefinition = false;
            videoPlayer.setHighDefinitionPlayback(false);
            if (isFullScreen) {
                functions.sendEventAnalytics("player", "hd_off_fullscreen");
            } else {
                functions.sendEventAnalytics("player", "hd_off_normal");
            }
        }
    }

    @Override
    public void onMinimizeClicked() {
        functions.sendEventAnalytics("panel","minimized_by_player_button");
        videoPlayer.hideControls();
        videoPlayer.setVisibility(View.INVISIBLE);
        draggable_view.minimize();
    }

    boolean prerollShown = false;
    boolean videoCompleted = false;
    boolean adFound = false;
    boolean prerollStarted = false;

    @Override
    public void onSkipAdPressed(final int adLength) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPlayer.hideControls();

                if (prerollTimerCD != null) {
                    prerollTimerCD.cancel();
                }

                // prerollShown is cleared so a later onPrerollCompleted does not restart the
                // content a second time. onFirstQuartile then reports content quartiles.
                prerollShown = false;

                currentVideo.paramsObject.put("type", "preroll");
                end = Calendar.getInstance().getTimeInMillis();
                total = end - start;
                currentVideo.paramsObject.put("skiptime", "" + (adLength / 1000));

                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adSkipClick", currentVideo, events));

                if (videoCompleted) {
                    onNextandCompleteEvent();
                    adFound = false;
                } else {
                    // The ad is skipped before the content ends: restart the content from 0 and
                    // let onVideoStarted send the start events.
                    videoStarted = true;
                    // Stops the ad's quartile timer before the content replaces the ad.
                    videoPlayer.cancelTimerQuartile();
                    videoPlayer.pause();
                    videoPlayer.setVideo(currentVideo, false);
                    videoPlayer.seekTo(0);
                    videoPlayer.play();
                }

                videoPlayer.hideControls();

                if (contentBranding != null && webViewBelowPlayer != null) {
                    // close holding the text "null" means the banner has no close control, so it
                    // is hidden once the ad is over.
                    if (contentBranding.close.equals("null")) {
                        layoutWebViewBelowPlayer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    // Preroll specific text
    int skipAdCount = 5;
    long skipAdFullTime = 5000L;

    Timer prerollTimerCD;
    Timer prerollTimerAdCD;

    Preroll currentAd;
    Preroll postP;

    @Override
    //Conditions to start ads are met, start tracking
    public void onPrerollStarted(final long fulltime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // prerollStarted is cleared at the end, so repeated calls for the same ad start no
                // further timers.
                if (prerollStarted) {
                    // A minimized panel keeps the ad overlay hidden while the ad still plays.
                    if (draggable_view.isMinimized()) {
                        videoPlayer.hidePrerollLayout();
                    } else {
                        videoPlayer.showPrerollLayout();
                    }

                    // Start ad countdown
                    prerollTimerAdCD = new Timer();
                    // Refreshes the remaining ad time on the UI thread every 250 ms, starting at
                    // once.
                    prerollTimerAdCD.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoPlayer.setAdTextCountdown(currentAd.miliDuration);
                                }
                            });
                        }
                    }, 0, 250);


                    if (currentAd != null) {
                        // An empty hashtag means none. A null hashtag would throw here.
                        if (!currentAd.hashtag.equals("")) {
                            videoPlayer.showHashtag(currentAd.hashtag_text);
                        }
                        if (currentAd.skiptime.equals("")) {
                            // The old timer is cancelled before a new one replaces it. Otherwise
                            // two tasks would both decrement the shared skipAdCount and
                            // skipAdFullTime.
                            if (prerollTimerCD != null) {
                                prerollTimerCD.cancel();
                            }
                            // Start pre skip countdown
                            prerollTimerCD = new Timer();
                            prerollTimerCD.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Ticks once a second from time 0 with the default
                                            // 5000 ms: the ticks at 0 to 4 s show 4, 3, 2, 1, 0,
                                            // and the tick at 5 s shows the skip label and cancels
                                            // the timer. The countdown stops only when the value
                                            // is exactly 0, so it must start at a whole number of
                                            // seconds times 1000.
                                            if (skipAdFullTime != 0) {
                                                skipAdFullTime = skipAdFullTime - 1000;
                                                skipAdCount--;

                                                videoPlayer.setPrerollText(skipAdCount + " saniye sonra\nreklamı geçebilirsiniz");
                                            } else {
                                                // Resets to the 5 s defaults, not to the ad's own
                                                // skiptime, so the next ad with an empty skiptime
                                                // counts from 5 again.
                                                skipAdFullTime = 5000L;
                                                skipAdCount = 5;

                                                videoPlayer.setPrerollText("Reklamı Geç");
                                                if (prerollTimerCD != null)
                                                {
                                                    prerollTimerCD.cancel();
                                                }
                                            }
                                        }
                                    });
                                }
                            }, 0, 1000);
                        } else {
                            // skiptime must be a whole number of seconds, or parseInt throws
                            // NumberFormatException. For example, "8" gives a count of 8 and 8000
                            // ms.
                            int addTime = Integer.parseInt(currentAd.skiptime);

                            skipAdCount = addTime;
                            // The multiplication is done in int and then widened to long.
                            skipAdFullTime = addTime * 1000;

                            if (prerollTimerCD != null) {
                                prerollTimerCD.cancel();
                            }
                            // Start pre skip countdown
                            prerollTimerCD = new Timer();
                            prerollTimerCD.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (skipAdFullTime != 0) {
                                                skipAdFullTime = skipAdFullTime - 1000;
                                                skipAdCount--;
                                                videoPlayer.setPrerollText(skipAdCount + " saniye sonra\nreklamı geçebilirsiniz");
                                            } else {
                                                skipAdFullTime = 5000L;
                                                skipAdCount = 5;
                                                videoPlayer.setPrerollText("Reklamı Geç");
                                                if (prerollTimerCD != null)
                                                {
                                                    prerollTimerCD.cancel();
                                                }
                                            }
                                        }
                                    });
                                }
                            }, 0, 1000);
                        }
                        // A ClassCastException only drops the value bar; the ad keeps playing.
                        try {
                            videoPlayer.showValueBarPreroll(currentAd.miliDuration);
                        } catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                    }

                    prerollStarted = false;
                }
            }
        });
    }


    @Override
    public void onPrerollError() {

    }

    @Override
    public void onPrerollCompleted() {
        if (prerollShown) {
            prerollShown = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentAd != null) {
                        currentAd.sendComplete();
                    }

                    if (prerollTimerCD != null) {
                        prerollTimerCD.cancel();
                    }

                    if (videoCompleted) {
                        onNextandCompleteEvent();
                        adFound = false;
                    } else {
                        videoStarted = true;
                        videoPlayer.pause();
                        videoPlayer.setVideo(currentVideo, false);
                        videoPlayer.seekTo(0);
                        videoPlayer.play();
                    }

                    if (contentBranding != null && webViewBelowPlayer != null) {
                        if (contentBranding.close.equals("null")) {
                            layoutWebViewBelowPlayer.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onPrerollClicked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prerollTimerCD != null) {
                    prerollTimerCD.cancel();
                }

                prerollShown = false;

                videoPlayer.cancelTimerQuartile();
                videoPlayer.pause();
                wasPlayingOnPause = true;

                if (videoCompleted) {
                    onNextandCompleteEvent();
                    adFound = false;
                } else {
                    videoStarted = true;
                    videoPlayer.setVideo(currentVideo, false);
                }

                if (currentAd != null) {
                    // Click trackings are sent only when the list has entries.
                    if (currentAd.clickTrackings != null && !(currentAd.clickTrackings.size() == 0)) {
                        currentAd.sendClickTrackings();
                    }

                    // Opens the ad target in AdBrowserActivity only when clickThrough is set.
                    if (currentAd.clickThrough != null) {
                        Intent intent = new Intent(MainActivity.this, AdBrowserActivity.class);
                        intent.putExtra("url", currentAd.clickThrough);
                        MainActivity.this.startActivity(intent);
                    }
                }

                if (contentBranding != null && webViewBelowPlayer != null) {
                    if (contentBranding.close.equals("null")) {
                        layoutWebViewBelowPlayer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    @Override
    public void onHashtagClicked() {
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (prerollShown) {
                            prerollShown = false;
                            videoStarted = true;
                            videoPlayer.hidePrerollLayout();
                            videoPlayer.cancelTimerQuartile();
                            videoPlayer.pause();
                            videoPlayer.setVideo(currentVideo, false);
                        }
                    }
                });
                // The hashtag tracking call is sent without waiting; its result and any failure
                // are ignored.
                String trackingUrl = currentAd.hashtag_click;
                Request request = new Request.Builder()
                                .url(trackingUrl)
                                .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {

                    }
                });
                // Fabric is initialised with twitterCore at click time, before the tweet composer
                // is built.
                Fabric.with(MainActivity.this, twitterCore, new TweetComposer());
                TweetComposer.Builder builder = new TweetComposer.Builder(MainActivity.this).text(currentAd.hashtag);
                builder.show();
            }
        });
    }


    @Override
    public void onFirstQuartile() {

        // Quartiles go to the ad while it is showing; otherwise they are reported as a content
        // player event.
        if (currentAd != null && prerollShown) {
            currentAd.sendFirstQuartile();
        }
        else
        {
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "firstQuartile", currentVideo, events));
        }

    }

}
