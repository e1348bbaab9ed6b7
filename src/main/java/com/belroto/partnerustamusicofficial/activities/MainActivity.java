/*
 * Runs the channel app's main screen: a splash, a tabbed pager of fragments, a search list and a
 * draggable video player panel. The activity is also the listener for DataFetcher, Functions, the
 * video player and the ad manager. Startup is a chain of callbacks: onCreate asks AdManager for
 * banner data, and the answer starts the event-details request. The data callbacks then go on
 * through weekly most watched and live details to channel details, which build the tabs and hide
 * the splash. Playback is a second chain: a similar-videos fetch fills the list under the player,
 * a video-details fetch follows, and its handler asks AdManager for preroll, postroll, branding
 * and companion ads before startVideo plays the content. Much of the state is static and shared
 * with other classes, such as currentVideo, currentPlaylist, CD and the DataFetcher and Functions
 * instances, while instance flags tie the ad and player callbacks together and are updated through
 * runOnUiThread.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import com.astuetz.PagerSlidingTabStrip;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.Banner320x100;
import com.belroto.core.adlib.model.Banner320x50;
import com.belroto.core.adlib.model.Companion;
import com.belroto.core.adlib.model.ContentBranding;
import com.belroto.core.adlib.model.GoogleBanner320x100;
import com.belroto.core.adlib.model.GoogleBanner320x50;
import com.belroto.core.adlib.model.Masthead;
import com.belroto.core.adlib.model.Postroll;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.adlib.task.VirgulTask;
import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.draggablepanellib.DraggableListener;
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
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.FastBlur;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.belroto.partnerustamusicofficial.utils.ImageHelper;
import com.belroto.partnerustamusicofficial.utils.RegisterApp;
import com.belroto.partnerustamusicofficial.utils.Theme;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenu;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenuImageView;
import com.comscore.analytics.comScore;
import com.facebook.FacebookSdk;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import github.chenupt.dragtoplayout.AttachUtil;
import github.chenupt.dragtoplayout.DragTopLayout;
import io.fabric.sdk.android.Fabric;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen activity and the target of every callback interface it implements: DataFetcher
 * results, search query events, clicks on the two share buttons, player and ad events from
 * BelrotoVideoPlayer, and refresh notices from Functions. Other classes reach it through the
 * static fields below, so those fields outlive a single instance and are overwritten by each
 * onCreate.
 */
