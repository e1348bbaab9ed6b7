package com.belroto.partnerustamusicofficial.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.Companion;
import com.belroto.core.adlib.model.ContentBranding;
import com.belroto.core.adlib.model.Postroll;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.draggablepanellib.DraggableView;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.FastBlur;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen that loads each fetched video into the draggable player. It requests ads (preroll,
 * postroll, branding, companion) before playback and keeps a back history of watched videos.
 */
public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener,
        View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {
    //UI components
    ImageSwitcher imgBackgroundView;
    TextView txtVideoTitleBig;
    public static DraggableView draggable_view;
    RelativeLayout draggable_top_view;

    RelativeLayout layoutAdCompanion;
    WebView webViewBelowPlayer;
    WebView webViewCompanion;
    BelrotoVideoPlayer videoPlayer;
    long start;

    /**
     * Public static so this state can be reached without a reference to the activity.
     */
    public static AdManager adManager;
    public static Item.Playlist currentPlaylist;
    public static int currentIndex;
    public static Item.Video currentVideo;
    public static PrefsManager localStorage;
    Companion mainCompanion;


    //Model Components
    Timer timerContentBranding;
    Target target;
    Preroll currentAd;
    Preroll postP;
    ContentBranding contentBranding;
    /**
     * Back history lists: video, id, playlist and position are appended together for each new
     * video.
     */
    ArrayList<Item.Video> backPressedVideoAL = new ArrayList<>();
    ArrayList<String> backIds = new ArrayList<>();
    ArrayList<Item.Playlist> backPressedPlaylistAL = new ArrayList<>();
    ArrayList<Integer> backPressedPositionAL = new ArrayList<>();
    ArrayList<Integer> backPressedStatusAL = new ArrayList<>();

    ImageButton imgButtonWebViewBelowPlayerClose;
    RelativeLayout layoutWebViewBelowPlayer;

    //State
    public static PlayerEvents events=new PlayerEvents();
    public static boolean seeAllActivity =false;
    public static boolean cameFromSocial=false;
    public static View overlayCompanion;
    boolean cameFromNotification=false;
    boolean cameFromBack=false;
    boolean errorRequestSent=false;
    boolean videoStarted=false;
    boolean videoPlaying=false;
    boolean draggableViewGone=true;
    boolean statusHighDefinition =false;

    //Variables
    int REQUEST_TWITTER=10;
    int currentPlayingTime;
    int videoWatchedCount=0;
    boolean prerollShown=false;
    boolean videoCompleted=false;
    boolean adFound=false;
    boolean prerollStarted=false;
    int countContentBranding=0;

    //Global Variables
    public static DataFetcher dataFetcher;
    public static Functions functions;
    CountDownTimer cdTimer;
    public static OkHttpClient client= new OkHttpClient();
    TwitterCore twitterCore;
    TwitterAuthClient twitterAuthClient;
    TwitterSession twitterSession;


    @Override
    public void onVideoDataFetched(final Item.Video video, final long loadTime) {

        currentVideo=video;
        errorRequestSent=false;
        seeAllActivity =false;
        // The callback may arrive off the UI thread, so all view work runs through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Keeps the screen on while a video is loaded.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // A video opened from a notification or a social link only triggers the
                // similar-videos fetch. It is not counted, not added to the back history and not
                // checked for ads. The flag is cleared so the next fetched video takes the normal
                // path.
                if(cameFromNotification){
                    dataFetcher.fetchVideoSimilars( currentVideo,true,true);
                    cameFromNotification=false;
                }else if(cameFromSocial){
                    dataFetcher.fetchVideoSimilars( currentVideo,true,true);
                    cameFromSocial=false;
                }else{
                    // Only the first and second video starts of this activity send their own
                    // analytics events.
                    videoWatchedCount++;

                    if(videoWatchedCount==1){
                        functions.sendEventAnalytics("video","first_video_start");
                    }
                    if(videoWatchedCount==2){
                        functions.sendEventAnalytics("video","second_video_start");
                    }
                    currentVideo = video;

                    // Videos reached by going back are not pushed again, and a video already in
                    // the history is not added twice. The four lists grow together, so one index
                    // refers to the same entry in each.
                    if (!cameFromBack) {
                        if(!backPressedVideoAL.contains(currentVideo)) {
                            backPressedPlaylistAL.add(currentPlaylist);
                            backPressedVideoAL.add(currentVideo);
                            backIds.add((String) currentVideo.videoObjectsString.get("id"));
                            backPressedPositionAL.add(currentIndex);
                        }
                    }
                    functions.sendEventAnalytics("player","player_start/video_"+currentVideo.videoObjectsString.get("id"));
                    // Held in a field because Picasso keeps only a weak reference to a Target. A
                    // local Target could be collected before the thumbnail arrives.
                    target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // The blurred copy fills the background, and the unblurred bitmap goes
                            // behind the draggable top view.
                            imgBackgroundView.setImageDrawable(new BitmapDrawable(getResources(), FastBlur.blurImage(bitmap, 10)));
                            draggable_top_view.setBackground(new BitmapDrawable(getResources(),bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errowDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };


                    Picasso.with(MainActivity.this).load((video.videoObjectsString.get("thumbnailS"))).into(target);

                    // The dark colour scheme is applied only when the panel is already maximised.
                    if (draggable_view.isMaximized()) {
                        functions.colorComponentsDark(MainActivity.this);
                    }
                    txtVideoTitleBig.setText(video.videoObjectsString.get("title"));
                    //Show the draggable
                    if (draggable_view.getVisibility() == View.GONE) {
                        draggable_view.setVisibility(View.VISIBLE);
                    }
                    // The panel is maximised only for the first video after it was gone. Later
                    // videos keep its current state.
                    if (draggableViewGone) {
                        draggable_view.maximize();
                        draggableViewGone = false;
                    }

                    functions.playerEventsSet("loadtime", video, loadTime);
                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "infoLoad", video, events));
                    // backPressedStatusAL gets an entry for every load that did not come from
                    // back, even when the video was already in the history.
                    if (!cameFromBack) {
                        backPressedStatusAL.add(1);
                    }
                    // Per-video playback state is reset before the ad request. cameFromBack is
                    // cleared here, after the history steps above have used it.
                    currentPlayingTime=0;
                    statusHighDefinition=false;
                    videoPlaying=false;
                    cameFromBack=false;

                    // The listener is set before checkVAST so the response of this request reaches
                    // this video's handlers.
                    adManager.setRequestListener(new AdManager.Listener() {

                        @Override
                        public void onResponse(final ArrayList<Object> objects) {
                            // An empty ad response starts the content after a 400 ms delay on the
                            // UI thread.
                            if (objects.size() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                startVideo(video);
                                            }
                                        }, 400);
                                    }
                                });
                            } else {
                                for (int i = 0; i < objects.size(); i++) {

                                    if (objects.get(i) instanceof Preroll) {
                                        final Preroll adPreroll = (Preroll) objects.get(i);
                                        // Extended prerolls are skipped here. Only a plain preroll
                                        // sets adFound and plays before the content.
                                        if(!adPreroll.isExtended) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adFound=true;
                                                    prerollShown = true;
                                                    prerollStarted = true;

                                                    start = Calendar.getInstance().getTimeInMillis();
                                                    // The video's params are marked as preroll before
                                                    // the adStart event is sent.
                                                    currentVideo.paramsObject.put("type", "preroll");
                                                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adStart", video, events));
                                                    currentAd = null;
                                                    currentAd = adPreroll;
                                                    currentAd.sendImpression();
                                                    videoPlayer.showPreroll(currentAd.mediaFile);
                                                    // Rewinds to the start of the ad media file.
                                                    videoPlayer.seekTo(0);

                                                    // Three seconds after the preroll starts, the
                                                    // content starts, but only if prerollStarted is
                                                    // still set then.
                                                    CountDownTimer cdTimerPreroll = new CountDownTimer(3000, 1000) {

                                                        public void onTick(long millisUntilFinished) {

                                                        }

                                                        public void onFinish() {
                                                            if (prerollStarted) {
                                                                startVideo(video);
                                                            }
                                                        }
                                                    };
                                                    cdTimerPreroll.start();
                                                }
                                            });
                                        }
                                    }

                                    if (objects.get(i) instanceof Postroll) {
                                        final int postrollIndex = i;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Marks that a postroll is waiting for the end of
                                                // the content.
                                                videoCompleted = true;
                                                Postroll postroll = (Postroll) objects.get(postrollIndex);
                                                // The postroll is copied field by field into a
                                                // Preroll so currentAd always holds one type. A
                                                // field added to Postroll is not carried over unless
                                                // it is copied here too.
                                                postP = new Preroll(client);
                                                postP.clickThrough = postroll.clickThrough;
                                                postP.clickTrackings = postroll.clickTrackings;
                                                postP.completes = postroll.completes;
                                                postP.duration = postroll.duration;
                                                postP.hashtag = postroll.hashtag;
                                                postP.hashtag_text = postroll.hashtag_text;
                                                postP.firstQuartiles = postroll.firstQuartiles;
                                                postP.iFrameResource = postroll.iFrameResource;
                                                postP.impressions = postroll.impressions;
                                                postP.isExtended = postroll.isExtended;
                                                postP.mediaFile = postroll.mediaFile;
                                                postP.midpoints = postroll.midpoints;
                                                postP.miliDuration = postroll.miliDuration;
                                                postP.skips = postroll.skips;
                                                postP.skiptime = postroll.skiptime;
                                                postP.starts = postroll.starts;
                                                postP.hashtag_click = postroll.hashtag_click;
                                                postP.thirdQuartiles = postroll.thirdQuartiles;
                                                currentAd = postP;
                                            }
                                        });
                                    }

                                    if (objects.get(i) instanceof ContentBranding) {
                                        final int brandingIndex = i;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                contentBranding = (ContentBranding) objects.get(brandingIndex);

                                                webViewBelowPlayer.setWebViewClient(new WebViewClient() {
                                                });
                                                layoutWebViewBelowPlayer.setVisibility(View.VISIBLE);
                                                webViewBelowPlayer.getSettings().setJavaScriptEnabled(true);
                                                webViewBelowPlayer.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                                webViewBelowPlayer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                                                webViewBelowPlayer.loadUrl(contentBranding.url);
                                                webViewBelowPlayer.setFocusable(false);
                                                webViewBelowPlayer.setClickable(false);

                                                // Returns false so the touch still reaches the
                                                // WebView. The flag only records that a real touch
                                                // came before the next navigation.
                                                webViewBelowPlayer.setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        contentBranding.isClicked = true;
                                                        return false;
                                                    }
                                                });
                                                // Only a navigation that follows a touch is opened
                                                // in AdBrowserActivity. Navigations the page starts
                                                // on its own stay inside the banner. The flag is
                                                // cleared so one touch opens one browser.
                                                webViewBelowPlayer.setWebViewClient(new WebViewClient() {
                                                    @Override
                                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                        if (contentBranding.isClicked) {
                                                            contentBranding.isClicked = false;
                                                            Intent intent = new Intent(MainActivity.this, AdBrowserActivity.class);
                                                            intent.putExtra("url", url);
                                                            startActivity(intent);
                                                            // The WebView is also following the clicked link,
                                                            // because the method returns false. Reloading the
                                                            // branding URL puts the banner back.
                                                            webViewBelowPlayer.loadUrl(contentBranding.url);
                                                            countContentBranding = 0;

                                                            if (timerContentBranding != null) {
                                                                timerContentBranding.cancel();
                                                                timerContentBranding = null;
                                                            }
                                                        }
                                                        return false;
                                                    }
                                                });

                                                if (!contentBranding.close.equals("")) {

                                                    imgButtonWebViewBelowPlayerClose.setVisibility(View.VISIBLE);
                                                    imgButtonWebViewBelowPlayerClose.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            layoutWebViewBelowPlayer.setVisibility(View.GONE);

                                                            countContentBranding = 0;
                                                            if (timerContentBranding != null) {
                                                                timerContentBranding.cancel();
                                                                timerContentBranding = null;
                                                            }
                                                        }
                                                    });

                                                    // A non-empty close value is read as a whole number
                                                    // of one-second ticks before the branding hides.
                                                    final int finalTime = Integer.parseInt(contentBranding.close);

                                                    // Hide the branding after "close" seconds
                                                    if (timerContentBranding == null) {
                                                        timerContentBranding = new Timer();
                                                        // Ticks once per second, with the first tick at
                                                        // once. So close "5" gives ticks at 0, 1, 2, 3 and 4
                                                        // s, and the branding hides on the fifth tick, about
                                                        // 4 s after it appeared. Each tick is handed to the
                                                        // UI thread because the Timer runs on its own
                                                        // thread.
                                                        timerContentBranding.scheduleAtFixedRate(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        countContentBranding++;

                                                                        // The branding is hidden and the timer torn down
                                                                        // only when the count hits finalTime exactly while
                                                                        // the layout is still visible. The close button and
                                                                        // a click-through reset the count and cancel the
                                                                        // timer themselves.
                                                                        if (countContentBranding == finalTime) {
                                                                            if (layoutWebViewBelowPlayer.getVisibility() == View.VISIBLE) {
                                                                                layoutWebViewBelowPlayer.setVisibility(View.GONE);
                                                                                countContentBranding = 0;
                                                                                timerContentBranding.cancel();
                                                                                timerContentBranding = null;
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }, 0, 1000);
                                                    }
                                                } else {
                                                    // An empty close value is replaced by the text
                                                    // "null", and the branding stays up with no close
                                                    // button and no timer.
                                                    contentBranding.close = "null";
                                                    imgButtonWebViewBelowPlayerClose.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }

                                    if (objects.get(i) instanceof Companion) {
                                        final int companionIndex = i;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                final Companion companion = (Companion) objects.get(companionIndex);
                                                mainCompanion = companion;

                                                webViewCompanion.setWebViewClient(new WebViewClient() {
                                                });
                                                // Companion banner height is the screen width divided by 6.4
                                                double height = getWindow().getDecorView().getWidth()/ 6.4;
                                                int heightInt = (int) height;
                                                RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(
                                                        RelativeLayout.LayoutParams.FILL_PARENT, heightInt);
                                                layoutAdCompanion.setLayoutParams(layout_description);
                                                layoutAdCompanion.setBackgroundColor(Color.TRANSPARENT);
                                                webViewCompanion.setBackgroundColor(Color.TRANSPARENT);

                                                layoutAdCompanion.setVisibility(View.VISIBLE);
                                                webViewCompanion.setVisibility(View.VISIBLE);
                                                webViewCompanion.getSettings().setJavaScriptEnabled(true);
                                                webViewCompanion.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                                webViewCompanion.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                                webViewCompanion.loadUrl(companion.url);


                                                webViewCompanion.setFocusable(false);
                                                webViewCompanion.setClickable(false);

                                                webViewCompanion.setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        companion.isClicked = true;
                                                        return false;
                                                    }
                                                });

                                                // The "twitter" check comes before the "null"/empty
                                                // check. Any companion value containing "twitter"
                                                // gets the tweet overlay, whatever else it holds.
                                                if (companion.companion.contains("twitter")) {
                                                    overlayCompanion.setVisibility(View.VISIBLE);
                                                    overlayCompanion.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            REQUEST_TWITTER=11;

                                                            // With no stored token, this click only runs the
                                                            // login and saves the token and secret. The composer
                                                            // opens on a later click, once the token is there.
                                                            if (localStorage.getString("twitter_token", "").equals("")) {
                                                                twitterAuthClient = new TwitterAuthClient();
                                                                // The login result is delivered through the
                                                                // TwitterAuthClient callback. Only the active
                                                                // session's token and secret are kept in
                                                                // localStorage.
                                                                twitterAuthClient.authorize(MainActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                                                                    @Override
                                                                    public void success(Result<TwitterSession> result) {
                                                                        twitterSession = Twitter.getSessionManager().getActiveSession();
                                                                        TwitterAuthToken authToken = twitterSession.getAuthToken();

                                                                        String token = authToken.token;
                                                                        String secret = authToken.secret;

                                                                        localStorage.save("twitter_token", token);
                                                                        localStorage.save("twitter_secret", secret);


                                                                    }

                                                                    @Override
                                                                    public void failure(TwitterException exception) {
                                                                        exception.printStackTrace();

                                                                    }
                                                                });
                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // A running preroll is ended and the content loaded
                                                                        // paused before the composer opens, so the ad does
                                                                        // not keep playing underneath.
                                                                        if (prerollShown) {
                                                                            prerollShown = false;
                                                                            videoPlayer.setPrerollEnded();
                                                                            videoPlayer.hidePrerollLayout();
                                                                            videoPlayer.cancelTimerQuartile();
                                                                            videoPlayer.pause();
                                                                            videoStarted = true;
                                                                            videoPlayer.setVideo(currentVideo, false);
                                                                        }
                                                                    }
                                                                });
                                                                String mention = "";
                                                                String hashtag = "";

                                                                if (companion.companion.contains("#")) {
                                                                    if (companion.companion.contains("@")) {
                                                                        hashtag = companion.companion.substring(companion.companion.indexOf("#"), companion.companion.indexOf("@") - 1);
                                                                    } else {
                                                                        hashtag = companion.companion.substring(companion.companion.indexOf("#"), companion.companion.length());

                                                                    }
                                                                }

                                                                if (companion.companion.contains("@")) {
                                                                    mention = companion.companion.substring(companion.companion.indexOf("@"), companion.companion.length());
                                                                }
                                                                final TweetComposer.Builder builder;
                                                                // Fabric is initialised with the tweet composer kit
                                                                // before the builder is used.
                                                                Fabric.with(MainActivity.this, twitterCore, new TweetComposer());
                                                                if (!mention.equals("")) {
                                                                    if (!hashtag.equals("")) {
                                                                        builder = new TweetComposer.Builder(MainActivity.this)
                                                                                .text(mention + " " + hashtag);
                                                                    } else {
                                                                        builder = new TweetComposer.Builder(MainActivity.this)
                                                                                .text(mention);
                                                                    }
                                                                } else if (!hashtag.equals("")) {
                                                                    builder = new TweetComposer.Builder(MainActivity.this)
                                                                            .text(hashtag);
                                                                } else {
                                                                    builder = new TweetComposer.Builder(MainActivity.this)
                                                                            .text("");
                                                                }
                                                                builder.show();
                                                            }
                                                        }
                                                    });
                                                } else if (!companion.companion.equals("null") && !companion.companion.equals("")) {
                                                    overlayCompanion.setVisibility(View.VISIBLE);
                                                    overlayCompanion.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            adManager.handleCompanion(companion);
                                                            companion.isClicked = false;
                                                        }
                                                    });

                                                } else {
                                                    // With no companion action there is no overlay, so
                                                    // clicks reach the web view itself and are handled
                                                    // through its URL loading below.
                                                    overlayCompanion.setVisibility(View.GONE);
                                                    webViewCompanion.setWebViewClient(new WebViewClient() {
                                                        @Override
                                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                            // Same touch-then-navigate rule as the branding. A
                                                            // running preroll is ended before the ad page opens.
                                                            if (companion.isClicked) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (prerollShown) {
                                                                            prerollShown = false;
                                                                            videoPlayer.hidePrerollLayout();
                                                                            videoPlayer.cancelTimerQuartile();
                                                                            videoPlayer.pause();
                                                                            videoStarted = true;
                                                                            videoPlayer.setVideo(currentVideo, false);
                                                                        }
                                                                    }
                                                                });

                                                                Intent intent = new Intent(MainActivity.this, AdBrowserActivity.class);
                                                                intent.putExtra("url", url);
                                                                startActivity(intent);
                                                                // Reloads the companion URL so the banner returns
                                                                // after the WebView followed the clicked link.
                                                                webViewCompanion.loadUrl(companion.url);
                                                            }
                                                            return false;
                                                        }
                                                    });
                                                }

                                            }
                                        });
                                    }
                                }

                                // adFound is set only by a non-extended preroll. Without one the
                                // content starts at once; otherwise the flag is cleared for the
                                // next response.
                                if(!adFound){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startVideo(currentVideo);
                                        }
                                    });
                                }else {
                                    adFound =false;
                                }
                            }
                        }

                        // With no ad response, the content starts without ads.
                        @Override
                        public void onFailure() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startVideo(currentVideo);
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            startVideo(currentVideo);

                        }

                        @Override
                        public void adDataLoad(final long loadMillis) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    functions.playerEventsSet("loadtime", currentVideo, loadMillis);
                                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adDataLoad", video, events));
                                    if (currentVideo.paramsObject.get("adVideoStartTimeout") != null) {
                                        // adVideoStartTimeout is read as milliseconds, so "5000"
                                        // gives a 5 s countdown. When it finishes, the timeout is
                                        // reported and the content plays with controls hidden and
                                        // no ad.
                                        cdTimer = new CountDownTimer(Long.parseLong(currentVideo.paramsObject.get("adVideoStartTimeout")), 1000) {

                                            public void onTick(long millisUntilFinished) {

                                            }

                                            public void onFinish() {
                                                currentVideo.paramsObject.put("type", "preroll");
                                                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adVideoStartTimeout", video, events));
                                                videoPlayer.setVideo(video, false);
                                                videoPlayer.play();
                                                videoPlayer.hideControls();
                                            }
                                        };
                                    }
                                }
                            });
                        }
                    });

                    // adTimeout is kept as text in paramsObject and parsed to an int here. The
                    // video id, adcatid and info are passed exactly as fetched.
                    adManager.checkVAST((String) video.videoObjectsString.get("id"), (String) video.videoObjectsString.get("adcatid"), "video_izlenme", (String) video.videoObjectsString.get("info"), Integer.parseInt((String) video.paramsObject.get("adTimeout")), getResources().getString(R.string.channel_id));

                }

            }
        });
    }

}
