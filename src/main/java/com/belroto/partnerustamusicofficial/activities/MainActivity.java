package com.belroto.partnerustamusicofficial.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.comscore.analytics.comScore;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.Banner320x100;
import com.belroto.core.adlib.model.Banner320x50;
import com.belroto.core.adlib.model.Companion;
import com.belroto.core.adlib.model.ContentBranding;
import com.belroto.core.adlib.model.GoogleBanner320x100;
import com.belroto.core.adlib.model.GoogleBanner320x50;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.draggablepanellib.DraggableView;
import com.belroto.core.models.Item;
import com.belroto.core.multiplepanellib.viewpager.ModelPagerAdapter;
import com.belroto.core.multiplepanellib.viewpager.PagerModelManager;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.adapters.PlaylistModeAdapter;
import com.belroto.partnerustamusicofficial.adapters.VideoListAdapter;
import com.belroto.partnerustamusicofficial.fragments.LeaderboardFragment;
import com.belroto.partnerustamusicofficial.fragments.SocialFeedFragment;
import com.belroto.partnerustamusicofficial.fragments.SurveyFragment;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.belroto.partnerustamusicofficial.utils.Theme;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenu;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenuImageView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Target;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import github.chenupt.dragtoplayout.DragTopLayout;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen. Many fields are static so fragments, adapters and later instances can reach the
 * same player state, fetchers and ads.
 */
