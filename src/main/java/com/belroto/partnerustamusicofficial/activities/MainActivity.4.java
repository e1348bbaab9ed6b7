package com.belroto.partnerustamusicofficial.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belroto.core.draggablepanellib.DraggableListener;
import com.belroto.core.draggablepanellib.DraggableView;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.fragments.LeaderboardFragment;
import com.belroto.partnerustamusicofficial.fragments.SocialFeedFragment;
import com.belroto.partnerustamusicofficial.fragments.SurveyFragment;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.belroto.partnerustamusicofficial.utils.RegisterApp;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenu;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenuImageView;

import github.chenupt.dragtoplayout.AttachUtil;
import github.chenupt.dragtoplayout.DragTopLayout;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

/**
 * Main screen holding the pager of tabs, the draggable video panel and the search list. Many
 * fields are static, so there is one shared copy across instances and they can be read without a
 * reference to the activity.
 */
public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener, View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {

    public static ViewPager viewPager;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    public static DragTopLayout drag_layout;
    public static DraggableView draggable_view;
    private Toolbar toolbar_main;
    private OrientationEventListener orientationListener;
    public static Functions functions;
    public static LinearLayout top_view;
    public static DataFetcher dataFetcher;

    public static RelativeLayout layoutLiveLoading;

    public static int currentIndex;
    public static Item.Video currentVideo;
    public static ListView listBottomPlayer;
    public static Item.Playlist searchedVideosPL;
    public static Animation out, in;

    public static MetaballMenuImageView menuImageView1;
    /**
     * Static int positions start at 0, the same as the home page index. onPageSelected tests
     * position 0 first, so an unset tab position never matches another branch.
     */
    public static int pagePosition;
    public static int socialFeedPosition;


    public static int leaderboardPositionMain;
    public static int surveyPositionMain;

    public static Item.Playlist currentPlaylist;
    public static Item.Playlist weeklyMostWatchedPL;

    public static View overlayCompanion;

    //identifiers
    GoogleCloudMessaging GCM;

    //Video Player Components for Under Video Player Web View
    WebView webViewBelowPlayer;
    RelativeLayout layoutWebViewBelowPlayer;
    ImageButton imgButtonWebViewBelowPlayerClose;

    //Video Player Components
    BelrotoVideoPlayer videoPlayer;

    boolean forcedFullScreen = false;
    RelativeLayout backgroundLayout;
    RelativeLayout draggable_top_view;
    RelativeLayout draggable_bottom_view;
    ImageSwitcher imgBackgroundView;
    ImageView imgbtnShareFeatured;
    TextView txtChannelName;
    Timer prerollTimer;
    DecimalFormat format;
    ImageView imgCover;
    ImageView leaderboardPopupCloseImageView;
    TextView leaderboardPopupMessageTextView;
    TextView leaderboardPopupTitleTextView;
    RelativeLayout leaderboardPopupLayout;
    ImageView imgAvatar;
    
    DecimalFormatSymbols symbols;
    Typeface tfMedium;
    ListView listSearchResults;
    /**
     * These five lists are the panel's back history. Both close handlers clear all five together,
     * so any new history list must be cleared in both places too.
     */
    ArrayList<Item.Video> backPressedVideoAL = new ArrayList<>();
    ArrayList<String> backIds = new ArrayList<>();
    ArrayList<Item.Playlist> backPressedPlaylistAL = new ArrayList<>();
    ArrayList<Integer> backPressedPositionAL = new ArrayList<>();
    ArrayList<Integer> backPressedStatusAL = new ArrayList<>();

    RelativeLayout layoutVideoInfoBig;
    ImageView imgbtnShare;
    TextView txtVideoTitleBig;
    TextView txtsearchError;
    TextView txtSearchTitle;

    SocialFeedFragment socialFeedFragment;
    LeaderboardFragment leaderboardFragment;
    SurveyFragment surveyFragment;

    boolean isFullScreen = false;
    /**
     * Starts true because the draggable panel is hidden until a video is opened.
     */
    boolean draggableViewGone = true;
    boolean secondOrientation = false;

    RelativeLayout layoutAdCompanion;
    WebView webViewCompanion;
    /**
     * Controls whether maximizing or minimizing the panel shows or hides the preroll layout.
     */
    boolean prerollShown = false;

    MetaballMenu metaballMenu;
    MetaballMenuImageView menuImageView2;
    MetaballMenuImageView menuImageView3;
    MetaballMenuImageView menuImageView4;
    MetaballMenuImageView menuImageView5;

    /**
     * While this stays 0, selecting the social feed tab does not show the metaball menu.
     */
    int socialFeedTabsCount = 0;

    SearchView searchView;

    /**
     * Binds views and wires every listener. The content view must already be set, or findViewById
     * returns null and the first listener call fails. The static functions field must also be
     * assigned before this runs, because it is dereferenced at RegisterApp and inside the
     * listeners. tfMedium is only read here, never assigned.
     */
    public void prepareActivity() {
        metaballMenu = (MetaballMenu) findViewById(R.id.metaball_menu);
        menuImageView1 = ((MetaballMenuImageView) findViewById(R.id.menuitem1));
        menuImageView2 = ((MetaballMenuImageView) findViewById(R.id.menuitem2));
        menuImageView3 = ((MetaballMenuImageView) findViewById(R.id.menuitem3));
        menuImageView4 = ((MetaballMenuImageView) findViewById(R.id.menuitem4));
        menuImageView5 = ((MetaballMenuImageView) findViewById(R.id.menuitem5));
        metaballMenu.setMenuClickListener(new MetaballMenu.MetaballMenuClickListener() {
            @Override
            public void onClick(View view) {
                // Each menu item selects one feed source. An id not listed leaves the current
                // source unchanged, but the analytics below still fire for it.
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

        // Hidden at start. It becomes visible only when the social feed page is selected and
        // socialFeedTabsCount is above 0.
        metaballMenu.setVisibility(View.GONE);

        webViewCompanion = (WebView) findViewById(R.id.webViewCompanion);
        prerollTimer = new Timer();
        // US number format with '.' swapped in as the grouping separator. For example, 1234567
        // formats as "1.234.567".
        format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        symbols = format.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        format.setDecimalFormatSymbols(symbols);

        imgButtonWebViewBelowPlayerClose = (ImageButton) findViewById(R.id.imgButtonWebViewBelowPlayerClose);
        layoutWebViewBelowPlayer = (RelativeLayout) findViewById(R.id.layoutWebViewBelowPlayer);

        layoutLiveLoading = (RelativeLayout) findViewById(R.id.layoutLiveLoading);
        overlayCompanion = (View) findViewById(R.id.overlayCompanion);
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
        setSupportActionBar(toolbar_main);

        imgBackgroundView = (ImageSwitcher) findViewById(R.id.imgBackgroundView);

        // 0 is a fully transparent ARGB color.
        videoPlayer.setBackgroundColor(0);
        videoPlayer.initializePlayer();
        videoPlayer.initializeCustomPlayer();

        listSearchResults.setVisibility(View.GONE);
        txtSearchTitle.setVisibility(View.GONE);
        draggable_view.setVisibility(View.GONE);
        draggable_view.initializeTimers();

        // ImageSwitcher builds its two child ImageViews through this factory, so it must be set
        // before any image is given to the switcher.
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

        new RegisterApp(getApplicationContext(), GCM, functions.getAppVersionCode(), functions).execute();

        findViewById(R.id.layoutVideoInfoBig).setBackgroundColor(0);

        txtsearchError.setTypeface(tfMedium);
        txtSearchTitle.setTypeface(tfMedium);
        txtVideoTitleBig.setTypeface(tfMedium);

        draggable_view.setClickToMaximizeEnabled(true);
        videoPlayer.setListener(this);

        imgbtnShareFeatured.setOnClickListener(this);
        imgbtnShare.setOnClickListener(this);

        // Every page change first records pagePosition and refreshes the leaderboard timeline,
        // then picks the menu state and analytics page. If the leaderboard or survey fragment is
        // null, its position falls through to the generic branch. For example, page 3 is then
        // reported as "playlist_3".
        pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pagePosition = position;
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

        listBottomPlayer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // Assumes the bottom list rows mirror currentPlaylist.objects in the same order
                // and that every entry is an Item.Video. Otherwise the cast or the index throws.
                Item.Video tmpVideo = (Item.Video) currentPlaylist.objects.get(position);

                functions.sendScreenAnalyticsRandom("video_start","list_under_videoplayer");
                // For a video with id 42 at row 2, this sends
                // "list_under_videoplayer_click/video_42/video_pos_2".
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

        // Returning false leaves scrolling to the list. The drag layout's touch mode follows
        // AttachUtil's check on every touch.
        listSearchResults.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                drag_layout.setTouchMode(AttachUtil.isAdapterViewAttach(listSearchResults));
                return false;
            }
        });

        listSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // This value is only temporary: the delayed runnable below resets currentIndex to
                // 0 once a video is chosen.
                currentIndex = position;
                InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The keyboard is hidden first, and the panel is maximized 300 ms later. position
                // is final so the runnable can read it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(!draggable_view.isMaximized()) {
                            draggable_view.maximize();
                        }

                        // A visible search title means the list shows the weekly most watched
                        // videos. A gone title means it shows search results. When the title is
                        // INVISIBLE, or there are no search results, the click does nothing.
                        // weeklyMostWatchedPL is not checked for null.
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

        // Panel callbacks. They keep the player's visibility, screen orientation and component
        // colors in step with the panel state.
        draggable_view.setDraggableListener(new DraggableListener() {

            @Override
            public void onMaximized() {
                // While the click-to-minimize flag is set, a maximize callback only calls
                // setClickedtoMinimize, and none of the player or orientation work below runs.
                if (!draggable_view.isClickedMinimize()) {
                    if (videoPlayer != null && prerollShown) {
                        videoPlayer.showPrerollLayout();
                    }
                    if (draggable_view.isMinimized()) {
                        functions.sendEventAnalytics("panel","maximized");
                    }
                    functions.colorComponentsDark(MainActivity.this);
                    videoPlayer.setVisibility(View.VISIBLE);
                    // Rotation follows the sensor only while the panel is maximized. Minimizing
                    // locks the screen back to portrait.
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
                    // Below alpha 0.15 the player is shown again after 300 ms, and the screen is
                    // locked to portrait.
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

            @Override
            public void onClosedToLeft() {
                // Closing to the left and closing to the right do the same work, so a change to
                // one must be copied to the other.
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

            @Override
            public void onTouchListener() {

                // While the panel is being dragged, the player is hidden and the screen is locked
                // to portrait. This covers a panel partly faded from maximized (alpha < 0.99), or
                // a minimized panel whose alpha is above 0.1.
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

            @Override
            public void clickedToMinimize() {
                // A click-driven transition hides the player. onMaximized or onMinimized make it
                // visible again.
                videoPlayer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void clickedToMaximize() {
                videoPlayer.setVisibility(View.INVISIBLE);
            }
        });

        // Created but not enabled here. An OrientationEventListener receives no readings until
        // enable() is called.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                // Only ROTATION_90 in fullscreen is handled. All other rotations are ignored.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        break;
                    case Surface.ROTATION_90:
                        if (isFullScreen) {
                            // A reading between 200 and 300 degrees arms the exit.
                            if (orientation > 200 && orientation < 300) {
                                secondOrientation = true;
                            }
                            // Once armed, any reading outside 100..330 leaves fullscreen. Examples
                            // are 350 or 30, and also -1, which the listener reports when the
                            // orientation is unknown.
                            if ((orientation >= 100 && orientation <= 330) || !secondOrientation) {

                            } else {
                                // Disabled first so later readings cannot repeat the exit. This
                                // method never enables it again.
                                orientationListener.disable();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                disableFullscreen();
                                secondOrientation = false;
                                forcedFullScreen = false;
                                // Portrait is forced at first, and control returns to the sensor
                                // after 1000 ms.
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
        // The top view height is changed only on tablets. Other devices keep the panel's own
        // height.
        if (Functions.isTablet(this)) {
            draggable_view.setTopViewHeight(800);
        }

    }

}