public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener, View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {
    /**
     * instance holds the most recently created MainActivity as a static reference.
     */
    public static Activity instance;
    /**
     * Shared preferences wrapper, reassigned in each onCreate. Methods here read keys such as
     * leaderboard_userid, twitter_token, the VNET_* launch hints and the settings.rating.*
     * counters through it.
     */
    public static PrefsManager localStorage;
    /**
     * Shared helper for analytics, request sending and status-bar colouring. onResume and the
     * splash handler rebuild it when it is null, and its listener is this activity, which receives
     * onRefreshDone.
     */
    public static Functions functions;
    /**
     * Request helper whose results come back through the DataFetcher.Listener methods of this
     * class. The live poll uses its own instance, liveDataFetcher, so polled live results do not
     * pass through these handlers.
     */
    public static DataFetcher dataFetcher;
    /**
     * Position of currentVideo in currentPlaylist.objects. onNextandCompleteEvent advances it with
     * wrap-around, list clicks set it, and similar-video results reset it to 0.
     */
    public static int currentIndex;
    /**
     * Set true by every onActivityResult and set back to false once new video data arrives in
     * onVideoDataFetched.
     */
    public static boolean seeAllActivity = false;
    /**
     * When true, the next onVideoDataFetched fetches similar videos for the received video instead
     * of setting it up for playback, then clears the flag.
     */
    public static boolean cameFromSocial = false;
    /**
     * Last page position for which a tab-touch analytics event was sent. The delayed check in the
     * tab touch listener sends nothing while pagePosition still equals it, so tapping the tab
     * already shown is not reported.
     */
    public static int touchedPagePosition = 0;
    /**
     * Holds the last notification click-count URL built in the splash handler just before it is
     * sent.
     */
    public static String requestUrl = "";
    public static String currentSocial = "";
    /**
     * Download link fragments for each share channel, loaded from preferences in
     * onChannelDetailsParsed and appended to the share texts. Until channel details arrive they
     * are empty, so an earlier share carries nothing after the download prompt.
     */
    public static String app_share_email = "";
    public static String app_share_facebook = "";
    public static String app_share_facebook_messenger = "";
    public static String app_share_gmail = "";
    public static String app_share_sms = "";
    public static String app_share_twitter = "";
    public static String app_share_whatsapp = "";
    /**
     * Latest live stream state. It is kept only when the response reports error "false" and status
     * "active"; otherwise it is set to null, which hides the live menu item and makes goToLive do
     * nothing.
     */
    public static LiveDetails liveDetails;
    public static ArrayList<SurveyItem> surveyItems;
    public static ArrayList<LeaderboardPointTableItem> leaderboardPointTableItems;
    /**
     * Parsed channel details. Its channelDetailsObject string map supplies settings such as
     * settings.search, settings.liveInterval, the rating keys, the two colours, avatar, cover and
     * shareButton. Replaced by onChannelDetailsParsed and onSurveyRefresh.
     */
    public static ChannelDetails CD;
    /**
     * Number of started videos after which the rating dialog may show, parsed from
     * settings.rating.video in the splash handler and compared with ratingPopupVideo in
     * onVideoStarted.
     */
    int CDratingPopupVideo;
    /**
     * The video being played or prepared. Notification, search, list and back actions replace it
     * before a fetch, and onVideoDataFetched replaces it again with the fetched copy that carries
     * the full details.
     */
    public static Item.Video currentVideo;
    public static Item.Playlist currentPlaylist;
    /**
     * Pager positions of the leaderboard and survey tabs, each one more than the index given to
     * onChannelDetailsParsed. Both are 0 until channel details arrive.
     */
    public static int leaderboardPositionMain, surveyPositionMain;
    /**
     * One shared OkHttp client used by AdManager, VirgulTask, the Preroll objects built for
     * postrolls and the hashtag click tracker.
     */
    public static OkHttpClient client = new OkHttpClient();
    /**
     * Platform fade-in and fade-out animations, reused for the background image switcher, the
     * metaball menu and the leaderboard popup.
     */
    public static Animation in, out;
    public static DraggableView draggable_view;
    public static DragTopLayout drag_layout;
    public static LinearLayout top_view;
    public static MenuItem liveItem;
    public static RelativeLayout layoutLiveLoading;
    public static View overlayCompanion;
    public static MetaballMenuImageView menuImageView1;
    public static ListView listBottomPlayer;
    /**
     * Ad request manager. onCreate installs a handler for the startup banner answer, and
     * onVideoDataFetched installs one for each video's ad answer before calling checkVAST.
     */
    public static AdManager adManager;
    /**
     * Pairs each ad format name with its zone id string. The map is filled at the start of
     * onCreate, before any AdManager constructor receives it.
     */
    public static HashMap<String, String> adZoneIds;
    public static Item.AdMasthead adMasthead;
    /**
     * Banner picked from the startup ad answer. Its type names the format; isGoogleAd separates
     * URL-based banners from those described by click, impression and code fields.
     */
    public static Item.AdBanner adBanner;
    /**
     * Current pager page, set by onPageSelected and read by the delayed tab-touch analytics check.
     */
    public static int pagePosition;
    /**
     * Pager position of the social feed tab, one more than the index passed to
     * onChannelDetailsParsed. It is 0 until channel details arrive, but page 0 is matched as the
     * home page first.
     */
    public static int socialFeedPosition;
    public static ViewPager viewPager;
    /**
     * Player event settings passed to every getPlayerEventURL call; replaced by the fetched copy
     * in onPlayerEventsFetched.
     */
    public static PlayerEvents events = new PlayerEvents();
    /**
     * Lists behind listSearchResults: the weekly most watched list shown when search opens, and
     * the latest search result. The result click handler picks between them by whether
     * txtSearchTitle is visible.
     */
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
    /**
     * Number formatter based on the US locale with '.' as the grouping separator, so 1234567
     * formats as 1.234.567.
     */
    DecimalFormat format;
    /**
     * Picasso keeps only a weak reference to a Target, so the thumbnail target is held in this
     * field until its bitmap arrives.
     */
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
    /**
     * Main-looper handler that hides the leaderboard popup after its timeout. Its pending posts
     * are removed when a new popup starts, when the close icon is tapped and when fullscreen
     * begins.
     */
    Handler leaderboardPopupHandler;
    /**
     * Enabled when the fullscreen button forces landscape; it returns the screen to portrait once
     * the device is turned back, then disables itself.
     */
    private OrientationEventListener orientationListener;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private ModelPagerAdapter fragment_adapter;
    private Toolbar toolbar_main;
    DecimalFormatSymbols symbols;

    GoogleCloudMessaging GCM;
    /**
     * Player position in milliseconds saved by onPause and restored by onResume; reset to 0 for
     * each newly fetched video.
     */
    int currentPlayingTime;
    Companion mainCompanion;
    WebView webViewCompanion;
    ImageButton imgButtonWebViewBelowPlayerClose;
    /**
     * Number of enabled social networks. The metaball menu shows on the social feed page only when
     * this is above 0.
     */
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

    /**
     * Per-second timer that hides the content branding panel after its close time. At most one
     * runs, since a new one is only made while this is null, and every stop sets it back to null.
     */
    Timer timerContentBranding;
    /**
     * Startup banners taken from the first ad answer. Only one format can be chosen, by the
     * priority order in onCreate's handler.
     */
    Banner320x50 banner320x50 = null;
    Banner320x100 banner320x100 = null;
    GoogleBanner320x50 googleBanner320x50 = null;
    GoogleBanner320x100 googleBanner320x100 = null;
    ImageView splashImage, splashIcon;
    TextView splashText;
    /**
     * Counts splash time into startTime. It is cancelled when the splash is hidden and again in
     * onDestroy.
     */
    Timer splashCountdownTimer;

    boolean socialTabsFacebook = false;
    boolean socialTabsTwitter = false;
    boolean socialTabsInstagram = false;
    boolean socialTabsBelroto = false;
    /**
     * Set to 11 when the twitter companion overlay is tapped. onActivityResult forwards the result
     * to twitterAuthClient only in that state and then sets it back to 10.
     */
    int REQUEST_TWITTER = 10;
    /**
     * Splash duration in milliseconds, raised by 500 every 500 ms by splashCountdownTimer,
     * reported when the splash hides and then reset to 0.
     */
    long startTime = 0;

    /**
     * Back history of played videos. backPressedVideoAL, backIds, backPressedPlaylistAL and
     * backPressedPositionAL get one entry each per newly played video, so index i in each
     * describes the same step. onBackPressed reads and trims them together, and swiping the panel
     * away clears all five lists.
     */
    ArrayList<Item.Video> backPressedVideoAL = new ArrayList<>();
    ArrayList<String> backIds = new ArrayList<>();
    ArrayList<Item.Playlist> backPressedPlaylistAL = new ArrayList<>();
    ArrayList<Integer> backPressedPositionAL = new ArrayList<>();
    ArrayList<Integer> backPressedStatusAL = new ArrayList<>();
    /**
     * Count of videos set up for playback in this activity's life; the first and second send their
     * own analytics events.
     */
    int videoWatchedCount = 0;
    /**
     * Started videos counted toward the rating dialog. It is stored as settings.rating.video, so
     * the count carries over from launch to launch.
     */
    int ratingPopupVideo = 0;

    /**
     * Set when onPause stops a playing video or when an ad is clicked. onResume then reloads and
     * seeks without calling pause, and clears it.
     */
    boolean wasPlayingOnPause = false;
    /**
     * Set when a video comes from a notification extra or the VNET_VIDEO preference. The next
     * onVideoDataFetched then fetches similar videos first and clears it.
     */
    boolean cameFromNotification = false;
    boolean errorRequestSent = false;
    boolean forcedFullScreen = false;

    DataFetcher liveDataFetcher;

    /**
     * Set while a video is replayed from the back history, so onVideoDataFetched does not push it
     * onto the history again. startVideo and onVideoDataFetched clear it.
     */
    boolean cameFromBack = false;
    /**
     * True while the search list replaces the pager. onBackPressed leaves search before anything
     * else when the player is not maximized.
     */
    boolean searchActive = false;

    /**
     * True while the player fills the screen. enableFullscreen and disableFullscreen set it, and
     * the player callbacks use it to pick the fullscreen or normal analytics names.
     */
    boolean isFullScreen = false;
    boolean isUserList = false;
    /**
     * Armed by startVideo and by the paths that end an ad. The next onVideoStarted sends the start
     * reports once and clears it, so later resumes or reloads do not repeat them.
     */
    boolean videoStarted = false;
    /**
     * True from a counted start until completion. onVideoCompleted acts only when it is set, so
     * one completion is handled per start.
     */
    boolean videoPlaying = false;
    /**
     * True until a video shows in the panel, and again after the panel is swiped away.
     * onVideoDataFetched maximizes the panel only while it is true.
     */
    boolean draggableViewGone = true;

    /**
     * Millisecond timestamps for the shown ad: start is taken when an ad starts, end and total
     * when it is skipped.
     */
    long start, end, total;

    /**
     * Current HD toggle state, flipped by onClickHD and reset to false for each new video.
     */
    boolean statusHighDefinition = false;
    /**
     * Set once the device reports an angle between 200 and 300 while in forced landscape; only
     * after that can turning back to portrait leave fullscreen.
     */
    boolean secondOrientation = false;
    /**
     * Armed in the splash handler when this launch qualifies for the rating dialog. onVideoStarted
     * counts videos while it is set and clears it when the dialog shows.
     */
    boolean ratingShow = false;
    /**
     * Set when a share app is launched. onResume then sends the leaderboard share event once and
     * clears it.
     */
    boolean shareClicked = false;

    /**
     * Ticks counted by timerContentBranding since it started; reset whenever the branding panel is
     * closed or tapped through.
     */
    int countContentBranding = 0;

    /**
     * Set by the first live-poll tick and cleared in onPause, so onResume restarts polling only
     * when no poll is running.
     */
    boolean timerWorks = false;
    Timer liveTimer;
    /**
     * Live poll interval, read in seconds from settings.liveInterval and kept in milliseconds. A
     * value of 0 means no polling.
     */
    int ttlLive = 0;

    /**
     * Set in onPause. onResume then refreshes the fragments, and onRefreshDone hides the loading
     * overlay and clears the flag.
     */
    boolean onPause = false;

    CountDownTimer cdTimer;
    ContentBranding contentBranding;
    /**
     * Ad now playing in the preroll view, either a preroll or postP. The skip, complete and click
     * handlers compare it with postP to choose between moving on and starting the content.
     */
    Preroll currentAd;
    /**
     * Postroll copied into a Preroll so it can play through the same preroll view; built when a
     * video's ad answer holds a Postroll.
     */
    Preroll postP;
    Timer prerollTimer;
    Timer prerollTimerAdCD;
    Timer prerollTimerCD;
    /**
     * True while an ad fills the player. Quartile events go to the ad's trackers while it is set
     * and to the player event URL otherwise.
     */
    boolean prerollShown = false;
    /**
     * Set when the current video's ad answer included a postroll; onVideoCompleted then plays
     * postP before moving on to the next video.
     */
    boolean videoCompleted = false;
    /**
     * Set when a preroll is taken from an ad answer, and by onVideoCompleted for a postroll. The
     * per-video ad handler skips its own startVideo call while it is set.
     */
    boolean adFound = false;
    /**
     * Set when an ad starts playing. onPrerollStarted runs its setup once and clears it, and the 3
     * s fallback timer starts the content if it is still set.
     */
    boolean prerollStarted = false;
    // Preroll specific text
    int skipAdCount = 5;
    /**
     * Skip countdown state: the seconds left to show and the matching milliseconds.
     * onPrerollStarted sets them from the ad's skiptime or to the defaults of 5 and 5000.
     */
    long skipAdFullTime = 5000L;

    /**
     * Restores the screen when it returns to the foreground. It reports a pending share, rebuilds
     * helpers that are null, reapplies the stored theme colours, reloads the current video at its
     * saved position, reconfigures the analytics plugins and restarts the live poll if it stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();

        comScore.onEnterForeground();

        final PrefsManager localStorage = new PrefsManager(this);

        // A share started from this screen counts for the leaderboard only when a leaderboard user
        // id is stored. The flag is cleared either way.
        if (shareClicked) {
            if (!localStorage.getString("leaderboard_userid", "").equals("")) {
                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbShare", currentVideo, events));
                showLeaderboardPopup("share");
            }
        }
        shareClicked = false;
        // Rebuilt only when null; each new instance gets this activity as its listener so its
        // callbacks land here.
        if (dataFetcher == null) {
            dataFetcher = new DataFetcher(getApplicationContext());
            dataFetcher.setListener(this);
        }

        if (functions == null) {
            functions = new Functions(getApplicationContext());
            functions.setListener(this);
        }

        // After a pause the fragments are refreshed; onRefreshDone later hides the loading overlay
        // that onPause posted.
        if (onPause)
            functions.refreshFragments();

        // Branding and companion ads belong to the video that was showing, so both panels start
        // hidden when the screen returns.
        if (webViewBelowPlayer != null)
            layoutWebViewBelowPlayer.setVisibility(View.GONE);
        if (layoutAdCompanion != null)
            layoutAdCompanion.setVisibility(View.GONE);

        // Restore the stored theme colors before applying them
        Theme.DARK_VIBRANT_BACKGROUND = localStorage.getInt("Theme.DARK_VIBRANT_BACKGROUND", Theme.DARK_VIBRANT_BACKGROUND);
        Theme.VIBRANT_BACKGROUND = localStorage.getInt("Theme.VIBRANT_BACKGROUND", Theme.VIBRANT_BACKGROUND);
        Theme.DARK_VIBRANT_TEXT = localStorage.getInt("Theme.DARK_VIBRANT_TEXT", Theme.DARK_VIBRANT_TEXT);
        Theme.VIBRANT_TEXT = localStorage.getInt("Theme.VIBRANT_TEXT", Theme.VIBRANT_TEXT);

        applyTheme();

        // Chooses the status colours: normal once the splash is gone, then dark if the player
        // panel is visible and maximized, which overrides the first call.
        if (layoutSplash.getVisibility() == View.GONE)
            functions.colorComponentsNormal(this);
        if (draggable_view.getVisibility() == View.VISIBLE && draggable_view.isMaximized())
            functions.colorComponentsDark(this);

        // Two resume cases. If playback was running at pause, the video is reloaded at the saved
        // position without a pause call. Otherwise a loaded video is reloaded at that position and
        // paused.
        if (wasPlayingOnPause && videoPlayer != null)
        {
            if (currentVideo != null) {
                videoPlayer.setVideo(currentVideo, false);
                videoPlayer.seekTo(currentPlayingTime);
            }
            wasPlayingOnPause = false;
        }
        else if (!wasPlayingOnPause && videoPlayer != null && currentVideo != null)
        {
            videoPlayer.setVideo(currentVideo, false);
            videoPlayer.seekTo(currentPlayingTime);
            videoPlayer.pause();

        }

        // Writes the Gemius server prefix into the plugin's own shared preferences on every
        // resume, before the plugin service is started below.
        SharedPreferences prefsGemius = getSharedPreferences("GemiusSharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefsGemius.edit();
        edit.putString("GemiusServerPrefix", "pro");
        edit.apply();

        // Builds the Twitter configuration only when no core exists, or when the config is missing
        // and no token is stored. Key and secret come from string resources.
        if (twitterCore == null || (twitterAuthConfig == null && localStorage.getString("twitter_token","").equals(""))) {
            twitterAuthConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
            twitterCore = new TwitterCore(twitterAuthConfig);
        }

        // Starts the Gemius plugin service with its identifier extra on each resume.
        Intent i = new Intent(this, MobilePlugin.class);
        i.putExtra("GemiusIdentifier", "YOUR_GEMIUS_IDENTIFIER");
        startService(i);

        // onPause cancels the live timer and clears timerWorks, so polling restarts here at
        // ttlLive intervals once channel details have set a non-zero interval. On the first resume
        // ttlLive is still 0 and nothing starts.
        if (!timerWorks && ttlLive != 0) {
            liveTimer = new Timer();
            liveTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    liveDataFetcher.fetchLiveDetails(false);
                }
            }, 0, ttlLive);
        }
    }

    /**
     * Any returning activity sets seeAllActivity. Only a result that follows a twitter companion
     * login, marked by REQUEST_TWITTER 11, is forwarded to the Twitter auth client, and the marker
     * is reset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        seeAllActivity = true;
        if (REQUEST_TWITTER == 11) {
            REQUEST_TWITTER = 10;
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Stops work when the screen leaves the foreground. It clears the VNET launch hints, arms the
     * loading overlay, stops live polling and pauses a playing video, remembering its position for
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // VNET_HOST and VNET_AD are read when AdManager is first built, and VNET_HOST again in the
        // splash handler. Clearing them here makes them apply to a single launch.
        localStorage.save("VNET_HOST", "");
        localStorage.save("VNET_AD", "");

        // Read by the delayed overlay runnable below, by onResume and by onRefreshDone.
        onPause = true;

        // Show the loading overlay shortly after pausing, unless onRefreshDone came first; its
        // empty click listener swallows touches
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onPause)
                    layoutLiveLoading.setVisibility(View.VISIBLE);
                layoutLiveLoading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        }, 500);

        comScore.onExitForeground();

        // Clearing timerWorks lets onResume start a new poll.
        if (liveTimer != null) {
            liveTimer.cancel();
            timerWorks = false;
        }

        // The position is saved even when the video is paused, so onResume can seek back to it.
        // Only a playing video ends the logger session and sets wasPlayingOnPause.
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

    @Override
    protected void onDestroy()
    {
        // The splash timer is cancelled when the splash goes; a screen closed before that stops it
        // here.
        splashCountdownTimer.cancel();
        super.onDestroy();
    }



    /**
     * Builds the screen and starts the startup chain: helpers, splash, the ad id request,
     * AdManager with its banner handler, and finally prepareActivity for the remaining views.
     * Channel data arrives later through the DataFetcher callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The Facebook SDK is initialised with the application context before the activity's own
        // setup runs.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts locked to portrait; the player panel's maximize handler later frees rotation to
        // the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // permitAll lifts every StrictMode thread check, such as disk and network access on the
        // main thread, for this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Published for other classes before any view or helper is built.
        instance = this;
        // Each ad format name is paired with its zone id string, and the map goes to every
        // AdManager constructor below.
        adZoneIds = new HashMap<>();
        /* BANNER ZONE IDS */
        adZoneIds.put("Banner320x50", "52282");
        adZoneIds.put("Banner320x100", "52350");
        adZoneIds.put("GoogleBanner320x50", "52376");
        adZoneIds.put("GoogleBanner320x100", "52387");

        /* VIDEO ZONE IDS */
        adZoneIds.put("ContentBranding", "52374");
        adZoneIds.put("Companion", "52340");
        adZoneIds.put("Masthead", "52342");
        adZoneIds.put("Postroll", "52347");
        adZoneIds.put("Preroll", "52285");


        // The splash views and animations are bound first because the splash stays on screen while
        // the rest of startup runs.
        progressBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        myBlinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink_splash);
        myFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        tfMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");

        tfRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        splashImage = (ImageView) findViewById(R.id.splashImage);
        layoutSplash = (RelativeLayout) findViewById(R.id.layoutSplash);
        loadingText = (TextView) findViewById(R.id.loadingText);
        splashIcon = (ImageView) findViewById(R.id.splashIcon);

        // Fresh helpers for this instance; the static fields keep them reachable from other
        // classes.
        localStorage = new PrefsManager(this);
        functions = new Functions(getApplicationContext());
        functions.setListener(this);


        dataFetcher = new DataFetcher(getApplicationContext());
        dataFetcher.setListener(this);

        functions.colorComponentsDark(this);

        // With no stored VIRGUL_ID the task asks for a new user id; otherwise it is given the
        // stored id and sends the app request instead.
        VirgulTask task = new VirgulTask(client, localStorage, getApplicationContext());
        task.localStorage = new PrefsManager(getApplicationContext());
        task.context = getApplicationContext();
        if (localStorage.getString("VIRGUL_ID", "").equals("")) {
            task.execute("http://ads.example/nuser");
        } else {
            task.noktaId = localStorage.getString("VIRGUL_ID", "");
            task.execute("http://ads.example/mobileApps?app=android");
        }


        if (twitterCore == null || (twitterAuthConfig == null && localStorage.getString("twitter_token", "").equals(""))) {
            twitterAuthConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
            twitterCore = new TwitterCore(twitterAuthConfig);
        }


        // On tablets the progress bar is lifted 600 px from the bottom.
        if (Functions.isTablet(this)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar3.getLayoutParams();
            params.setMargins(0, 0, 0, 600);
            progressBar3.setLayoutParams(params);
        }


        // Without a network the error toast shows and the activity closes after 4 s; the rest of
        // onCreate still runs in the meantime.
        if (!functions.isNetworkAvailable()) {
            functions.showConnectionErrorToast(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 4000);
        }


        // The same resource gives both the splash icon, with rounded corners of 25, and the
        // blurred full-screen backdrop.
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.splash_bg);

        splashIcon.setImageBitmap(
                ImageHelper.getRoundedCornerBitmap(image, 25));


        splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        splashImage.setImageBitmap(FastBlur.blurImage(image, 100));

        splashText = (TextView) findViewById(R.id.splashText);
        splashText.setText(getResources().getString(R.string.app_name));
        splashText.setTypeface(tfMedium);

        loadingText.setTypeface(tfMedium);
        loadingText.startAnimation(myBlinkAnimation);


            /*
            SPLASH COUNTDOWN TIMER IS BEING STARTED
             */
        splashCountdownTimer = new Timer();
        // Example: if the splash hides about 7 s after this point, startTime is near 7000 and the
        // splash handler reports the 5 to 10 second bucket.
        splashCountdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                startTime = startTime + 500;
            }
        }, 0, 500);

        // adManager is static, so only the first MainActivity in the process builds it; every
        // instance registers its own launch listener.
        if (adManager == null) {

            if (localStorage.getString("VNET_AD", "").equals("")) {
                adManager = new AdManager("", "", MainActivity.this, client, this, localStorage, adZoneIds);
            } else {

                if (localStorage.getString("VNET_HOST", "").equals("home")) {
                    adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), MainActivity.this, client, this, localStorage, adZoneIds);
                } else {
                    adManager = new AdManager(localStorage.getString("VNET_HOST", ""), localStorage.getString("VNET_AD", ""), MainActivity.this, client, this, localStorage, adZoneIds);
                }
            }
        }

            // Handles the startup ad answer. Banner formats have a fixed priority: Banner320x50,
            // then Banner320x100, then GoogleBanner320x50, then GoogleBanner320x100, each taken
            // only when no earlier format is anywhere in the list. For example, a list holding
            // GoogleBanner320x50 and Banner320x100 yields only the Banner320x100.
            adManager.setRequestListener(new AdManager.Listener() {
                @Override
                public void onResponse(final ArrayList<Object> objects) {


                    // The non-empty, empty and failure paths each end by requesting event details
                    // on the UI thread, which continues the startup chain.
                    if (objects.size() > 0) {


                        for (int i = 0; i < objects.size(); i++) {
                            final int finalI = i;
                            // The banner fields are written inside runnables posted to the UI
                            // thread, and finalI carries the loop index into each of them.
                            if (objects.get(i) instanceof Banner320x50) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        banner320x50 = (Banner320x50) objects.get(finalI);

                                        adBanner = new Item.AdBanner();
                                        adBanner.type = "Banner320x50";
                                        adBanner.isGoogleAd = false;
                                        adBanner.isClicked = false;
                                        adBanner.url = banner320x50.url;

                                    }
                                });
                            }

                            if (objects.get(i) instanceof Banner320x100 && !functions.containsInstance(objects, Banner320x50.class)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        banner320x100 = (Banner320x100) objects.get(finalI);
                                        adBanner = new Item.AdBanner();
                                        adBanner.type = "Banner320x100";
                                        adBanner.isGoogleAd = false;
                                        adBanner.isClicked = false;
                                        adBanner.url = banner320x100.url;
                                    }
                                });
                            }


                            if (objects.get(i) instanceof GoogleBanner320x50
                                    && !functions.containsInstance(objects, Banner320x50.class)
                                    && !functions.containsInstance(objects, Banner320x100.class)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        googleBanner320x50 = (GoogleBanner320x50) objects.get(finalI);
                                        adBanner = new Item.AdBanner();
                                        adBanner.type = "GoogleBanner320x50";
                                        adBanner.isGoogleAd = true;
                                        adBanner.click = googleBanner320x50.click_url;
                                        adBanner.impression = googleBanner320x50.imp_url;
                                        adBanner.code = googleBanner320x50.ad_id;
                                    }
                                });
                            }

                            if (objects.get(i) instanceof GoogleBanner320x100
                                    && !functions.containsInstance(objects, Banner320x50.class)
                                    && !functions.containsInstance(objects, Banner320x100.class)
                                    && !functions.containsInstance(objects, GoogleBanner320x50.class)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        googleBanner320x100 = (GoogleBanner320x100) objects.get(finalI);
                                        adBanner = new Item.AdBanner();
                                        adBanner.type = "GoogleBanner320x100";
                                        adBanner.isGoogleAd = true;
                                        adBanner.click = googleBanner320x100.click_url;
                                        adBanner.impression = googleBanner320x100.imp_url;
                                        adBanner.code = googleBanner320x100.ad_id;
                                    }
                                });
                            }

                            // A masthead is recognised, but its posted runnable does nothing.
                            if (objects.get(i) instanceof Masthead) {


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });


                            }

                            // Fetch event details once the last ad object has been handled.
                            if (i == objects.size() - 1) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dataFetcher.fetchEventDetails();
                                    }
                                });
                            }
                        }


                    } else {

                        // No ads: the startup chain continues at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dataFetcher.fetchEventDetails();
                            }
                        });
                    }


                }

                @Override
                public void adDataLoad(long duration) {

                }

                // onError leaves the startup chain where it is; only onResponse and onFailure
                // continue it.
                @Override
                public void onError() {

                }

                @Override
                public void onFailure() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataFetcher.fetchEventDetails();
                        }
                    });
                }
            });


        // With the listener in place, the initial requests go out and the home page VAST check
        // starts with the channel id; prepareActivity then binds the remaining views.
        adManager.initialInformationRequests();
        adManager.checkVAST("", "anasayfa", "anasayfa", null, 1, getResources().getString(R.string.channel_id));

        prepareActivity();
    }


    /**
     * Configures the search action: a collapsible action view, the hint, this activity as query
     * listener and the search IME action. Collapsing leaves search mode, hides the keyboard, and
     * 300 ms later brings back the pager and puts the weekly list back into the result list.
     */
    private void setupSearchView(MenuItem searchItem) {


        searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchView.setIconified(true);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {


                searchActive = false;

                InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        listSearchResults.setVisibility(View.GONE);
                        txtSearchTitle.setVisibility(View.GONE);


                        pagerSlidingTabStrip.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);


                        listSearchResults.clearChoices();

                        txtsearchError.setVisibility(View.GONE);
                        // The weekly list is restored only once it has been fetched; until then
                        // the result list keeps whatever adapter it had.
                        if (weeklyMostWatchedAdapter != null) {
                            listSearchResults.setAdapter(weeklyMostWatchedAdapter);
                            weeklyMostWatchedAdapter.notifyDataSetChanged();
                        }

                    }
                }, 300);


                return true;
            }
        });
    }


    /**
     * Handles the toolbar actions. Search hides the pager at once and shows the weekly list with
     * its title 200 ms later; live shows the loading overlay and opens the live screen when live
     * data is present; about opens the contact screen. super is called for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_search:

                // searchActive changes how onBackPressed treats the next press.
                searchActive = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtSearchTitle.setVisibility(View.VISIBLE);
                        listSearchResults.setVisibility(View.VISIBLE);
                    }
                }, 200);


                pagerSlidingTabStrip.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);

                functions.sendScreenAnalyticsPage("search");
                functions.sendEventAnalytics("options", "click_search_button");

                setupSearchView(item);
                break;


            // The overlay covers the screen while the live screen opens; goToLive opens nothing
            // when live data or channel details are missing.
            case R.id.itemLive:

                functions.sendEventAnalytics("options", "click_live_button");
                layoutLiveLoading.setVisibility(View.VISIBLE);
                layoutLiveLoading.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Consumes clicks so the views behind the loading overlay don't receive them.
                    }
                });


                goToLive();
                break;


            case R.id.itemAbout:
                functions.sendEventAnalytics("options", "click_contactandabout_button");
                startActivity(new Intent(this, ContactAboutActivity.class));
                break;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the toolbar menu and keeps the search and live items in fields, since channel
     * details and live results later hide or show them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_activity_main, menu);

        searchItem = menu.findItem(R.id.action_search);
        liveItem = menu.findItem(R.id.itemLive);
        searchView = (SearchView) searchItem.getActionView();

        setupSearchView(searchItem);

        // Links the SearchView to this activity's searchable configuration from the SearchManager.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(this.getComponentName());
        searchView.setSearchableInfo(info);
        return true;
    }

    /**
     * Entry point for list clicks, used by the list under the player and open to other callers. It
     * stores the playlist, index and video in the static fields, then on the UI thread hides the
     * companion and starts a fetch. A user list keeps its order and fetches the video's details at
     * once; any other list pauses the player and fetches similar videos, whose result becomes the
     * new list before details are fetched.
     */
    public void showListFromListView(Item.Playlist currentPlaylist, Item.Video currentVideo, int index) {

        MainActivity.currentPlaylist = currentPlaylist;
        MainActivity.currentIndex = index;
        MainActivity.currentVideo = currentVideo;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (layoutAdCompanion != null) {
                    layoutAdCompanion.setVisibility(View.GONE);
                }

                if (MainActivity.currentPlaylist.isUserList) {


                    playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, MainActivity.currentPlaylist, MainActivity.currentIndex);
                    playlistModeAdapter.notifyDataSetChanged();
                    // The list scrolls so the selected entry sits at the top.
                    listBottomPlayer.setAdapter(playlistModeAdapter);
                    listBottomPlayer.setSelectionFromTop(MainActivity.currentIndex, 0);
                    dataFetcher.fetchVideoDetails(MainActivity.currentVideo);

                } else {
                    if (videoPlayer != null) {
                        videoPlayer.pause();
                        videoPlayer.hideControls();
                    }
                    dataFetcher.fetchVideoSimilars(MainActivity.currentVideo, true, false);
                }
            }
        });
    }

    /**
     * Consumes the release of the hardware menu key so it never reaches the default handling;
     * every other key goes to the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        int keycode = event.getKeyCode();
        int action = event.getAction();
        if (keycode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_UP) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Colours the toolbar, channel name and tab strip from the Theme statics. onResume restores
     * those statics from preferences before calling this, and onChannelDetailsParsed calls it
     * after building the tabs.
     */
    private void applyTheme() {

        toolbar_main.setBackgroundColor(Theme.DARK_VIBRANT_BACKGROUND);
        txtChannelName.setTextColor(Theme.DARK_VIBRANT_TEXT);

        pagerSlidingTabStrip.setBackgroundColor(Theme.DARK_VIBRANT_BACKGROUND);
        pagerSlidingTabStrip.setTextColor(Theme.DARK_VIBRANT_TEXT);
        pagerSlidingTabStrip.setIndicatorColor(Theme.VIBRANT_BACKGROUND);
    }
    /**
     * Advances to the next entry of currentPlaylist, wrapping to the start, and loads it. User
     * lists fetch the next video's details directly; other lists fetch its similar videos, which
     * then replace the playlist. Runs after content completion, after a skipped, completed or
     * clicked postroll, and for the next button.
     */
    @Override
    public void onNextandCompleteEvent() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                functions.sendScreenAnalyticsRandom("video_start", "player");
                // Example: with 5 entries and currentIndex 4 the index wraps to 0; with
                // currentIndex 2 it becomes 3.
                if (currentIndex + 1 == currentPlaylist.objects.size()) {
                    currentIndex = 0;
                    playlistModeAdapter.notifyDataSetChanged();
                } else {
                    currentIndex++;
                    playlistModeAdapter.notifyDataSetChanged();
                }
                if (layoutAdCompanion != null)
                    layoutAdCompanion.setVisibility(View.GONE);
                // A new adapter is built so the highlight follows the new index, and the list
                // scrolls to it.
                if (currentPlaylist.isUserList) {
                    playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, currentPlaylist, currentIndex);
                    videoPlayer.hideControls();
                    playlistModeAdapter.notifyDataSetChanged();
                    listBottomPlayer.setAdapter(playlistModeAdapter);
                    listBottomPlayer.setSelectionFromTop(currentIndex, 0);
                    if (currentPlaylist.objects.get(currentIndex) instanceof Item.Video) {
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoDetails((Item.Video) currentPlaylist.objects.get(currentIndex));
                    } else {
                        // Only one non-video entry is skipped here, wrapping past the last. The
                        // entry after it is cast straight to Item.Video, so two non-video entries
                        // in a row would end in a ClassCastException.
                        currentIndex = (currentIndex + 1) % currentPlaylist.objects.size();
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoDetails((Item.Video) currentPlaylist.objects.get(currentIndex));
                    }
                } else {
                    if (currentPlaylist.objects.get(currentIndex) instanceof Item.Video) {
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoSimilars((Item.Video) currentPlaylist.objects.get(currentIndex), true, false);
                    } else {
                        currentIndex = (currentIndex + 1) % currentPlaylist.objects.size();
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoSimilars((Item.Video) currentPlaylist.objects.get(currentIndex), true, false);
                    }
                }
            }
        });
    }
    /**
     * Hides the background, cancels and hides any leaderboard popup, then sizes the player's top
     * view to the whole display, such as 1920 by 1080 px on a landscape phone, and tells the
     * player to show its fullscreen branding.
     */
    public void enableFullscreen() {
        backgroundLayout.setVisibility(View.GONE);
        if (leaderboardPopupHandler != null) {
            leaderboardPopupHandler.removeCallbacksAndMessages(null);
            if (leaderboardPopupLayout.getVisibility() == View.VISIBLE)
                leaderboardPopupLayout.setVisibility(View.GONE);
        }
        videoPlayer.hideControls();
        isFullScreen = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.draggable_top_view).getLayoutParams();
        params.height = metrics.heightPixels;
        params.width = metrics.widthPixels;
        draggable_view.setTopViewHeight(params.height);
        draggable_top_view.setLayoutParams(params);
        videoPlayer.showBelrotoBranding(isFullScreen);
    }
    /**
     * Returns the panel to its normal top height, 800 on tablets or the top_fragment_height
     * dimension elsewhere, tells the player the branding mode and shows the background again.
     */
    public void disableFullscreen() {
        videoPlayer.hideControls();
        isFullScreen = false;
        if (Functions.isTablet(this))
            draggable_view.setTopViewHeight(800);
        else
            draggable_view.setTopViewHeight((int) getResources().getDimension(R.dimen.top_fragment_height));
        videoPlayer.showBelrotoBranding(isFullScreen);
        backgroundLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Shares the current video straight to the one app named by the channel's shareButton setting.
     * Each case sets shareClicked before launching, so onResume can report the share, and clears
     * it again with a toast when the app is not installed.
     */
    public void shareFeaturedAction() {
        // The share target comes from the channel details. A value other than the four cases
        // below does nothing. A null value makes the switch throw.
        currentSocial = CD.channelDetailsObject.get("shareButton");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        switch (currentSocial) {
            case "whatsapp":
                functions.sendEventAnalytics("share", "direct_whatsapp_click");
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.whatsapp");
                // The WhatsApp text holds the title, the short video link, then the app name and
                // the WhatsApp download link.
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - http://share.example/" +
                        currentVideo.videoObjectsString.get("id") + " " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_whatsapp);
                try {
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Whatsapp bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
            // Facebook targets get the bare video link only.
            case "facebook":
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.katana");
                functions.sendEventAnalytics("share", "direct_facebook_click");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                try {
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Facebook bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
            case "twitter":
                functions.sendEventAnalytics("share", "direct_twitter_click");
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.twitter.android");
                PrefsManager prefs = new PrefsManager(MainActivity.this);
                // Three texts are possible: no stored social.twitter, a stored value under 5
                // characters, or one of 5 or more, which adds the channel's handle before the
                // fixed mention.
                if (prefs.getString("social.twitter", null) != null) {
                    // A stored value shorter than 5 characters counts as no handle, and only
                    // @videochannel is added.
                    if (prefs.getString("social.twitter", "").length() >= 5) {
                        String twt = prefs.getString("social.twitter", "");
                        if (twt != null && twt.length() > 0) {
                            // The channel's handle is the last path segment of its Twitter URL,
                            // or the whole value when it has no "/"
                            int lastIndex = twt.lastIndexOf("/");
                            String handle = twt.substring(lastIndex + 1, twt.length());
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                    currentVideo.videoObjectsString.get("id") + " Uygulamayı Indir: " + app_share_twitter + " @" + handle + " @videochannel");
                        }
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                currentVideo.videoObjectsString.get("id") + " Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                    }
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                            currentVideo.videoObjectsString.get("id") + " Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                }
                try {
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Twitter bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
            case "fbmessenger":
                functions.sendEventAnalytics("share", "direct_facebook_messenger_click");
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.orca");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                try {
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Facebook Messenger bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    /**
     * Builds a chooser from an e-mail intent plus one LabeledIntent per installed text-sharing app
     * whose package name matches a known network, so each app receives its own text. shareClicked
     * is set after the chooser starts, whatever the user then picks.
     */
    private void shareAction() {
        functions.sendEventAnalytics("share", "universal_click");
        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") +
                " - " + "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentVideo.videoObjectsString.get("title"));
        emailIntent.setType("message/rfc822");
        // sendIntent is only used to list the apps that accept plain text; it is not launched
        // itself.
        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        final Intent openInChooser = Intent.createChooser(emailIntent, currentVideo.videoObjectsString.get("title") +
                " - " + "http://share.example/" + currentVideo.videoObjectsString.get("id"));
        // Each app that accepts a plain text share appears here; only packages whose names contain
        // one of the tested substrings become labelled entries, and the rest are left to the
        // chooser's own list for the e-mail intent.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each supported share target with its own text in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // The platform mail app becomes the target of the base e-mail intent instead of
            // getting a labelled entry.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook") ||
                    packageName.contains("mms") || packageName.contains("android.gm") ||
                    packageName.contains("whatsapp")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Package names are matched by substring and the first matching branch sets the
                // text. A facebook package other than the two named ones gets an entry without any
                // extra text.
                if (packageName.contains("twitter")) {
                    PrefsManager prefs = new PrefsManager(MainActivity.this);
                    if (prefs.getString("social.twitter", null) != null) {
                        if (prefs.getString("social.twitter", "").length() >= 5) {
                            String twt = prefs.getString("social.twitter", "");
                            if (twt != null && twt.length() > 0) {
                                int lastIndex = twt.lastIndexOf("/");
                                String handle = twt.substring(lastIndex + 1, twt.length());
                                intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                        currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @" + handle + " @videochannel");
                            }
                        } else {
                            intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                    currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                        }
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                    }
                } else if (packageName.contains("com.facebook.orca")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                } else if (packageName.contains("com.facebook.katana")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " +
                            "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                            " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_sms);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " +
                            "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                            " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_gmail);
                    intent.putExtra(Intent.EXTRA_SUBJECT, currentVideo.videoObjectsString.get("title"));
                    intent.setType("message/rfc822");
                } else if (packageName.contains("whatsapp")) {
                    intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " +
                            "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                            " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_whatsapp);
                }
                // The entry keeps the app's own label and icon, so the chooser shows it as that
                // app.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
        shareClicked = true;
    }
    /**
     * Pauses the player and shows a title-less dialog with five stars and two text buttons. Any
     * star fills itself and those before it, then after 500 ms closes the dialog and opens the
     * store. The rate button does the same at once, and remind later only closes it. Every close
     * sends the close event through the dismiss listener.
     */
    public void showRatingDialogBox() {
        functions.sendEventAnalytics("rating_popup", "impression");
        if(videoPlayer != null) {
        videoPlayer.pause();
        }
        // The transparent window background lets the dialog layout's own shape show.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_rating);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                functions.sendEventAnalytics("rating_popup", "close");
            }
        });
        final TextView txtHelpUs = (TextView) dialog.findViewById(R.id.txtHelpUs);
        final TextView txtRateUs = (TextView) dialog.findViewById(R.id.txtRateUs);
        final TextView txtRate = (TextView) dialog.findViewById(R.id.txtRate);
        final TextView txtRemindLater = (TextView) dialog.findViewById(R.id.txtRemindLater);
        final ImageView imgStarOne = (ImageView) dialog.findViewById(R.id.imgStarOne);
        final ImageView imgStarTwo = (ImageView) dialog.findViewById(R.id.imgStarTwo);
        final ImageView imgStarThree = (ImageView) dialog.findViewById(R.id.imgStarThree);
        final ImageView imgStarFour = (ImageView) dialog.findViewById(R.id.imgStarFour);
        final ImageView imgStarFive = (ImageView) dialog.findViewById(R.id.imgStarFive);
        txtHelpUs.setTypeface(tfRegular);
        txtRateUs.setTypeface(tfMedium);
        txtRemindLater.setTypeface(tfMedium);
        txtRate.setTypeface(tfMedium);
        // The prompt text comes from the channel's settings.rating.text.
        txtHelpUs.setText(CD.channelDetailsObject.get("settings.rating.text"));
        imgStarOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        imgStarTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        imgStarThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                imgStarThree.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        imgStarFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                imgStarThree.setImageResource(R.drawable.ic_star_filled);
                imgStarFour.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        // The fifth star sends its click event before the delay and the others after it; the
        // outcome is the same.
        imgStarFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                functions.sendEventAnalytics("rating_popup", "click_stars");
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                imgStarThree.setImageResource(R.drawable.ic_star_filled);
                imgStarFour.setImageResource(R.drawable.ic_star_filled);
                imgStarFive.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        txtRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                functions.sendEventAnalytics("rating_popup", "click_rate");
                dialog.dismiss();
                launchMarket();
            }
        });
        txtRemindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                functions.sendEventAnalytics("rating_popup", "click_remind_later");
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Opens this app's store page through the market scheme and falls back to the web page when no
     * app handles that scheme.
     */
    private void launchMarket() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack and MULTIPLE_TASK lets it open
        // in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    /**
     * Binds the views and wires their listeners: the metaball social filter, the pager page
     * listener, the result lists, the draggable player panel and the orientation listener. It runs
     * once at the end of onCreate, so the views used by the DataFetcher callbacks exist before
     * channel data arrives.
     */
    public void prepareActivity() {
        metaballMenu = (MetaballMenu) findViewById(R.id.metaball_menu);
        menuImageView1 = ((MetaballMenuImageView) findViewById(R.id.menuitem1));
        menuImageView2 = ((MetaballMenuImageView) findViewById(R.id.menuitem2));
        menuImageView3 = ((MetaballMenuImageView) findViewById(R.id.menuitem3));
        menuImageView4 = ((MetaballMenuImageView) findViewById(R.id.menuitem4));
        menuImageView5 = ((MetaballMenuImageView) findViewById(R.id.menuitem5));
        // Each menu item picks a network filter for the social feed fragment; the analytics then
        // report the filter the fragment holds.
        metaballMenu.setMenuClickListener(new MetaballMenu.MetaballMenuClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.menuitem1:
                        if (socialFeedFragment != null) {
                            socialFeedFragment.setCurrentSocial("all");
                        }
                        break;
                    case R.id.menuitem2:
                        if (socialFeedFragment != null) {
                            socialFeedFragment.setCurrentSocial("twitter");
                        }
                        break;
                    case R.id.menuitem3:
                        if (socialFeedFragment != null) {
                            socialFeedFragment.setCurrentSocial("facebook");
                        }
                        break;
                    case R.id.menuitem4:
                        if (socialFeedFragment != null) {
                            socialFeedFragment.setCurrentSocial("instagram");
                        }
                        break;
                    case R.id.menuitem5:
                        if (socialFeedFragment != null) {
                            socialFeedFragment.setCurrentSocial("belroto");
                        }
                        break;
                }

                if (socialFeedFragment != null) {
                    functions.sendScreenAnalyticsPage("feed/" + socialFeedFragment.getCurrentSocial() + "_tab");
                    functions.sendEventAnalytics("social_feed", socialFeedFragment.getCurrentSocial() + "_tab_click");
                }
            }
        });

        top_view = (LinearLayout) findViewById(R.id.top_view);

        leaderboardPopupCloseImageView = (ImageView) findViewById(R.id.leaderboardPopupCloseImageView);
        leaderboardPopupMessageTextView = (TextView) findViewById(R.id.leaderboardPopupMessageTextView);
        leaderboardPopupTitleTextView = (TextView) findViewById(R.id.leaderboardPopupTitleTextView);
        leaderboardPopupLayout = (RelativeLayout) findViewById(R.id.leaderboardPopupLayout);

        // The metaball menu stays hidden until the social feed page is selected.
        metaballMenu.setVisibility(View.GONE);

        webViewCompanion = (WebView) findViewById(R.id.webViewCompanion);
        prerollTimer = new Timer();
        format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        symbols = format.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        format.setDecimalFormatSymbols(symbols);

        imgButtonWebViewBelowPlayerClose = (ImageButton) findViewById(R.id.imgButtonWebViewBelowPlayerClose);
        layoutWebViewBelowPlayer = (RelativeLayout) findViewById(R.id.layoutWebViewBelowPlayer);

        layoutLiveLoading = (RelativeLayout) findViewById(R.id.layoutLiveLoading);
        overlayCompanion = findViewById(R.id.overlayCompanion);
        layoutAdCompanion = (RelativeLayout) findViewById(R.id.layoutAdCompanion);

        webViewBelowPlayer = (WebView) findViewById(R.id.webViewBelowPlayer);
        backgroundLayout = (RelativeLayout) findViewById(R.id.backgroundLayout);
        draggable_top_view = (RelativeLayout) findViewById(R.id.draggable_top_view);
        draggable_bottom_view = (RelativeLayout) findViewById(R.id.draggable_bottom_view);
        drag_layout = (DragTopLayout) findViewById(R.id.drag_layout);
        imgCover = (ImageView) findViewById(R.id.imgCover);
        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        txtChannelName = (TextView) findViewById(R.id.txtChannelName);

        searchView = (SearchView) findViewById(R.id.action_search);
        toolbar_main = (Toolbar) findViewById(R.id.toolbar_main);

        //initialize identifiers
        GCM = GoogleCloudMessaging.getInstance(getApplicationContext());
        listBottomPlayer = (ListView) findViewById(R.id.listSimilarVideos);
        imgbtnShare = (ImageView) findViewById(R.id.imgbtnShare);
        imgbtnShareFeatured = (ImageView) findViewById(R.id.imgbtnShareFeatured);
        txtVideoTitleBig = (TextView) findViewById(R.id.txtVideoTitleBig);
        txtsearchError = (TextView) findViewById(R.id.txtsearchError);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        txtSearchTitle = (TextView) findViewById(R.id.txtSearchTitle);
        layoutVideoInfoBig = (RelativeLayout) findViewById(R.id.layoutVideoInfoBig);
        listSearchResults = (ListView) findViewById(R.id.listSearchResults);
        txtSearchTitle = (TextView) findViewById(R.id.txtSearchTitle);
        pagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        videoPlayer = (BelrotoVideoPlayer) findViewById(R.id.videoPlayer);

        in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        draggable_view = (DraggableView) findViewById(R.id.draggable_view);
        // The toolbar becomes the action bar, so onCreateOptionsMenu inflates into it.
        setSupportActionBar(toolbar_main);

        imgBackgroundView = (ImageSwitcher) findViewById(R.id.imgBackgroundView);

        // The player is initialised before the panel is hidden; the panel stays gone until the
        // first video data arrives.
        videoPlayer.setBackgroundColor(Color.TRANSPARENT);
        videoPlayer.initializePlayer();
        videoPlayer.initializeCustomPlayer();

        // Search results and the panel start hidden; the options menu and onVideoDataFetched show
        // them.
        listSearchResults.setVisibility(View.GONE);
        txtSearchTitle.setVisibility(View.GONE);
        draggable_view.setVisibility(View.GONE);
        draggable_view.initializeTimers();

        // Each image made by the switcher fills it and is center-cropped. The blurred thumbnail
        // from onVideoDataFetched cross-fades in with the in and out animations.
        imgBackgroundView.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // create a new ImageView set it's properties
                ImageView myView = new ImageView(getApplicationContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                myView.setLayoutParams(layoutParams);
                myView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return myView;
            }
        });
        imgBackgroundView.setInAnimation(in);
        imgBackgroundView.setOutAnimation(out);

        // Registers the device for push messages along with the app version code.
        new RegisterApp(getApplicationContext(), GCM, functions.getAppVersionCode(), functions).execute();

        findViewById(R.id.layoutVideoInfoBig).setBackgroundColor(Color.TRANSPARENT);

        txtsearchError.setTypeface(tfMedium);
        txtSearchTitle.setTypeface(tfMedium);
        txtVideoTitleBig.setTypeface(tfMedium);

        // A tap on the minimized panel maximizes it, and player events reach this activity through
        // its listener.
        draggable_view.setClickToMaximizeEnabled(true);
        videoPlayer.setListener(this);

        imgbtnShareFeatured.setOnClickListener(this);
        imgbtnShare.setOnClickListener(this);

        // Page selection drives the metaball menu, screen analytics and the leaderboard refresh.
        // Page 0 is checked first, then the social, leaderboard and survey positions, and any
        // other page counts as a playlist page, such as playlist_2.
        pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pagePosition = position;
                // Every page change asks the leaderboard fragment to change its timeline view.
                if(leaderboardFragment != null) {
                    leaderboardFragment.changeTimelineView();
                }
                if(position == 0) {
                    metaballMenu.startAnimation(out);
                    metaballMenu.setVisibility(View.GONE);
                    functions.sendScreenAnalyticsPage("homepage");

                } else if (socialFeedPosition == position) {
                    if(socialFeedTabsCount > 0) {
                        metaballMenu.startAnimation(in);
                        metaballMenu.setVisibility(View.VISIBLE);
                    }
                    if(socialFeedFragment != null) {
                        functions.sendScreenAnalyticsPage("feed/" + socialFeedFragment.getCurrentSocial() + "_tab");
                    }
                } else if (leaderboardPositionMain == position && leaderboardFragment != null) {
                    metaballMenu.startAnimation(out);
                    metaballMenu.setVisibility(View.GONE);
                    functions.sendScreenAnalyticsPage("leaderboard");
                    leaderboardFragment.fetchLeaderboardAgain();

                } else if (surveyPositionMain == position && surveyFragment != null) {
                    metaballMenu.startAnimation(out);
                    metaballMenu.setVisibility(View.GONE);
                    functions.sendScreenAnalyticsPage("poll");
                } else {
                    metaballMenu.startAnimation(out);
                    metaballMenu.setVisibility(View.GONE);
                    functions.sendScreenAnalyticsPage("playlist_" + position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tapping an entry under the player plays that entry of currentPlaylist through
        // showListFromListView and hides the companion.
        listBottomPlayer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                // The entry is cast to a video, and the list position indexes currentPlaylist
                // directly.
                Item.Video tmpVideo = (Item.Video) currentPlaylist.objects.get(position);

                functions.sendScreenAnalyticsRandom("video_start","list_under_videoplayer");
                functions.sendEventAnalytics("video","list_under_videoplayer_click/video_" + tmpVideo.videoObjectsString.get("id") + "/" + "video_pos_" + position);

                currentVideo = tmpVideo;
                currentIndex = position;
                showListFromListView(currentPlaylist,currentVideo, currentIndex);
                if(layoutAdCompanion != null) {
                    layoutAdCompanion.setVisibility(View.GONE);
                    overlayCompanion.setVisibility(View.GONE);
                }
            }
        });

        // On each touch the drag layout's touch mode follows AttachUtil's check of the list;
        // returning false lets the list handle the touch as well.
        listSearchResults.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                drag_layout.setTouchMode(AttachUtil.isAdapterViewAttach(listSearchResults));
                return false;
            }
        });

        // Result list clicks hide the keyboard, then wait 300 ms before maximizing the panel and
        // starting the fetch.
        listSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                currentIndex = position;
                InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(!draggable_view.isMaximized()) {
                            draggable_view.maximize();
                        }

                        // A visible title means the weekly list is shown; onVideoSearched hides
                        // the title, so a hidden title with search results means a search result
                        // was tapped. Either way the index resets to 0 and similar videos are
                        // fetched, whose handler then fetches the details.
                        if (txtSearchTitle.getVisibility() == View.VISIBLE) {

                            currentVideo = (Item.Video) weeklyMostWatchedPL.objects.get(position);
                            currentIndex = 0;

                            functions.sendScreenAnalyticsRandom("video_start","weekly_most_watched");
                            functions.sendEventAnalytics("video","weekly_most_watched_click/video_" + currentVideo.videoObjectsString.get("id") + "/" + "video_pos_" + position);

                            dataFetcher.fetchVideoSimilars(currentVideo, true, false);

                        } else if (txtSearchTitle.getVisibility() == View.GONE && searchedVideosPL != null) {

                            currentVideo = (Item.Video) searchedVideosPL.objects.get(position);
                            currentIndex = 0;

                            functions.sendScreenAnalyticsRandom("video_start","search_result");
                            functions.sendEventAnalytics("video","search_result_click/video_" + currentVideo.videoObjectsString.get("id") + "/" + "video_pos_" + position);

                            dataFetcher.fetchVideoSimilars(currentVideo, true, false);
                        }
                    }
                }, 300);
            }
        });

        // Panel states drive the status colours, player visibility, the preroll layout and the
        // allowed orientation.
        draggable_view.setDraggableListener(new DraggableListener() {

            @Override
            public void onMaximized() {
                // A maximize that follows a click-to-minimize flag only resets that flag.
                // Otherwise the preroll layout returns while an ad is shown, colours turn dark and
                // rotation is freed to the sensor so turning the device can go fullscreen.
                if (!draggable_view.isClickedMinimize()) {
                    if (videoPlayer != null && prerollShown) {
                        videoPlayer.showPrerollLayout();
                    }
                    if (draggable_view.isMinimized()) {
                        functions.sendEventAnalytics("panel","maximized");
                    }
                    functions.colorComponentsDark(MainActivity.this);
                    videoPlayer.setVisibility(View.VISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    draggable_view.setClickedtoMinimize();
                }
            }

            @Override
            public void onMinimized() {
                if (!draggable_view.isClickedMaximize()) {
                    if (videoPlayer != null && prerollShown) {
                        videoPlayer.hidePrerollLayout();
                    }
                    functions.sendEventAnalytics("panel","minimized");
                    functions.colorComponentsNormal(MainActivity.this);
                    // The player is shown again after 300 ms only when the second view is nearly
                    // transparent, with alpha under 0.15.
                    if (draggable_view.getSecondViewAlpha() < 0.15) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                videoPlayer.setVisibility(View.VISIBLE);
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }, 300);
                    }
                } else {
                    draggable_view.setClickedtoMaximize();
                }
            }

            // Swiping the panel away lets the screen turn off, pauses playback and clears the five
            // back-history lists, so the next video starts a new history. draggableViewGone makes
            // the next video maximize the panel.
            @Override
            public void onClosedToLeft() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                functions.sendEventAnalytics("panel","closed_to_left");
                draggableViewGone = true;

                if (videoPlayer != null) {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
                backPressedVideoAL.clear();
                backIds.clear();
                backPressedPlaylistAL.clear();
                backPressedPositionAL.clear();
                backPressedStatusAL.clear();
            }

            @Override
            public void onClosedToRight() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                functions.sendEventAnalytics("panel","closed_to_right");
                draggableViewGone = true;

                if (videoPlayer != null) {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
                backPressedVideoAL.clear();
                backIds.clear();
                backPressedPlaylistAL.clear();
                backPressedPositionAL.clear();
                backPressedStatusAL.clear();
            }

            // While dragging, the player hides and portrait is forced: from the maximized side
            // once alpha drops under 0.99, from the minimized side once it rises over 0.1.
            @Override
            public void onTouchListener() {

                draggable_view.setSeekBarStatus(videoPlayer.areContolsVisible());

                if (draggable_view.getSecondViewAlpha() < 0.99 && !draggable_view.isMinimized()) {
                    videoPlayer.setVisibility(View.INVISIBLE);

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (draggable_view.isMinimized() && draggable_view.getSecondViewAlpha() > 0.1) {
                    videoPlayer.setVisibility(View.INVISIBLE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void smoothSlide() {
            }

            // Click-driven moves hide the player the same way drags do.
            @Override
            public void clickedToMinimize() {
                videoPlayer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void clickedToMaximize() {
                videoPlayer.setVisibility(View.INVISIBLE);
            }
        });

        // Only rotation 90 in fullscreen is handled. A reading between 200 and 300 arms
        // secondOrientation; once armed, a reading below 100 or above 330 leaves fullscreen.
        // Example: readings 270 then 350 restore portrait, and sensor rotation returns 1 s later.
        // OrientationEventListener reports -1 when the device lies flat, which also counts as
        // below 100.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        break;
                    case Surface.ROTATION_90:
                        if (isFullScreen) {
                            if (orientation > 200 && orientation < 300) {
                                secondOrientation = true;
                            }
                            if ((orientation >= 100 && orientation <= 330) || !secondOrientation) {

                            } else {
                                orientationListener.disable();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                disableFullscreen();
                                secondOrientation = false;
                                forcedFullScreen = false;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    }
                                }, 1000);
                            }
                        }
                        break;
                    case Surface.ROTATION_180:
                        break;
                    case Surface.ROTATION_270:
                        break;
                }
            }
        };
        // Tablets get an 800 px top view, the same value disableFullscreen uses.
        if (Functions.isTablet(this)) {
            draggable_view.setTopViewHeight(800);
        }

    }


    /**
     * Opens the live screen with the channel name and stream status. For an active stream it adds
     * the avatar, stream URL, viewer count, ttl and chat settings: a disabled chat passes its
     * message, an enabled one its room and server, and twitter chat adds the hashtag.
     */
    public void goToLive()
    {
        if (liveDetails != null && CD != null)
        {
            Intent liveIntent = new Intent(this, LiveActivity.class);
            liveIntent.putExtra("channelName", CD.channelDetailsObject.get("urlname"));
            liveIntent.putExtra("streamStatus", liveDetails.getStatus());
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
                if (liveDetails.getChatValues().get("platform").equals("twitter")) {
                    liveIntent.putExtra("chatHashtag", liveDetails.getChatValues().get("hashtag"));
                }
                if (liveDetails.getChatValues().get("status").equals("disabled")) {
                    liveIntent.putExtra("chatMessage", liveDetails.getChatValues().get("message"));
                } else {
                    liveIntent.putExtra("chatRoom", liveDetails.getChatValues().get("room"));
                    liveIntent.putExtra("chatServer", liveDetails.getChatValues().get("server"));
                }
                liveIntent.putExtra("ttl", liveDetails.getTtl());
            }
            // Leaderboard users get the live event reported before the screen opens.
            if (!localStorage.getString("leaderboard_userid", "").equals("")) {
                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbLive", currentVideo, events));
            }
            startActivity(liveIntent);
        }
    }

    /**
     * Follows the new orientation: landscape sets the window fullscreen flag and enlarges the
     * player, portrait clears it and restores the normal layout, each with its own analytics
     * event.
     */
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

    /**
     * Called by the player when playback begins. It keeps the screen on and refreshes the
     * controls; the start reports and the rating count run only when videoStarted was armed by
     * startVideo or an ad end.
     */
    @Override
    public void onVideoStarted(long duration, int startTime) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoPlayer.showBelrotoBranding(isFullScreen);
        videoPlayer.setVideoControls();

        // Start reports go out in order: the start time, the comScore URL, the start event,
        // analytics and, for leaderboard users, the watch event with its popup.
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

            // Marks the content as started after any ad and moves from the armed state to playing,
            // so onVideoCompleted will act once.
            videoPlayer.setPrerollEnded();
            videoStarted = false;
            videoPlaying = true;

            // Example: CDratingPopupVideo 2 and ratingPopupVideo 0. The first counted start gives
            // 1, which is stored; the second gives 2, which is no longer below 2, so the session
            // counter advances or becomes -1 and the dialog shows.
            if (ratingShow) {
                ratingPopupVideo++;
                if (CDratingPopupVideo > ratingPopupVideo) {
                    localStorage.save("settings.rating.video", ratingPopupVideo + "");
                } else {
                    localStorage.save("settings.rating.video", ratingPopupVideo + "");
                    // The session counter is stored as text and read back here as a number.
                    int tmpSession = Integer.parseInt(localStorage.getString("settings.rating.session.tmp", ""));
                    // When the session setting is 1 the counter becomes -1; otherwise it is raised
                    // past the session value, so the splash check does not match it on the next
                    // launch.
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

    /**
     * Reports the completion with the position reached in seconds, then either plays the stored
     * postroll or moves to the next entry.
     */
    @Override
    public void onVideoCompleted() {
        if (videoPlaying) {
            // Hide video controls on complete
            videoPlayer.hideControls();

            videoPlaying = false;
            // Example: a position of 183500 ms is stored as streamtime 183.
            currentVideo.paramsObject.put("streamtime", ""+ (videoPlayer.getCurrentPosition() / 1000));


            // Send complete request
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "complete", currentVideo, events));


            // When videoCompleted is set, postP is played through the preroll view. The skip,
            // complete and click handlers then find it in currentAd and call
            // onNextandCompleteEvent instead of restarting the content.
            if (videoCompleted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adFound = true;
                        start = Calendar.getInstance().getTimeInMillis();
                        currentVideo.paramsObject.put("type", "preroll");
                        functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adStart", currentVideo, events));

                        currentAd = null;
                        currentAd = postP;

                        currentAd.sendImpression();
                        videoPlayer.pause();
                        videoPlayer.showPreroll(postP.mediaFile);
                        videoPlayer.seekTo(0);
                        prerollShown = true;
                        prerollStarted = true;
                    }
                });
            } else {
                onNextandCompleteEvent();
            }
        }

        // Each completion clears keep-screen-on, also when a postroll is starting.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoPlayer.hideControls();
    }

    @Override
    public void onVideoError() {
        // Send failure request
        if (currentVideo != null && currentVideo.videoObjectsString.get("method") != null) {
            // Dash playback failures and all other failures are reported under different event
            // codes, once per video: onVideoDataFetched clears the flag for the next one.
            if (!errorRequestSent) {
                if (currentVideo.videoObjectsString.get("method").equals("dash")) {
                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "V_110", currentVideo, events));
                }
                else
                {
                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "V_102", currentVideo, events));
                }
                errorRequestSent = true;
            }
        }
    }

    /**
     * Next button: reports whether it was pressed in fullscreen, then advances like a completed
     * video.
     */
    @Override
    public void onNextVideoPressed() {
        if (isFullScreen) {
            functions.sendEventAnalytics("player","next_button_fullscreen");
        } else {
            functions.sendEventAnalytics("player","next_button_normal");
        }
        onNextandCompleteEvent();
    }

    /**
     * Toggles fullscreen from the player button. Leaving resets the orientation flags, restores
     * the layout and forces portrait for 1.5 s before sensor rotation returns. Entering forces
     * landscape and enables the orientation listener, and onConfigurationChanged then enlarges the
     * player.
     */
    @Override
    public void onExitEnterFullscreen() {
        if (isFullScreen) {
            forcedFullScreen = false;
            secondOrientation = false;
            disableFullscreen();
            functions.sendEventAnalytics("player","fullscreen_off_click");
            videoPlayer.hideControls();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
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
            orientationListener.enable();
        }
    }

    @Override
    public void onPlayerFailed() {

    }

    /**
     * Toggles HD playback on the player and sends one of four events, by the new state and the
     * screen mode.
     */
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

    /**
     * Minimize button: reports it, hides the player and shrinks the panel.
     */
    @Override
    public void onMinimizeClicked() {
        functions.sendEventAnalytics("panel","minimized_by_player_button");
        videoPlayer.hideControls();
        videoPlayer.setVisibility(View.INVISIBLE);
        draggable_view.minimize();
    }

    /**
     * Skip button on an ad: stops both countdowns, reports the skip with its time, then either
     * moves to the next entry after a postroll or restarts the content from 0 after a preroll.
     */
    @Override
    public void onSkipAdPressed(final int adLength) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPlayer.hideControls();

                if (prerollTimerCD != null) {
                    prerollTimerCD.cancel();
                }
                if (prerollTimerAdCD != null) {
                    prerollTimerAdCD.cancel();
                }

                prerollShown = false;

                currentVideo.paramsObject.put("type", "preroll");
                end = Calendar.getInstance().getTimeInMillis();
                total = end - start;
                // adLength is in milliseconds; for example 7400 gives a skiptime of 7.
                currentVideo.paramsObject.put("skiptime", "" + (adLength / 1000));

                functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adSkipClick", currentVideo, events));

                if (currentAd == postP) {
                    onNextandCompleteEvent();
                    adFound = false;
                } else {
                    videoStarted = true;
                    videoPlayer.cancelTimerQuartile();
                    videoPlayer.pause();
                    videoPlayer.setVideo(currentVideo, false);
                    videoPlayer.seekTo(0);
                    videoPlayer.play();
                }

                videoPlayer.hideControls();

                // A branding panel without a close time, marked by close "null", is hidden when
                // the ad ends.
                if (contentBranding != null && webViewBelowPlayer != null) {
                    if (contentBranding.close.equals("null")) {
                        layoutWebViewBelowPlayer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    //Conditions to start ads are met, start tracking
    public void onPrerollStarted(final long fulltime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // prerollStarted makes this setup run once per ad, since it is cleared at the end.
                // The preroll layout shows only when the panel is not minimized.
                if (prerollStarted) {
                    if (draggable_view.isMinimized()) {
                        videoPlayer.hidePrerollLayout();
                    } else {
                        videoPlayer.showPrerollLayout();
                    }

                    // Start ad countdown
                    prerollTimerAdCD = new Timer();
                    // Every 250 ms the ad's remaining-time text is refreshed from its total
                    // duration in milliseconds.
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
                        // A new ad starts without the hashtag button. An empty hashtag means none.
                        // A null hashtag would throw here.
                        videoPlayer.findViewById(R.id.layoutHashtag).setVisibility(View.GONE);
                        if (!currentAd.hashtag.equals("")) {
                            videoPlayer.showHashtag(currentAd.hashtag_text);
                        }
                        // Countdown example: with no skiptime, ticks at 0 to 4 s show 4, 3, 2, 1
                        // and 0, and the tick at 5 s shows the skip text, resets to 5 and 5000 and
                        // stops the timer. With skiptime "3" the texts are 2, 1 and 0, then the
                        // skip text at 3 s; skiptime "0" shows the skip text on the first tick.
                        if (currentAd.skiptime.equals("")) {
                            // Each ad counts from the 5 s defaults, also after one left early.
                            skipAdFullTime = 5000L;
                            skipAdCount = 5;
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
                        } else {
                            // skiptime holds whole seconds as text; a value that is not a number
                            // throws here.
                            int addTime = Integer.parseInt(currentAd.skiptime);

                            skipAdCount = addTime;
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
                        // The duration bar starts last; a ClassCastException from it is logged and
                        // ignored.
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

    /**
     * An ad played to its end. Only the first call while prerollShown is set acts: it sends the
     * ad's complete trackers, stops the countdowns, then either moves to the next entry after a
     * postroll or starts the content from 0.
     */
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
                    if (prerollTimerAdCD != null) {
                        prerollTimerAdCD.cancel();
                    }

                    if (currentAd == postP) {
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


    /**
     * An ad was tapped: the countdowns and the ad stop, the content is loaded or the list moves on
     * after a postroll, click trackers fire and the click-through URL opens in the ad browser.
     * wasPlayingOnPause makes onResume reload the content without pausing it when the browser
     * closes.
     */
    @Override
    public void onPrerollClicked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prerollTimerCD != null) {
                    prerollTimerCD.cancel();
                }
                if (prerollTimerAdCD != null) {
                    prerollTimerAdCD.cancel();
                }

                prerollShown = false;

                videoPlayer.cancelTimerQuartile();
                videoPlayer.pause();
                wasPlayingOnPause = true;

                if (currentAd == postP) {
                    onNextandCompleteEvent();
                    adFound = false;
                } else {
                    videoStarted = true;
                    videoPlayer.setVideo(currentVideo, false);
                }

                if (currentAd != null) {
                    if (currentAd.clickTrackings != null && !(currentAd.clickTrackings.size() == 0)) {
                        currentAd.sendClickTrackings();
                    }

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


    /**
     * The ad's hashtag button: ends the ad and loads the content if an ad is shown, sends the
     * hashtag click tracker asynchronously, then opens the tweet composer with the hashtag.
     */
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
                // The tracking call only needs to reach the server; its response body is closed
                // unread and failures are ignored.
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
                        response.body().close();
                    }
                });
                // Fabric is started with the Twitter core and composer kits each time a tweet is
                // composed.
                Fabric.with(MainActivity.this, twitterCore, new TweetComposer());
                TweetComposer.Builder builder = new TweetComposer.Builder(MainActivity.this).text(currentAd.hashtag);
                builder.show();
            }
        });
    }


    /**
     * Quartile events go to the ad's trackers while an ad is shown and to the player event URL
     * otherwise; the midpoint and third quartile below split the same way.
     */
    @Override
    public void onFirstQuartile() {

        if (currentAd != null && prerollShown) {
            currentAd.sendFirstQuartile();
        }
        else
        {
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "firstQuartile", currentVideo, events));
        }

    }

    @Override
    public void onMidpoint() {
        if (currentAd != null && prerollShown == true) {
            currentAd.sendMidpoint();
        } else {
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "midPoint", currentVideo, events));
        }
    }

    @Override
    public void onThirdQuartile() {
        if (currentAd != null && prerollShown == true) {
            currentAd.sendThirdQuartile();
        } else {
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "thirdQuartile", currentVideo, events));
        }
    }

    /**
     * Play keeps the screen on and pause lets it turn off; both report the screen mode.
     */
    @Override
    public void onPlayClicked() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Analytics event
        if (isFullScreen) {
            functions.sendEventAnalytics("player", "play_button_fullscreen");
        } else {
            functions.sendEventAnalytics("player", "play_button_normal");
        }
    }

    @Override
    public void onPauseClicked() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Analytics event
        if (isFullScreen) {
            functions.sendEventAnalytics("player", "pause_button_fullscreen");
        } else {
            functions.sendEventAnalytics("player", "pause_button_normal");
        }
    }


    /**
     * Player share buttons: each sends its analytics event, targets one app package with its text,
     * sets shareClicked for onResume and, when the app is missing, clears it and shows a toast.
     */
    @Override
    public void onWhatsAppClicked() {

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        // Analytics event
        functions.sendEventAnalytics("share", "player_whatsapp_fullscreen_click");

        share_intent.setType("text/plain");
        share_intent.setPackage("com.whatsapp");
        share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " + "http://izl.sn/" + currentVideo.videoObjectsString.get("id") + " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: " + "http://" + app_share_whatsapp);
        try {
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "WhatsApp bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Facebook gets the bare video link.
     */
    @Override
    public void onFBClicked() {

        // Analytics event
        functions.sendEventAnalytics("share", "player_facebook_fullscreen_click");

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        share_intent.setType("text/plain");
        share_intent.setPackage("com.facebook.katana");
        share_intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://izl.sn/" + currentVideo.videoObjectsString.get("id"));
        try {
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "Facebook bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
        }


    }


    /**
     * Twitter text holds the title, the video link and the download link, then the mentions.
     */
    @Override
    public void onTwitterClicked() {

        // Analytics event
        functions.sendEventAnalytics("share", "player_twitter_fullscreen_click");

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        share_intent.setType("text/plain");
        share_intent.setPackage("com.twitter.android");


        PrefsManager prefs = new PrefsManager(this);
        // Only a stored value of at least 5 characters adds the profile mention; anything shorter
        // falls back to the plain "@belroto" text.
        if(prefs.getString("social.twitter",null) != null && prefs.getString("social.twitter","").length() >= 5){

            String twt = prefs.getString("social.twitter","");

            if (twt != null && twt.length() > 0){
                // Takes the text after the last "/", e.g. "a/b/name" gives "name". With no "/", the
                // whole value is the handle.
                int endIndex = twt.lastIndexOf("/");
                // Twitter handle is the last path segment of the profile URL
                String handle = twt.substring(endIndex+1, twt.length());


                share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - izl.sn/" + currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @" + handle +" @belroto");
            }
        }else{

            share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - izl.sn/" + currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @belroto");
        }


        try {
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "Twitter bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
        }


    }


    /**
     * SMS share targets the platform messaging package with the title, link, app name and SMS
     * download link.
     */
    @Override
    public void onMMSClicked() {

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        // Analytics event
        functions.sendEventAnalytics("share", "player_mms_fullscreen_click");

        share_intent.setType("text/plain");
        share_intent.setPackage("com.android.mms");
        share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - http://izl.sn/" + currentVideo.videoObjectsString.get("id") + " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_sms);
        try {
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "SMS bu cihazda aktif değil.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last step of the startup chain. Stores the channel data, share links and social tab
     * settings, then on the UI thread hides search if disabled, starts live polling, builds the
     * pager with its fragments and tab listeners, and loads cover and avatar. One second later it
     * hides the splash, acts on notification extras, works out the rating state and shows the
     * launch popup.
     */
    @Override
    public void onChannelDetailsParsed(final ChannelDetails channelDetails, int socialFeedPos, int leaderboardPosition, int surveyPosition, ArrayList<LeaderboardPointTableItem> list, ArrayList<SurveyItem> surveyList) {

        MainActivity.CD = channelDetails;
        MainActivity.surveyItems = surveyList;
        MainActivity.leaderboardPointTableItems = list;
        // The page listener treats page 0 as the home page, so each index is shifted by one; for
        // example socialFeedPos 2 becomes pager position 3.
        socialFeedPosition = socialFeedPos + 1;
        surveyPositionMain = surveyPosition + 1;
        leaderboardPositionMain = leaderboardPosition + 1;

        // Share links are read from preferences here, not from CD; an unset key gives an empty
        // link.
        MainActivity.app_share_email = localStorage.getString("app_share_email", "");
        MainActivity.app_share_facebook = localStorage.getString("app_share_facebook", "");
        MainActivity.app_share_facebook_messenger = localStorage.getString("app_share_facebook_messenger", "");
        MainActivity.app_share_gmail = localStorage.getString("app_share_gmail", "");
        MainActivity.app_share_sms = localStorage.getString("app_share_sms", "");
        MainActivity.app_share_twitter = localStorage.getString("app_share_twitter", "");
        MainActivity.app_share_whatsapp = localStorage.getString("app_share_whatsapp", "");

        // Boolean.parseBoolean is true only for "true" in any letter case and false for null, so a
        // missing setting disables the feed and every tab.
        boolean socialFeedStatus = Boolean.parseBoolean(CD.channelDetailsObject.get("settings.socialFeed"));

        if (socialFeedStatus) {

            this.socialTabsFacebook = Boolean.parseBoolean(CD.channelDetailsObject.get("settings.socialFeedTabs.facebook"));
            this.socialTabsInstagram = Boolean.parseBoolean(CD.channelDetailsObject.get("settings.socialFeedTabs.instagram"));
            this.socialTabsBelroto = Boolean.parseBoolean(CD.channelDetailsObject.get("settings.socialFeedTabs.belroto"));
            this.socialTabsTwitter = Boolean.parseBoolean(CD.channelDetailsObject.get("settings.socialFeedTabs.twitter"));

            // Each enabled network adds one to the tab count. Each disabled one hides its menu
            // image: belroto hides 5, twitter hides 2, facebook hides 3 and instagram hides 4.
            if (socialTabsBelroto) {

                socialFeedTabsCount++;

            } else {
                menuImageView5.setVisibility(View.GONE);
            }

            if (socialTabsTwitter) {
                socialFeedTabsCount++;
            } else {
                menuImageView2.setVisibility(View.GONE);
            }

            if (socialTabsFacebook) {
                socialFeedTabsCount++;
            } else {
                menuImageView3.setVisibility(View.GONE);
            }

            if (socialTabsInstagram) {
                socialFeedTabsCount++;
            } else {
                menuImageView4.setVisibility(View.GONE);
            }

        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (metaballMenu != null)
                    metaballMenu.setFirstItemColor();

                // Any value other than the exact string "true", or none, hides the search item.
                if (!"true".equals(CD.channelDetailsObject.get("settings.search"))) {

                    searchItem.setVisible(false);

                }


                // Example: settings.liveInterval "30" gives ttlLive 30000, one poll every 30 s; a
                // missing setting gives 0 and no polling.
                if (CD.channelDetailsObject.get("settings.liveInterval") != null)
                    ttlLive = Integer.parseInt(CD.channelDetailsObject.get("settings.liveInterval"));
                else
                    ttlLive = 0;

                if (ttlLive != 0) {
                    ttlLive = ttlLive * 1000;

                    // A separate fetcher whose listener reacts only to live results, so polling
                    // does not re-run the startup handlers of this class.
                    liveDataFetcher = new DataFetcher(getApplicationContext());
                    liveDataFetcher.setListener(new DataFetcher.Listener() {
                        @Override
                        public void onVideoDataFetched(Item.Video video, long loadTime) {

                        }

                        @Override
                        public void onVideoDataReadFailed(String videoId) {

                        }

                        @Override
                        public void onVideoDataParseFailed(String videoId) {

                        }

                        @Override
                        public void onVideoSearched(Item.Playlist playlist) {

                        }

                        @Override
                        public void onUserPlaylistFetched(Item.Playlist playlist, Item.Playlist mostWatchedPlaylist) {

                        }

                        @Override
                        public void onWidgetPlaylistFetched(Item.Playlist playlist, Item.Playlist highlightsPlaylist) {

                        }

                        @Override
                        public void onLiveEventsFetched(final LiveDetails LD) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // With live data already known, a response with a status
                                    // replaces or clears it. On the first response the data is
                                    // stored only if it has a status, then cleared again unless
                                    // error is "false" and status is "active". The live item shows
                                    // only for an active stream without error.
                                    if (liveDetails != null) {

                                        if (LD.getStatus() != null) {
                                            if (LD.getError().equals("false") && LD.getStatus().equals("active")) {
                                                liveItem.setVisible(true);
                                                liveDetails = LD;
                                            } else {
                                                liveItem.setVisible(false);
                                                liveDetails = null;
                                            }
                                        }

                                    } else {

                                        if (LD != null && LD.getStatus() != null) {

                                            liveDetails = LD;

                                            if (liveDetails.getError().equals("false") && liveDetails.getStatus().equals("active")) {

                                                liveItem.setVisible(true);

                                            } else {

                                                liveItem.setVisible(false);
                                                liveDetails = null;

                                            }
                                        }

                                    }

                                }
                            });

                        }

                        @Override
                        public void onWeeklyMostWatchedFetched(Item.Playlist playlist) {

                        }

                        @Override
                        public void onSimilarVideosFetched(Item.Playlist playlist) {

                        }

                        @Override
                        public void onUserSavedUser(LeaderboardUser leaderboardUser) {

                        }

                        @Override
                        public void onTimelineFetched(ArrayList<LeaderboardUser> list, LeaderboardUser you) {

                        }

                        @Override
                        public void onChannelDetailsParsed(ChannelDetails CD, int socialFeedPos, int leaderboardPosition, int surveyPosition, ArrayList<LeaderboardPointTableItem> list, ArrayList<SurveyItem> surveyList) {

                        }

                        @Override
                        public void onSocialFeedFetched(ArrayList<SocialFeedItem> list) {

                        }


                        @Override
                        public void onSurveyVoted() {

                        }

                        @Override
                        public void onSurveyRefresh(ChannelDetails CD, ArrayList<SurveyItem> surveyList) {

                        }

                        @Override
                        public void onPlayerEventsFetched(PlayerEvents playerEvents) {

                        }

                    });


                    // The timer's first fetch runs at once, then every ttlLive ms, on the Timer's
                    // own background thread rather than the UI thread. An earlier parse's timer
                    // is stopped first.
                    if (liveTimer != null)
                        liveTimer.cancel();
                    liveTimer = new Timer();
                    liveTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {

                            timerWorks = true;
                            liveDataFetcher.fetchLiveDetails(false);

                        }
                    }, 0, ttlLive);
                }


                // Text colours follow the channel's primary and secondary colours through
                // determineTextColor; Color.parseColor accepts forms such as #RRGGBB.
                textColor = functions.determineTextColor(Color.parseColor(CD.channelDetailsObject.get("color")));
                textColorSecondary = functions.determineTextColor(Color.parseColor(CD.channelDetailsObject.get("colorSecondary")));

                // Fragments come from Functions in pager order; the loop keeps the leaderboard,
                // social feed and survey fragments for the listeners above and the notification
                // branches below.
                factory = new PagerModelManager();
                List<Fragment> fragmentList = functions.getFragments(CD.channelDetailsObject.get("avatar"), liveDetails, CD);


                for (int i = 0; i < fragmentList.size(); i++) {

                    if (fragmentList.get(i) instanceof LeaderboardFragment) {
                        leaderboardFragment = (LeaderboardFragment) fragmentList.get(i);
                    }

                    if (fragmentList.get(i) instanceof SocialFeedFragment) {
                        socialFeedFragment = (SocialFeedFragment) fragmentList.get(i);
                    }

                    if (fragmentList.get(i) instanceof SurveyFragment) {
                        surveyFragment = (SurveyFragment) fragmentList.get(i);
                    }

                }


                factory.addCommonFragment(fragmentList, functions.getTitles(CD));
                fragment_adapter = new ModelPagerAdapter(getSupportFragmentManager(), factory);


                // A pager that already has an adapter keeps it.
                if (viewPager.getAdapter() == null) {

                    viewPager.setAdapter(fragment_adapter);

                } else {

                    fragment_adapter.notifyDataSetChanged();

                }

                pagerSlidingTabStrip.setViewPager(viewPager);

                // The tab strip's first child holds one TextView per tab; each gets a touch
                // listener that reports tab clicks.
                LinearLayout pagerTabStrip = (LinearLayout) pagerSlidingTabStrip.getChildAt(0);
                int tabsCount = pagerTabStrip.getChildCount();
                for (int i = 0; i < tabsCount; i++) {
                    TextView tv = (TextView) pagerTabStrip.getChildAt(i);
                    tv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // The report waits 1 s so onPageSelected can update pagePosition
                            // first; returning false leaves the touch to the tab itself.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                if (leaderboardFragment != null)
                                    leaderboardFragment.changeTimelineView();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (touchedPagePosition != pagePosition) {

                                            touchedPagePosition = pagePosition;

                                            if (pagePosition == 0) {

                                                functions.sendEventAnalytics("pager_slider", "homepage_click");

                                            } else if (pagePosition == socialFeedPosition) {

                                                functions.sendEventAnalytics("pager_slider", "feed_click");

                                            } else if (pagePosition == leaderboardPositionMain) {

                                                functions.sendEventAnalytics("pager_slider", "leaderboard_click");

                                            } else if (pagePosition == surveyPositionMain) {

                                                functions.sendEventAnalytics("pager_slider", "poll_click");

                                            } else {

                                                functions.sendEventAnalytics("pager_slider", "playlist_" + pagePosition + "_click");

                                            }

                                        }


                                    }
                                }, 1000);

                            }


                            return false;
                        }
                    });
                }

                //Keep 15 pages in memory.
                viewPager.setOffscreenPageLimit(15);

                // The cover loads only when the cover_available resource is "1"; otherwise the
                // cover view is removed.
                if (getResources().getString(R.string.cover_available).equals("1")) {

                    Picasso.with(MainActivity.this).load(CD.channelDetailsObject.get("cover")).into(imgCover);

                } else {

                    imgCover.setVisibility(View.GONE);

                }
                // The avatar is loaded at 100 by 100 px and cropped to a circle.
                Picasso.with(MainActivity.this).load(CD.channelDetailsObject.get("avatar")).resize(100, 100).transform(new CropCircleTransformation()).into(imgAvatar);
                txtChannelName.setText(CD.channelDetailsObject.get("name"));


                applyTheme();


                // After 1 s: hide the splash, report its duration, act on notification extras,
                // work out the rating state and send the launch events.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (functions == null)
                            functions = new Functions(getApplicationContext());

                        functions.colorComponentsNormal(MainActivity.this);

                        layoutSplash.setAnimation(myFadeOutAnimation);
                        layoutSplash.setVisibility(View.GONE);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Cancelling on the UI thread after the fade-out stops startTime
                                // from growing before the report below reads it.
                                splashCountdownTimer.cancel();

                            }
                        });

                        functions.sendScreenAnalyticsPage("homepage");

                        // Buckets: under 5000 ms is 0 to 5, 5001 to 9999 ms is 5 to 10, and every
                        // other value 10 to 15. Example: startTime 7000 gives between_5_10.
                        if (startTime < 5000)
                            functions.sendEventAnalytics("splash", "between_0_5");

                        else if (startTime < 10000 && startTime > 5000)
                            functions.sendEventAnalytics("splash", "between_5_10");

                        else
                            functions.sendEventAnalytics("splash", "between_10_15");

                        functions.sendTimingAnalytics(startTime, "splash");
                        startTime = 0;

                        // Notification extras act only when a date extra is present. The first
                        // matching key wins: videoID, playlistID, live, socialFeed, leaderboard,
                        // poll. Each sends a click-count request built from the channel id and
                        // notificationId before acting.
                        if (getIntent().getExtras() != null) {

                            if (getIntent().getStringExtra("date") != null) {

                                functions.colorComponentsDark(MainActivity.this);

                                if (!localStorage.getString("leaderboard_userid", "").equals("")) {

                                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbNotification", currentVideo, events));

                                    showLeaderboardPopup("notification");

                                }
                                if (getIntent().getStringExtra("videoID") != null) {

                                    if (getIntent().getStringExtra("custom") != null) {

                                        requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":custom-video:" + getIntent().getStringExtra("notificationId") + ":click";
                                        functions.sendRequest(requestUrl);

                                    } else {

                                        requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":video:" + getIntent().getStringExtra("notificationId") + ":click";
                                        functions.sendRequest(requestUrl);

                                    }

                                    functions.sendScreenAnalyticsRandom("video_start", "notification");

                                    // Only the id is known, so a bare video goes to
                                    // fetchVideoDetails; cameFromNotification makes the result
                                    // fetch similar videos before playback.
                                    Item.Video video = new Item.Video();
                                    video.videoObjectsString.put("id", getIntent().getStringExtra("videoID"));
                                    MainActivity.currentVideo = video;
                                    cameFromNotification = true;
                                    MainActivity.dataFetcher.fetchVideoDetails(currentVideo);

                                } else if (getIntent().getStringExtra("playlistID") != null) {


                                    if (getIntent().getStringExtra("custom") != null) {

                                        requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":custom-playlist:" + getIntent().getStringExtra("notificationId") + ":click";
                                        functions.sendRequest(requestUrl);


                                    } else {

                                        requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":playlist:" + getIntent().getStringExtra("notificationId") + ":click";
                                        functions.sendRequest(requestUrl);

                                    }

                                    functions.sendScreenAnalyticsRandom("video_start", "notification");
                                    // The playlist id is fetched as a user list, whose handler
                                    // plays its first entry.
                                    MainActivity.dataFetcher.fetchUserListData(getIntent().getStringExtra("playlistID"));


                                } else if (getIntent().getStringExtra("live") != null) {

                                    requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":live:" + getIntent().getStringExtra("notificationId") + ":click";
                                    functions.sendRequest(requestUrl);

                                    goToLive();

                                } else if (getIntent().getStringExtra("socialFeed") != null) {

                                    requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":socialfeed-" + getIntent().getStringExtra("service") + ":" + getIntent().getStringExtra("notificationId") + ":click";
                                    functions.sendRequest(requestUrl);

                                    functions.colorComponentsNormal(MainActivity.this);

                                    // setCurrentItem opens the tab; social and leaderboard
                                    // notifications switch back to normal colours first.
                                    viewPager.setCurrentItem(socialFeedPosition);

                                } else if (getIntent().getStringExtra("leaderboard") != null && leaderboardFragment != null) {

                                    requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":leaderboard-" + getIntent().getStringExtra("leaderboard") + ":" + getIntent().getStringExtra("notificationId") + ":click";
                                    functions.sendRequest(requestUrl);

                                    functions.colorComponentsNormal(MainActivity.this);

                                    if (leaderboardFragment != null) {

                                        leaderboardFragment.cameFromNotif = true;
                                        leaderboardFragment.notifString = getIntent().getStringExtra("leaderboard");

                                    }

                                    viewPager.setCurrentItem(leaderboardPositionMain);

                                } else if (getIntent().getStringExtra("poll") != null) {

                                    if (surveyFragment != null) {

                                        requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":poll:" + getIntent().getStringExtra("notificationId") + ":click";
                                        functions.sendRequest(requestUrl);

                                        viewPager.setCurrentItem(surveyPositionMain);

                                    }

                                }

                            }

                        }


                        // Rating state has three cases. No stored session: store the channel's
                        // session, tmp 1 and video count 0. Stored session equal to the channel's:
                        // keep the counters and advance tmp toward the session value. Stored
                        // session different: reset as in the first case. Example with session "3":
                        // launches give tmp 1, 2, 3, and the third launch arms ratingShow.
                        if (localStorage.getString("settings.rating.session", "").equals("")) {

                            localStorage.save("settings.rating.session", CD.channelDetailsObject.get("settings.rating.session"));
                            localStorage.save("settings.rating.session.tmp", "1");
                            localStorage.save("settings.rating.video", "0");
                            CDratingPopupVideo = Integer.parseInt(CD.channelDetailsObject.get("settings.rating.video"));
                            ratingPopupVideo = Integer.parseInt(localStorage.getString("settings.rating.video", ""));

                            if (CD.channelDetailsObject.get("settings.rating.session").equals("1") && localStorage.getString("settings.rating.session.tmp", "1").equals("1")) {
                                ratingShow = true;
                            }

                        } else if (localStorage.getString("settings.rating.session", "").equals(CD.channelDetailsObject.get("settings.rating.session"))) {

                            CDratingPopupVideo = Integer.parseInt(CD.channelDetailsObject.get("settings.rating.video"));
                            ratingPopupVideo = Integer.parseInt(localStorage.getString("settings.rating.video", ""));

                            if (CD.channelDetailsObject.get("settings.rating.session").equals("1") && !localStorage.getString("settings.rating.session.tmp", "").equals("-1")) {

                                ratingShow = true;

                            } else {

                                // tmp stops rising once it reaches the session value. Example with
                                // session "1": after a dialog tmp is -1, the next launch makes it
                                // 0 and the one after makes it 1, which arms ratingShow again.
                                Integer tmpSession = Integer.parseInt(localStorage.getString("settings.rating.session.tmp", "0"));

                                if (tmpSession < Integer.parseInt(CD.channelDetailsObject.get("settings.rating.session"))) {

                                    tmpSession++;
                                    localStorage.save("settings.rating.session.tmp", "" + tmpSession);

                                }

                                if (tmpSession == Integer.parseInt(CD.channelDetailsObject.get("settings.rating.session"))) {

                                    ratingShow = true;

                                }
                            }

                        } else {

                            localStorage.save("settings.rating.session", CD.channelDetailsObject.get("settings.rating.session"));
                            localStorage.save("settings.rating.session.tmp", "1");
                            localStorage.save("settings.rating.video", "0");
                            CDratingPopupVideo = Integer.parseInt(CD.channelDetailsObject.get("settings.rating.video"));
                            ratingPopupVideo = Integer.parseInt(localStorage.getString("settings.rating.video", ""));

                            if (CD.channelDetailsObject.get("settings.rating.session").equals("1")) {

                                ratingShow = true;

                            }

                        }

                        // Dates are compared as day/month text without the year.
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM");
                        Date today = new Date();

                        // The launch event goes out on every splash exit, with whatever
                        // currentVideo holds at that moment.
                        functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "launch", currentVideo, events));

                        if (!localStorage.getString("leaderboard_userid", "").equals("")) {

                            // A retention popup needs the stored day to equal yesterday's string.
                            // The stored day is rewritten with today's unless it already is
                            // today's. So a second launch on the same day gets the launch popup
                            // and leaves the stored value unchanged.
                            if (localStorage.getString("leaderboard_popup_retention", "").equals(functions.getYesterdayDateString())) {

                                showLeaderboardPopup("retention");

                            } else {

                                showLeaderboardPopup("launch");

                            }

                            if (!localStorage.getString("leaderboard_popup_retention", "").equals(dateFormat.format(today))) {

                                localStorage.save("leaderboard_popup_retention", dateFormat.format(today));

                            }

                            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbLaunch", currentVideo, events));

                        }

                    }
                }, 1000);


                // A second 1 s task replays launch hints from preferences: VNET_VIDEO plays that
                // video once and is then cleared, and VNET_HOST "live" opens the live screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (localStorage == null)
                            localStorage = new PrefsManager(MainActivity.this);

                        if (!localStorage.getString("VNET_VIDEO", "").equals("")) {

                            Item.Video video = new Item.Video();
                            video.videoObjectsString.put("id", localStorage.getString("VNET_VIDEO", ""));
                            cameFromNotification = true;
                            MainActivity.dataFetcher.fetchVideoDetails(video);
                            localStorage.save("VNET_VIDEO", "");

                        }

                        if (localStorage.getString("VNET_HOST", "").equals("live")) {

                            goToLive();

                        }


                    }
                }, 1000);

            }
        });


    }

    /**
     * A user playlist replaces the current one and its first entry, which must be a video, is
     * fetched; the list under the player starts highlighted at 0.
     */
    @Override
    public void onUserPlaylistFetched(Item.Playlist userPlaylist, Item.Playlist mostWatchedPlaylist) {
        currentPlaylist = userPlaylist;
        isUserList = true;
        currentVideo = (Item.Video) currentPlaylist.objects.get(0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ==== Set Player Playlist Adapter
                playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, currentPlaylist, 0);
                listBottomPlayer.setAdapter(playlistModeAdapter);
                playlistModeAdapter.notifyDataSetChanged();

                // ==== Preparation for First Content
                dataFetcher.fetchVideoDetails(currentVideo);
            }
        });
    }

    /**
     * Widget playlists load the same way but are not user lists, so later next events fetch
     * similar videos instead.
     */
    @Override
    public void onWidgetPlaylistFetched(Item.Playlist widgetPlaylist, Item.Playlist highlightsPlaylist) {
        currentPlaylist = widgetPlaylist;
        isUserList = false;
        currentVideo = (Item.Video) currentPlaylist.objects.get(0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ==== Set Player Playlist Adapter
                playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, currentPlaylist, 0);
                listBottomPlayer.setAdapter(playlistModeAdapter);
                playlistModeAdapter.notifyDataSetChanged();

                // ==== Preparation for First Content
                dataFetcher.fetchVideoDetails(currentVideo);
            }
        });
    }

    /**
     * Stores the fetched player event settings and continues the startup chain with the weekly
     * most watched list.
     */
    @Override
    public void onPlayerEventsFetched(PlayerEvents playerEvents) {
        events = playerEvents;

        dataFetcher.fetchWeeklyMostWatched();
    }

    /**
     * Starts the content from 0: stops the preroll timers, loads and plays the video, keeps the
     * screen on and arms videoStarted so onVideoStarted sends the start reports. A null video only
     * cancels the timers.
     */
    public void startVideo(Item.Video video) {
        if (prerollTimer != null)
            prerollTimer.cancel();

        if (prerollTimerCD != null) {
            prerollTimerCD.cancel();
        }

        if (video != null) {
            videoPlayer.setVideo(video, false);
            videoPlayer.seekTo(0);
            videoPlayer.play();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            statusHighDefinition = false;
            videoStarted = true;
            videoPlaying = false;
            cameFromBack = false;
        }
    }


    /**
     * Handles fetched video details. A video from a notification or social link first fetches its
     * similars, which calls back here. Otherwise it records history, loads the thumbnail, shows
     * and maximizes the panel, reports the info load, resets the per-video flags and asks
     * AdManager for this video's ads; the listener set here starts playback.
     */
    @Override
    public void onVideoDataFetched(final Item.Video video, final long loadTime) {

        currentVideo=video;
        errorRequestSent=false;
        seeAllActivity =false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if(cameFromNotification){
                    dataFetcher.fetchVideoSimilars( currentVideo,true,true);
                    cameFromNotification=false;
                }else if(cameFromSocial){
                    dataFetcher.fetchVideoSimilars( currentVideo,true,true);
                    cameFromSocial=false;
                }else{
                    // Counts only videos set up for playback, not the similar-video detours above.
                    videoWatchedCount++;

                    if(videoWatchedCount==1){
                        functions.sendEventAnalytics("video","first_video_start");
                    }
                    if(videoWatchedCount==2){
                        functions.sendEventAnalytics("video","second_video_start");
                    }
                    currentVideo = video;

                    // A video reached through back navigation is not pushed again, and one already
                    // in the history is not added twice.
                    if (!cameFromBack) {
                        if(!backPressedVideoAL.contains(currentVideo)) {
                            backPressedPlaylistAL.add(currentPlaylist);
                            backPressedVideoAL.add(currentVideo);
                            backIds.add(currentVideo.videoObjectsString.get("id"));
                            backPressedPositionAL.add(currentIndex);
                        }
                    }
                    functions.sendEventAnalytics("player","player_start/video_"+currentVideo.videoObjectsString.get("id"));
                    // The thumbnail becomes both the blurred background behind the screen and the
                    // backdrop of the panel's top view.
                    target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            imgBackgroundView.setImageDrawable(new BitmapDrawable(getResources(), FastBlur.blurImage(bitmap, 10)));
                            draggable_top_view.setBackground(new BitmapDrawable(getResources(),bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    };


                    Picasso.with(MainActivity.this).load((video.videoObjectsString.get("thumbnailS"))).into(target);

                    if (draggable_view.isMaximized()) {
                        functions.colorComponentsDark(MainActivity.this);
                    }
                    txtVideoTitleBig.setText(video.videoObjectsString.get("title"));
                    //Show the draggable
                    if (draggable_view.getVisibility() == View.GONE) {
                        draggable_view.setVisibility(View.VISIBLE);
                    }
                    // The panel is maximized only for the first video after start or after it was
                    // swiped away; later videos leave its state alone.
                    if (draggableViewGone) {
                        draggable_view.maximize();
                        draggableViewGone = false;
                    }

                    // The load time is stored in the player events before the infoLoad report is
                    // built from them.
                    functions.playerEventsSet("loadtime", video, loadTime);
                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "infoLoad", video, events));
                    if (!cameFromBack) {
                        backPressedStatusAL.add(1);
                    }
                    // Per-video resets: position 0, HD off, not yet playing, no back replay, and
                    // no postroll until this video's ad answer brings one.
                    currentPlayingTime=0;
                    statusHighDefinition=false;
                    videoPlaying=false;
                    cameFromBack=false;
                    videoCompleted=false;

                    // Handles this video's ad answer. An empty answer starts the content after 400
                    // ms. Otherwise each object is handled by type on the UI thread: a
                    // non-extended Preroll plays first, a Postroll is kept for the end,
                    // ContentBranding fills the panel under the player and Companion fills the
                    // banner.
                    adManager.setRequestListener(new AdManager.Listener() {

                        @Override
                        public void onResponse(final ArrayList<Object> objects) {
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
                                        // Extended prerolls are passed over here.
                                        if(!adPreroll.isExtended) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adFound=true;
                                                    prerollShown = true;
                                                    prerollStarted = true;

                                                    start = Calendar.getInstance().getTimeInMillis();
                                                    currentVideo.paramsObject.put("type", "preroll");
                                                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adStart", video, events));
                                                    currentAd = null;
                                                    currentAd = adPreroll;
                                                    currentAd.sendImpression();
                                                    videoPlayer.showPreroll(currentAd.mediaFile);
                                                    videoPlayer.seekTo(0);

                                                    // Fallback: if onPrerollStarted has not cleared
                                                    // prerollStarted within 3 s, the content starts
                                                    // without the ad.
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
                                                videoCompleted = true;
                                                Postroll postroll = (Postroll) objects.get(postrollIndex);
                                                // The postroll's fields are copied one by one into a
                                                // Preroll so the preroll playback and tracking code
                                                // can run it.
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
                                            }
                                        });
                                    }

                                    if (objects.get(i) instanceof ContentBranding) {
                                        final int brandingIndex = i;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                contentBranding = (ContentBranding) objects.get(brandingIndex);

                                                // The branding page runs JavaScript, uses cached
                                                // copies when present and is drawn in software.
                                                webViewBelowPlayer.setWebViewClient(new WebViewClient() {
                                                });
                                                layoutWebViewBelowPlayer.setVisibility(View.VISIBLE);
                                                webViewBelowPlayer.getSettings().setJavaScriptEnabled(true);
                                                webViewBelowPlayer.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                                webViewBelowPlayer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                                                webViewBelowPlayer.loadUrl(contentBranding.url);
                                                webViewBelowPlayer.setFocusable(false);
                                                webViewBelowPlayer.setClickable(false);

                                                // A touch marks the branding as clicked; the next
                                                // navigation then opens in the ad browser and the
                                                // branding page reloads, so only navigations started
                                                // by a touch leave the panel.
                                                webViewBelowPlayer.setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        contentBranding.isClicked = true;
                                                        return false;
                                                    }
                                                });
                                                webViewBelowPlayer.setWebViewClient(new WebViewClient() {
                                                    @Override
                                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                        if (contentBranding.isClicked) {
                                                            contentBranding.isClicked = false;
                                                            Intent intent = new Intent(MainActivity.this, AdBrowserActivity.class);
                                                            intent.putExtra("url", url);
                                                            startActivity(intent);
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

                                                // A non-empty close value is the number of seconds
                                                // before the panel hides, and it also shows a close
                                                // button; an empty one becomes "null", so the ad end
                                                // handlers hide the panel.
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

                                                    final int finalTime = Integer.parseInt(contentBranding.close);

                                                    // Hide the branding after "close" seconds
                                                    if (timerContentBranding == null) {
                                                        timerContentBranding = new Timer();
                                                        timerContentBranding.scheduleAtFixedRate(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        countContentBranding++;

                                                                        // Example: close "10". The first tick runs at once
                                                                        // and makes the count 1, so the tenth tick, about 9
                                                                        // s later, hides the panel and stops the timer.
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
                                                // Example: a window 1080 px wide gives 168.75,
                                                // stored as 168.
                                                int heightInt = (int) height;
                                                RelativeLayout.LayoutParams companionParams = new RelativeLayout.LayoutParams(
                                                        RelativeLayout.LayoutParams.FILL_PARENT, heightInt);
                                                layoutAdCompanion.setLayoutParams(companionParams);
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

                                                // A touch sets companion.isClicked, which the page
                                                // link handler below checks before opening a link.
                                                webViewCompanion.setOnTouchListener(new View.OnTouchListener() {
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                                                        companion.isClicked = true;
                                                        return false;
                                                    }
                                                });

                                                // Three companion kinds: text containing twitter
                                                // opens a tweet composer; any other non-empty text
                                                // that is not "null" is handed to AdManager on tap;
                                                // an empty or "null" text lets taps inside the page
                                                // open in the ad browser.
                                                if (companion.companion.contains("twitter")) {
                                                    overlayCompanion.setVisibility(View.VISIBLE);
                                                    overlayCompanion.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            REQUEST_TWITTER=11;

                                                            // Without a stored token the first tap only logs in
                                                            // and saves the token and secret; a later tap
                                                            // composes the tweet.
                                                            if (localStorage.getString("twitter_token", "").equals("")) {
                                                                twitterAuthClient = new TwitterAuthClient();
                                                                twitterAuthClient.authorize(MainActivity.this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
                                                                    @Override
                                                                    public void success(Result<TwitterSession> result) {
                                                                        twitterSession = Twitter.getSessionManager().getActiveSession();
                                                                        TwitterAuthToken authToken = twitterSession.getAuthToken();

                                                                        localStorage.save("twitter_token", authToken.token);
                                                                        localStorage.save("twitter_secret", authToken.secret);


                                                                    }

                                                                    @Override
                                                                    public void failure(TwitterException exception) {
                                                                        exception.printStackTrace();

                                                                    }
                                                                });
                                                            } else {
                                                                // A running ad is ended and the content loaded
                                                                // before the composer opens.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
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

                                                                // Each of the hashtag and the mention ends where the
                                                                // other one follows it.
                                                                if (companion.companion.contains("#")) {
                                                                    if (companion.companion.indexOf("@") > companion.companion.indexOf("#")) {
                                                                        hashtag = companion.companion.substring(companion.companion.indexOf("#"), companion.companion.indexOf("@") - 1);
                                                                    } else {
                                                                        hashtag = companion.companion.substring(companion.companion.indexOf("#"), companion.companion.length());

                                                                    }
                                                                }

                                                                if (companion.companion.contains("@")) {
                                                                    // Example: "#tag @user" gives hashtag "#tag" and
                                                                    // mention "@user", since each stops one character
                                                                    // before the other sign; the tweet text is then
                                                                    // "@user #tag".
                                                                    mention = companion.companion.substring(companion.companion.indexOf("@"), companion.companion.indexOf("#") > companion.companion.indexOf("@") ? companion.companion.indexOf("#") - 1 : companion.companion.length());
                                                                }
                                                                final TweetComposer.Builder builder;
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
                                                    overlayCompanion.setVisibility(View.GONE);
                                                    webViewCompanion.setWebViewClient(new WebViewClient() {
                                                        @Override
                                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

                                // Content starts here only when no preroll runnable has set
                                // adFound; otherwise the flag is reset for the next answer.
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

                        // Failures and errors start the content without ads.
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

                        // Reports the ad data load time for this video through the player events.
                        @Override
                        public void adDataLoad(final long loadMillis) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    functions.playerEventsSet("loadtime", currentVideo, loadMillis);
                                    functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "adDataLoad", video, events));
                                    if (currentVideo.paramsObject.get("adVideoStartTimeout") != null) {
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

                    // The ad request passes the video id, ad category, info and the adTimeout
                    // parameter parsed as an integer, plus the channel id.
                    adManager.checkVAST(video.videoObjectsString.get("id"), video.videoObjectsString.get("adcatid"), "video_izlenme", video.videoObjectsString.get("info"), Integer.parseInt(video.paramsObject.get("adTimeout")), getResources().getString(R.string.channel_id));

                }

            }
        });
    }

    /**
     * Shows search results, or the no-results text for an empty list. Hiding the title tells the
     * result click handler that the list now holds search results.
     */
    @Override
    public void onVideoSearched(Item.Playlist result) {
        searchedVideosPL = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchedPlaylistAdapter = new VideoListAdapter(MainActivity.this, searchedVideosPL.objects, false);
                txtSearchTitle.setVisibility(View.GONE);
                if (searchedVideosPL.objects.size() == 0) {
                    listSearchResults.setVisibility(View.GONE);
                    txtsearchError.setVisibility(View.VISIBLE);
                    functions.sendEventAnalytics("search", "search_no_results");
                } else {
                    txtsearchError.setVisibility(View.GONE);
                    listSearchResults.setVisibility(View.VISIBLE);
                    listSearchResults.setAdapter(searchedPlaylistAdapter);
                    searchedPlaylistAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Fills the result list with the weekly most watched videos and continues the startup chain
     * with live details.
     */
    @Override
    public void onWeeklyMostWatchedFetched(Item.Playlist result) {
        weeklyMostWatchedPL = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                weeklyMostWatchedAdapter = new VideoListAdapter(MainActivity.this, weeklyMostWatchedPL.objects, false);
                listSearchResults.setAdapter(weeklyMostWatchedAdapter);
                weeklyMostWatchedAdapter.notifyDataSetChanged();
                if (dataFetcher == null) {
                    dataFetcher = new DataFetcher(getApplicationContext());
                }
                dataFetcher.fetchLiveDetails(false);
            }
        });
    }

    /**
     * Similar videos become the current non-user playlist from index 0, then the details of
     * currentVideo, the video they were fetched for, are requested.
     */
    @Override
    public void onSimilarVideosFetched(Item.Playlist result) {
        currentIndex = 0;
        currentPlaylist = result;
        isUserList = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, currentPlaylist, currentIndex);
                listBottomPlayer.setAdapter(playlistModeAdapter);
                playlistModeAdapter.notifyDataSetChanged();
                dataFetcher.fetchVideoDetails(currentVideo);
            }
        });
    }

    /**
     * Startup live check: keeps the data only when error is "false" and status is "active",
     * otherwise clears it and hides the live item. A null result or a null error leaves the stored
     * data as it was. Channel details are requested afterwards either way.
     */
    @Override
    public void onLiveEventsFetched(final LiveDetails liveDetails) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liveDetails != null) {
                    if (liveDetails.getError() != null)
                    {
                        if (!liveDetails.getError().equals("false") || !liveDetails.getStatus().equals("active")) {
                            MainActivity.this.liveDetails = null;
                            liveItem.setVisible(false);
                        } else {
                            MainActivity.this.liveDetails = liveDetails;
                        }
                    }
                }
            }
        });
        dataFetcher.fetchChannelDetails();
    }

    @Override
    public void onSocialFeedFetched(ArrayList<SocialFeedItem> socialFeedItems) {

    }

    @Override
    public void onUserSavedUser(final LeaderboardUser leaderboardUser) {

    }

    @Override
    public void onTimelineFetched(ArrayList<LeaderboardUser> timeline, LeaderboardUser userData) {

    }

    /**
     * Replaces the survey items and channel data on the UI thread, then refreshes the home page
     * and the survey fragment when one exists.
     */
    @Override
    public void onSurveyRefresh(final ChannelDetails CD, final ArrayList<SurveyItem> surveyList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                surveyItems = surveyList;
                MainActivity.CD = CD;

                if (surveyFragment != null) {
                    refreshHomepageAfterVote();
                    surveyFragment.refreshSurvey();
                }
            }
        });
    }

    /**
     * Static so other classes can refresh the home page after a vote through the shared Functions
     * instance.
     */
    public static void refreshHomepageAfterVote() {
        functions.refreshHomepageOnly();
    }

    /**
     * A vote asks the data fetcher for fresh survey data on the UI thread.
     */
    @Override
    public void onSurveyVoted() {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            dataFetcher.refreshSurvey();
        }
    });
    }

    @Override
    public void onVideoDataReadFailed(String videoId) {

    }

    @Override
    public void onVideoDataParseFailed(String videoId) {

    }

    /**
     * The two share buttons: the general one opens the multi-app chooser, the featured one shares
     * straight to the channel's chosen app.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgbtnShare:
                shareAction();
                break;
            case R.id.imgbtnShareFeatured:
                shareFeaturedAction();
        }
    }

    /**
     * Back press steps, in order: leave or minimize search, close the screen when nothing is open,
     * then minimize the panel, leave fullscreen, replay the previous video from history or close
     * the leaderboard point table.
     */
    @Override
    public void onBackPressed() {
        boolean leaderboardVisible = false;
        if (leaderboardFragment != null) {
            leaderboardVisible = leaderboardFragment.isPointTableVisible();
        }

        //search view quit
        if (searchActive && backPressedVideoAL.size() < 1) {

            //search active & player maximized, minimize it
            if (!draggableViewGone && draggable_view.isMaximized()) {
                draggable_view.minimize();
                if (videoPlayer != null) videoPlayer.hideControls();

            } else {
                super.onBackPressed();
            }
            //deactivate search
        } else if (searchActive && (draggableViewGone || !draggable_view.isMaximized())) {
            searchActive = false;
            pagerSlidingTabStrip.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            listSearchResults.setVisibility(View.GONE);
            // An empty adapter clears the result list.
            listSearchResults.setAdapter(new VideoListAdapter(this, new ArrayList<Object>(), false));
            txtsearchError.setVisibility(View.GONE);
            txtSearchTitle.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Leaving search is all this press does.
            return;

            //not active all, quit
        } else if (!draggable_view.isMaximized() && !searchActive && !leaderboardVisible) {
            // Closes the activity when the player is not maximized, search is off and the
            // leaderboard's point table is not shown.
            finish();
        }

        // This chain runs after the one above on every press but one that leaves search, so the
        // quit and player branches are not exclusive.
        if (draggable_view.isMaximized() && backPressedVideoAL.size() <= 1 && !isFullScreen && draggable_view.getVisibility() == View.VISIBLE) {

            draggable_view.minimize();
            if (videoPlayer != null) videoPlayer.hideControls();

        } else if (isFullScreen) {
            //disable fullscreen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 1500);
            disableFullscreen();

        } else if (backPressedPlaylistAL.size() == 2 && draggable_view.isMaximized() && !isFullScreen) {

            // Example: history A, B. The press plays A again and removes B, and A's details come
            // back with cameFromBack set, so A is not pushed again; the next press, with one entry
            // left, minimizes the panel.
            final Item.Video video = backPressedVideoAL.get(0);
            cameFromBack = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataFetcher.fetchVideoDetails(video);
                    isUserList = true;
                    currentPlaylist = backPressedPlaylistAL.get(0);
                    currentIndex = backPressedPositionAL.get(0);
                    playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, currentPlaylist, currentIndex);
                    listBottomPlayer.setAdapter(playlistModeAdapter);
                    listBottomPlayer.smoothScrollToPosition(currentIndex);
                    playlistModeAdapter.notifyDataSetChanged();
                }
            });
            backPressedPlaylistAL.remove(1);
            backPressedStatusAL.remove(1);
            backPressedVideoAL.remove(1);
            backPressedPositionAL.remove(1);

        } else if (backPressedVideoAL.size() > 2 && draggable_view.isMaximized() && !isFullScreen) {

            // Example: history A, B, C. The press plays B and removes C, leaving A, B.
            final Item.Video video = backPressedVideoAL.get(backPressedVideoAL.size() - 2);
            cameFromBack = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataFetcher.fetchVideoDetails(video);
                    isUserList = true;
                    currentPlaylist = backPressedPlaylistAL.get(backPressedPlaylistAL.size() - 2);
                    currentIndex = backPressedPositionAL.get(backPressedPositionAL.size() - 2);
                    playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, currentPlaylist, currentIndex);
                    listBottomPlayer.setAdapter(playlistModeAdapter);
                    listBottomPlayer.smoothScrollToPosition(currentIndex);
                    playlistModeAdapter.notifyDataSetChanged();
                }
            });
            backPressedPlaylistAL.remove(backPressedPlaylistAL.size() - 1);
            backPressedStatusAL.remove(backPressedStatusAL.size() - 1);
            backPressedVideoAL.remove(backPressedVideoAL.size() - 1);
            backPressedPositionAL.remove(backPressedPositionAL.size() - 1);
        } else if (leaderboardVisible && leaderboardFragment != null) {
            leaderboardFragment.changeTimelineView();
        } else if (!searchActive) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Clears focus to drop the keyboard, reports the query and starts the search; returning false
     * leaves SearchView to run its default action as well.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        functions.sendScreenAnalyticsRandom("search", query);
        dataFetcher.fetchSearchedVideoDetails(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


    /**
     * Functions listener callback: hides the loading overlay armed by a pause, then clears the
     * pause flag.
     */
    @Override
    public void onRefreshDone() {
        if (onPause) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutLiveLoading.setVisibility(View.GONE);
                }
            });
            onPause = false;
        }

    }

    //Shows the leaderboard in-app popup message for the given point type
    public void showLeaderboardPopup(String type) {

        // Popups are skipped in fullscreen. The point table item whose id equals type and whose
        // popup is enabled supplies the text; when several match, the last one wins.
        if (!isFullScreen) {
            LeaderboardPointTableItem popupItem = null;
            for (int i = 0; i < leaderboardPointTableItems.size(); i++) {
                if (leaderboardPointTableItems.get(i).getId().equals(type)) {
                    if (leaderboardPointTableItems.get(i).isPopupStatus())
                        popupItem = leaderboardPointTableItems.get(i);
                }
            }

            if (popupItem != null) {
                final LeaderboardPointTableItem finalPopupItem = popupItem;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Texts and onclick listeners
                        leaderboardPopupTitleTextView.setText(finalPopupItem.getPopupTitle());
                        // The description is rendered as HTML.
                        leaderboardPopupMessageTextView.setText(Html.fromHtml(finalPopupItem.getPopupDescription()));
                        leaderboardPopupCloseImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (leaderboardPopupHandler != null) {
                                            leaderboardPopupHandler.removeCallbacksAndMessages(null);
                                            if (leaderboardPopupLayout.getVisibility() == View.VISIBLE) {
                                                leaderboardPopupLayout.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        leaderboardPopupLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //consumes clicks so they don't reach the views below
                            }
                        });

                        //Popup Visibility
                        if (leaderboardPopupLayout.getVisibility() == View.GONE) {
                            //setting visibilities and animations
                            leaderboardPopupLayout.startAnimation(in);
                            leaderboardPopupLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });


                //Timeout settings
                int timeoutInt = Integer.parseInt(popupItem.getTimeout());
                // The timeout is given in seconds; for example "8" hides the popup after 8000 ms.
                long timeout = timeoutInt * 1000L;

                // A newer popup cancels the pending hide of the previous one, so each popup gets
                // its own full timeout.
                if (leaderboardPopupHandler != null) {
                    leaderboardPopupHandler.removeCallbacksAndMessages(null);
                }
                leaderboardPopupHandler = new Handler(Looper.getMainLooper());
                leaderboardPopupHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (leaderboardPopupLayout.getVisibility() == View.VISIBLE) {
                            //setting visibilities and animations
                            leaderboardPopupLayout.startAnimation(out);
                            leaderboardPopupLayout.setVisibility(View.GONE);
                        }
                    }
                }, timeout);
            }
        }

    }
}