public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener, View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {
    public static Activity fa;
    public static PrefsManager localStorage;
    public static Functions functions;
    public static DataFetcher dataFetcher;
    public static int currentIndex;
    public static boolean seeAllActivity = false;
    public static boolean cameFromSocial = false;
    public static int touchedPagePosition = 0;
    public static String requestUrl = "";
    public static String currentSocial = "";
    public static String app_share_email = "";
    public static String app_share_facebook = "";
    public static String app_share_facebook_messenger = "";
    public static String app_share_gmail = "";
    public static String app_share_sms = "";
    public static String app_share_twitter = "";
    public static String app_share_whatsapp = "";
    public static LiveDetails liveDetails;
    public static ArrayList<SurveyItem> surveyItems;
    public static ArrayList<LeaderboardPointTableItem> leaderboardPointTableItems;
    public static ChannelDetails CD;
    int CDratingPopupVideo;
    public static Item.Video currentVideo;
    public static Item.Playlist currentPlaylist;
    public static int leaderboardPositionMain, surveyPositionMain;
    public static OkHttpClient client = new OkHttpClient();
    public static Animation in, out;
    public static DraggableView draggable_view;
    public static DragTopLayout drag_layout;
    public static LinearLayout top_view;
    public static MenuItem liveItem;
    public static RelativeLayout layoutLiveLoading;
    public static View overlayCompanion;
    public static MetaballMenuImageView menuImageView1;
    public static ListView listBottomPlayer;
    public static AdManager adManager;
    public static HashMap<String, String> adZoneIds;
    public static Item.AdMasthead adMasthead;
    public static Item.AdBanner adBanner;
    public static int pagePosition;
    public static int socialFeedPosition;
    public static ViewPager viewPager;
    public static PlayerEvents events = new PlayerEvents();
    public static Item.Playlist weeklyMostWatchedPL, searchedVideosPL;
    BelrotoVideoPlayer videoPlayer;
    LeaderboardFragment leaderboardFragment;
    SurveyFragment surveyFragment;
    SocialFeedFragment socialFeedFragment;
    SearchView searchView;
    MenuItem searchItem;
    MetaballMenu metaballMenu;
    PagerModelManager factory;
    Typeface tfMedium, tfRegular;
    int textColor, textColorSecondary;
    DecimalFormat format;
    Target target;
    Animation myBlinkAnimation;
    Animation myFadeInAnimation;
    Animation myFadeOutAnimation;
    TwitterAuthClient twitterAuthClient;
    TwitterAuthConfig twitterAuthConfig;
    TwitterCore twitterCore;
    TwitterSession twitterSession;
    TextView txtsearchError, txtSearchTitle;
    TextView leaderboardPopupTitleTextView, leaderboardPopupMessageTextView;
    ImageView leaderboardPopupCloseImageView;
    RelativeLayout leaderboardPopupLayout;
    Handler leaderboardPopupHandler;
    private OrientationEventListener orientationListener;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private ModelPagerAdapter fragment_adapter;
    private Toolbar toolbar_main;
    DecimalFormatSymbols symbols;

    GoogleCloudMessaging GCM;
    int currentPlayingTime;
    Companion mainCompanion;
    WebView webViewCompanion;
    ImageButton imgButtonWebViewBelowPlayerClose;
    int socialFeedTabsCount = 0;
    RelativeLayout layoutAdCompanion;
    RelativeLayout backgroundLayout, layoutVideoInfoBig, layoutSplash;
    RelativeLayout layoutWebViewBelowPlayer;
    RelativeLayout draggable_top_view, draggable_bottom_view;
    WebView webViewBelowPlayer;
    ImageSwitcher imgBackgroundView;
    ImageView imgCover, imgAvatar;
    ImageView imgbtnShare;
    ImageView imgbtnShareFeatured;
    TextView txtChannelName, txtVideoTitleBig;
    MetaballMenuImageView menuImageView2, menuImageView3, menuImageView4, menuImageView5;
    ProgressBar progressBar3;
    TextView loadingText;
    VideoListAdapter searchedPlaylistAdapter;
    VideoListAdapter weeklyMostWatchedAdapter;
    PlaylistModeAdapter playlistModeAdapter;
    Dialog dialog;
    ListView listSearchResults;

    Timer timerContentBranding;
    Banner320x50 banner320x50 = null;
    Banner320x100 banner320x100 = null;
    GoogleBanner320x50 googleBanner320x50 = null;
    GoogleBanner320x100 googleBanner320x100 = null;
    ImageView splashImage, splashIcon;
    TextView splashText;
    Timer splashCountdownTimer;

    boolean socialTabsFacebook = false;
    boolean socialTabsTwitter = false;
    boolean socialTabsInstagram = false;
    boolean socialTabsBelroto = false;
    int REQUEST_TWITTER = 10;
    long startTime = 0;

    ArrayList<Item.Video> backPressedVideoAL = new ArrayList<>();
    ArrayList<String> backIds = new ArrayList<>();
    ArrayList<Item.Playlist> backPressedPlaylistAL = new ArrayList<>();
    ArrayList<Integer> backPressedPositionAL = new ArrayList<>();
    ArrayList<Integer> backPressedStatusAL = new ArrayList<>();
    int videoWatchedCount = 0;
    int ratingPopupVideo = 0;

    boolean wasPlayingOnPause = false;
    boolean cameFromNotification = false;
    boolean errorRequestSent = false;
    boolean forcedFullScreen = false;

    DataFetcher dataFetcher2;

    boolean cameFromBack = false;
    boolean searchActive = false;

    boolean isFullScreen = false;
    boolean isUserList = false;
    boolean videoStarted = false;
    boolean videoPlaying = false;
    boolean draggableViewGone = true;

    long start, end, total;

    boolean statusHighDefinition = false;
    boolean secondOrientation = false;
    boolean ratingShow = false;
    boolean shareClicked = false;

    int countContentBranding = 0;

    boolean timerWorks = false;
    Timer liveTimer;
    int ttlLive = 0;

    boolean onPause = false;

    CountDownTimer cdTimer;
    ContentBranding contentBranding;
    Preroll currentAd;
    Preroll postP;
    Timer prerollTimer;
    Timer prerollTimerAdCD;
    Timer prerollTimerCD;
    boolean prerollShown = false;
    boolean videoCompleted = false;
    boolean adFound = false;
    boolean prerollStarted = false;
    int skipAdCount = 5;
    long skipAdFullTime = 5000L;

    @Override
    protected void onResume() {
        super.onResume();

        comScore.onEnterForeground();

        // This local PrefsManager shadows the static localStorage. Nothing in this method assigns
        // the static one that onPause writes to.
        final PrefsManager localStorage = new PrefsManager(this);

        // shareClicked is cleared on every resume. The leaderboard share event is sent at most
        // once per share. It is sent only when a leaderboard user id is stored.
        if (shareClicked) {
            if (!localStorage.getString("leaderboard_userid", "").equals("")) {
                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbShare", currentVideo, events));
                showLeaderboardPopup("share");
            }
        }
        shareClicked = false;
        // The shared fetcher and helper are created once, with the application context, and reused
        // by later instances. This activity becomes their listener only when it creates them.
        if (dataFetcher == null) {
            dataFetcher = new DataFetcher(getApplicationContext());
            dataFetcher.setListener(this);
        }

        if (functions == null) {
            functions = new Functions(getApplicationContext());
            functions.setListener(this);
        }

        // onPause is set on every pause and not cleared here. After the first pause, every resume
        // refreshes the fragments.
        if (onPause)
            functions.refreshFragments();

        if (webViewBelowPlayer != null)
            layoutWebViewBelowPlayer.setVisibility(View.GONE);
        if (layoutAdCompanion != null)
            layoutAdCompanion.setVisibility(View.GONE);

        // Restore the stored theme colors before applying them
        Theme.DARK_VIBRANT_BACKGROUND = localStorage.getInt("Theme.DARK_VIBRANT_BACKGROUND", Theme.DARK_VIBRANT_BACKGROUND);
        Theme.VIBRANT_BACKGROUND = localStorage.getInt("Theme.VIBRANT_BACKGROUND", Theme.VIBRANT_BACKGROUND);
        Theme.DARK_VIBRANT_TEXT = localStorage.getInt("Theme.DARK_VIBRANT_TEXT", Theme.DARK_VIBRANT_TEXT);
        Theme.VIBRANT_TEXT = localStorage.getInt("Theme.VIBRANT_TEXT", Theme.VIBRANT_TEXT);

        // Must run after the four theme values above are restored, or the defaults would be
        // applied.
        applyTheme();

        // Order matters: the dark colouring runs second, so it wins when the player is visible and
        // maximized.
        if (layoutSplash.getVisibility() == View.GONE)
            functions.colorComponentsNormal(this);
        if (draggable_view.getVisibility() == View.VISIBLE && draggable_view.isMaximized())
            functions.colorComponentsDark(this);

        // Resume rebuilds the player at the position saved in onPause. If it was playing, the
        // video is reloaded and left running. Otherwise it is reloaded, seeked and paused, so the
        // user returns to the same frame.
        if (wasPlayingOnPause && videoPlayer != null)
        {
            if (currentVideo != null) {
                videoPlayer.setVideo(currentVideo, false);
                videoPlayer.seekTo(currentPlayingTime);
            }
            // Cleared even when currentVideo is null, so a stale flag never resumes playback
            // later.
            wasPlayingOnPause = false;
        }
        else if (!wasPlayingOnPause && videoPlayer != null && currentVideo != null)
        {
            videoPlayer.setVideo(currentVideo, false);
            videoPlayer.seekTo(currentPlayingTime);
            videoPlayer.pause();

        }

        // The Gemius prefix is written on every resume, ahead of starting the MobilePlugin service
        // below.
        SharedPreferences prefsGemius = getSharedPreferences("GemiusSharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefsGemius.edit();
        edit.putString("GemiusServerPrefix", "pro");
        edit.apply();

        // A new Twitter config and core are built when there is no core yet. They are also rebuilt
        // when the config is missing and no Twitter token is stored.
        if (twitterCore == null || (twitterAuthConfig == null && localStorage.getString("twitter_token","").equals(""))) {
            twitterAuthConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
            twitterCore = new TwitterCore(twitterAuthConfig);
        }

        Intent i = new Intent(this, MobilePlugin.class);
        i.putExtra("GemiusIdentifier", "YOUR_GEMIUS_IDENTIFIER");
        startService(i);

        // Live polling starts only when a TTL is set; scheduleAtFixedRate rejects a period of zero
        // or less. A cancelled Timer cannot be rescheduled, so a new one is built each time. The
        // first fetch runs at once, then every ttlLive ms, on the timer's background thread.
        if (!timerWorks && ttlLive != 0) {
            liveTimer = new Timer();
            liveTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    dataFetcher2.fetchLiveDetails(false);
                }
            }, 0, ttlLive);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every returning result, whatever the request code.
        seeAllActivity = true;
        // REQUEST_TWITTER acts as a state flag: 11 means a Twitter login is pending. It is put
        // back to 10 before forwarding, so only the first result after a login reaches the auth
        // client. requestCode itself is not checked.
        if (REQUEST_TWITTER == 11) {
            REQUEST_TWITTER = 10;
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // These two stored values are emptied on every pause.
        localStorage.save("VNET_HOST", "");
        localStorage.save("VNET_AD", "");

        onPause = true;

        // Show the loading overlay shortly after pausing; its empty click listener swallows touches
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutLiveLoading.setVisibility(View.VISIBLE);
                layoutLiveLoading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }, 500);

        comScore.onExitForeground();

        // timerWorks is reset so the next onResume may start a fresh live timer.
        if (liveTimer != null) {
            liveTimer.cancel();
            timerWorks = false;
        }

        // The position is saved even when the video is already paused, so onResume can restore it.
        // The logger session is ended, and wasPlayingOnPause set, only when it was actually
        // playing.
        if (videoPlayer != null && currentVideo != null) {
            currentPlayingTime = videoPlayer.getCurrentPosition();
            if (videoPlayer.isPlaying()) {
                videoPlayer.endEventLoggerSession();
                videoPlayer.removeLoggerListener();
                videoPlayer.pause();
                wasPlayingOnPause = true;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
