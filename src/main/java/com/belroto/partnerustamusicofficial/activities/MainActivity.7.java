package com.belroto.partnerustamusicofficial.activities;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.multiplepanellib.viewpager.ModelPagerAdapter;
import com.belroto.core.multiplepanellib.viewpager.PagerModelManager;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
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
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenu;
import com.belroto.partnerustamusicofficial.utils.metaballmenulib.MetaballMenuImageView;
import com.squareup.picasso.Picasso;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener,
        View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {

    public static Functions functions;

    public static ArrayList<LeaderboardPointTableItem> leaderboardPointTableItems;
    public static ArrayList<SurveyItem> surveyItems;
    public static ChannelDetails CD;
    public static Item.Video currentVideo;
    public static LiveDetails liveDetails;
    public static DataFetcher dataFetcher;
    public static PrefsManager localStorage;
    private PagerSlidingTabStrip pagerSlidingTabStrip;
    private ModelPagerAdapter fragment_adapter;
    PagerModelManager factory;
    DecimalFormat format;
    ImageView imgCover, imgAvatar;
    TextView txtChannelName;
    SurveyFragment surveyFragment;
    SocialFeedFragment socialFeedFragment;
    RelativeLayout layoutSplash;
    public static ViewPager viewPager;
    Timer splashCountdownTimer;
    MetaballMenu metaballMenu;
    MetaballMenuImageView menuImageView2, menuImageView3, menuImageView4, menuImageView5;
    boolean socialTabsFacebook = false, socialTabsTwitter = false, socialTabsInstagram = false, socialTabsBelroto = false;
    int socialFeedTabsCount = 0;
    /**
     * Pager indexes, each one higher than the positions the parser reports, because page 0 is the
     * homepage.
     */
    public static int socialFeedPosition, pagePosition, leaderboardPositionMain, surveyPositionMain;
    public static MenuItem liveItem;
    MenuItem searchItem;
    /**
     * The last page sent to tab-touch analytics. It starts at 0, so the first tap on the homepage
     * sends no event.
     */
    public static int touchedPagePosition = 0;
    boolean cameFromNotification = false;
    Animation myFadeOutAnimation;
    LeaderboardFragment leaderboardFragment;
    boolean ratingShow = false;
    boolean timerWorks = false;
    public static String requestUrl = "";
    public static String app_share_email = "";
    public static String app_share_facebook = "";
    public static String app_share_facebook_messenger = "";
    public static String app_share_gmail = "";
    public static String app_share_sms = "";
    public static String app_share_twitter = "";
    public static String app_share_whatsapp = "";
    public static PlayerEvents events = new PlayerEvents();
    int ratingPopupVideo = 0;
    DataFetcher dataFetcher2;
    int ttlLive = 0;
    Timer liveTimer;
    int CDratingPopupVideo;
    long startTime = 0L;

    int textColor, textColorSecondary;

    /**
     * Applies parsed channel settings. It publishes them through static fields, then sets up the
     * social menu, live polling, pager tabs, theme, splash exit, notification routing, rating
     * state and leaderboard popups.
     */
    @Override
    public void onChannelDetailsParsed(final ChannelDetails CDN, int socialFeedPos, int leaderboardPosition, int surveyPosition, ArrayList<LeaderboardPointTableItem> list, ArrayList<SurveyItem> surveyList) {

        MainActivity.CD = CDN;
        MainActivity.surveyItems = surveyList;
        MainActivity.leaderboardPointTableItems = list;
        // Parsed positions are shifted by one because pager page 0 is the homepage. The tab
        // analytics below treat page 0 that way. For example, a socialFeedPos of 0 becomes page 1.
        socialFeedPosition = socialFeedPos + 1;
        surveyPositionMain = surveyPosition + 1;
        leaderboardPositionMain = leaderboardPosition + 1;

        MainActivity.app_share_email = localStorage.getString("app_share_email", "");
        MainActivity.app_share_facebook = localStorage.getString("app_share_facebook", "");
        MainActivity.app_share_facebook_messenger = localStorage.getString("app_share_facebook_messenger", "");
        MainActivity.app_share_gmail = localStorage.getString("app_share_gmail", "");
        MainActivity.app_share_sms = localStorage.getString("app_share_sms", "");
        MainActivity.app_share_twitter = localStorage.getString("app_share_twitter", "");
        MainActivity.app_share_whatsapp = localStorage.getString("app_share_whatsapp", "");

        // Boolean.parseBoolean gives false for null or any text other than "true", ignoring case.
        // A missing key therefore disables the social feed and all its tabs.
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

                // Any value other than the exact string "true" hides the search item.
                if (!CD.channelDetailsObject.get("settings.search").equals("true")) {

                    searchItem.setVisible(false);

                }


                // liveInterval is in seconds. For example, "30" becomes 30000 ms. An absent key or
                // "0" starts no live polling.
                if (CD.channelDetailsObject.get("settings.liveInterval") != null)
                    ttlLive = Integer.parseInt(CD.channelDetailsObject.get("settings.liveInterval"));

                if (ttlLive != 0) {
                    ttlLive = ttlLive * 1000;

                    // A separate fetcher is used so live results do not reach this activity's own
                    // listener. Only onLiveEventsFetched does anything; every other callback is
                    // left empty.
                    dataFetcher2 = new DataFetcher(getApplicationContext());
                    dataFetcher2.setListener(new DataFetcher.Listener() {
                        @Override
                        public void onVideoDataFetched(Item.Video V, long VideoID) {

                        }

                        @Override
                        public void onVideoDataReadFailed(String V_ID) {

                        }

                        @Override
                        public void onVideoDataParseFailed(String V_ID) {

                        }

                        @Override
                        public void onVideoSearched(Item.Playlist P) {

                        }

                        @Override
                        public void onUserPlaylistFetched(Item.Playlist P, Item.Playlist PL2) {

                        }

                        @Override
                        public void onWidgetPlaylistFetched(Item.Playlist P, Item.Playlist PL2) {

                        }

                        @Override
                        public void onLiveEventsFetched(final LiveDetails LD) {

                            // Results from the polling thread are moved to the UI thread because
                            // liveItem is a menu view.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Once live is known, a response with a status either keeps
                                    // it, when error is "false" and status is "active", or clears
                                    // it and hides the menu item. A response without a status
                                    // leaves the previous state as it is.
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

                                        // Live is only adopted when error is "false" and status is
                                        // "active". Any other response clears it again.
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
                        public void onWeeklyMostWatchedFetched(Item.Playlist P) {

                        }

                        @Override
                        public void onSimilarVideosFetched(Item.Playlist P) {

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
                        public void onPlayerEventsFetched(PlayerEvents E) {

                        }

                    });


                    // The timer's first fetch runs at once, then every ttlLive ms, on the Timer's
                    // own background thread rather than the UI thread.
                    liveTimer = new Timer();
                    liveTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {

                            timerWorks = true;
                            dataFetcher2.fetchLiveDetails(false);

                        }
                    }, 0, ttlLive);
                }


                // The "color" and "colorSecondary" values must be strings that Color.parseColor
                // accepts, such as "#RRGGBB".
                textColor = functions.determineTextColor(Color.parseColor(CD.channelDetailsObject.get("color")));
                textColorSecondary = functions.determineTextColor(Color.parseColor(CD.channelDetailsObject.get("colorSecondary")));

                factory = new PagerModelManager();
                // liveDetails is read before any result of the polling started above can land.
                // That result is posted back to the UI thread, which is still busy running this
                // Runnable, so the fragments are built from the live state as it was before this
                // call.
                List<Fragment> fragmentList = functions.getFragments(CD.channelDetailsObject.get("avatar"), liveDetails, CD);


                // References to the leaderboard, social feed and survey pages are kept for tab
                // touches and notification routing. If a type appears more than once, the last
                // instance wins.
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


                // Only the first parse attaches an adapter to the pager. Later parses call
                // notifyDataSetChanged on the adapter built here.
                if (viewPager.getAdapter() == null) {

                    viewPager.setAdapter(fragment_adapter);

                } else {

                    fragment_adapter.notifyDataSetChanged();

                }

                // The strip is bound after the pager has an adapter, so the tabs are built from
                // the titles given to the factory.
                pagerSlidingTabStrip.setViewPager(viewPager);

                // Child 0 of the strip holds the tab views. Each tab is cast to TextView, so tabs
                // must be text tabs.
                LinearLayout pagerTabStrip = (LinearLayout) pagerSlidingTabStrip.getChildAt(0);
                int tabsCount = pagerTabStrip.getChildCount();
                for (int i = 0; i < tabsCount; i++) {
                    TextView tv = (TextView) pagerTabStrip.getChildAt(i);
                    tv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                                if (leaderboardFragment != null)
                                    leaderboardFragment.changeTimelineView();

                                // Waits 1000 ms before reading pagePosition so the page the touch
                                // selects has time to become current. An event is sent only when
                                // the page differs from the last one logged, so repeated taps on
                                // one tab log once.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (touchedPagePosition != pagePosition) {

                                            touchedPagePosition = pagePosition;

                                            // Checks run in this order, and the first match wins.
                                            // A page that matches none is logged by index, so page
                                            // 3 sends "playlist_3_click".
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


                            // Returning false leaves the touch unconsumed, so the tab strip still
                            // handles the tap and switches pages.
                            return false;
                        }
                    });
                }

                //Keep 15 pages in memory.
                viewPager.setOffscreenPageLimit(15);

                // The cover is shown only when the cover_available string resource is "1".
                if (getResources().getString(R.string.cover_available).equals("1")) {

                    Picasso.with(MainActivity.this).load(CD.channelDetailsObject.get("cover")).into(imgCover);

                } else {

                    imgCover.setVisibility(View.GONE);

                }
                // The avatar is resized to 100x100 before the circle crop.
                Picasso.with(MainActivity.this).load(CD.channelDetailsObject.get("avatar")).resize(100, 100).transform(new CropCircleTransformation()).into(imgAvatar);
                txtChannelName.setText(CD.channelDetailsObject.get("name"));


                applyTheme();


                // Splash removal, analytics and notification handling wait 1000 ms, which is after
                // the pager and theme above are set up.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // functions is a shared static field. It is recreated here if it is null
                        // before its first use in this Runnable.
                        if (functions == null)
                            functions = new Functions(getApplicationContext());

                        functions.colorComponentsNormal(MainActivity.this);

                        layoutSplash.setAnimation(myFadeOutAnimation);
                        layoutSplash.setVisibility(View.GONE);

                        // This Handler was created on the UI thread, so this code is already on
                        // it. runOnUiThread therefore runs the cancel at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                splashCountdownTimer.cancel();

                            }
                        });

                        functions.sendScreenAnalyticsPage("homepage");

                        // Launch-time buckets in ms. Under 5000 is 0_5, and strictly between 5000
                        // and 10000 is 5_10. Everything else, including exactly 5000 and anything
                        // from 10000 up, is reported as 10_15.
                        if (startTime < 5000)
                            functions.sendEventAnalytics("splash", "between_0_5");

                        else if (startTime < 10000 && startTime > 5000)
                            functions.sendEventAnalytics("splash", "between_5_10");

                        else
                            functions.sendEventAnalytics("splash", "between_10_15");

                        functions.sendTimingAnalytics(startTime, "splash");
                        // startTime is reset to 0 once it has been reported.
                        startTime = 0;

                        // A "date" extra marks a launch from a notification. The target is the
                        // first non-null extra among videoID, playlistID, live, socialFeed,
                        // leaderboard and poll, checked in that order.
                        if (getIntent().getExtras() != null) {

                            if (getIntent().getStringExtra("date") != null) {

                                functions.colorComponentsDark(MainActivity.this);

                                // Leaderboard popups and events are sent only for a user with a
                                // stored leaderboard_userid.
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

                                    // The video starts with only its id set. fetchVideoDetails is
                                    // expected to supply the rest.
                                    Item.Video V = new Item.Video();
                                    V.videoObjectsString.put("id", getIntent().getStringExtra("videoID"));
                                    MainActivity.currentVideo = V;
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
                                    MainActivity.dataFetcher.fetchUserListData(getIntent().getStringExtra("playlistID"));


                                } else if (getIntent().getStringExtra("live") != null) {

                                    requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":live:" + getIntent().getStringExtra("notificationId") + ":click";
                                    functions.sendRequest(requestUrl);

                                    goToLive();

                                } else if (getIntent().getStringExtra("socialFeed") != null) {

                                    requestUrl = "http://logger.stats.example/count?m=notification&g=m&r=" + Functions.PLAYER_BASE + getResources().getString(R.string.channel_id) + ":socialfeed-" + getIntent().getStringExtra("service") + ":" + getIntent().getStringExtra("notificationId") + ":click";
                                    functions.sendRequest(requestUrl);

                                    functions.colorComponentsNormal(MainActivity.this);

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


                        // No stored rating config means a first run. Store the server config,
                        // start the launch counter at "1" and the video counter at "0". The tmp
                        // check below always sees the "1" just saved, so the popup depends only on
                        // the session value being "1".
                        if (localStorage.getString("settings.rating.session", "").equals("")) {

                            localStorage.save("settings.rating.session", CD.channelDetailsObject.get("settings.rating.session"));
                            localStorage.save("settings.rating.session.tmp", "1");
                            localStorage.save("settings.rating.video", "0");
                            CDratingPopupVideo = Integer.parseInt(CD.channelDetailsObject.get("settings.rating.video"));
                            // This reads back the "0" saved just above, so ratingPopupVideo starts
                            // at 0.
                            ratingPopupVideo = Integer.parseInt(localStorage.getString("settings.rating.video", ""));

                            if (CD.channelDetailsObject.get("settings.rating.session").equals("1") && localStorage.getString("settings.rating.session.tmp", "1").equals("1")) {
                                ratingShow = true;
                            }

                        } else if (localStorage.getString("settings.rating.session", "").equals(CD.channelDetailsObject.get("settings.rating.session"))) {

                            CDratingPopupVideo = Integer.parseInt(CD.channelDetailsObject.get("settings.rating.video"));
                            ratingPopupVideo = Integer.parseInt(localStorage.getString("settings.rating.video", ""));

                            // Same rating config as stored. With a session value of "1", the popup
                            // shows on every launch unless the tmp counter is "-1". Otherwise tmp
                            // counts launches up to the session value and the popup shows once tmp
                            // reaches it. For example, with a session of "3" and a tmp of "1", the
                            // next launch stores 2 and the one after stores 3 and sets ratingShow.
                            // After that, tmp stays at 3.
                            if (CD.channelDetailsObject.get("settings.rating.session").equals("1") && !localStorage.getString("settings.rating.session.tmp", "").equals("-1")) {

                                ratingShow = true;

                            } else {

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

                        // The format holds day and month only, with no year. Retention comparisons
                        // therefore match on day and month alone.
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM");
                        Date today = new Date();

                        functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "launch", currentVideo, events));

                        if (!localStorage.getString("leaderboard_userid", "").equals("")) {

                            // A retention popup needs the stored day to equal yesterday's string.
                            // The stored day is rewritten only when it is empty or yesterday's. So
                            // a second launch on the same day gets the launch popup and leaves the
                            // stored value unchanged.
                            if (localStorage.getString("leaderboard_popup_retention", "").equals(functions.getYesterdayDateString())) {

                                showLeaderboardPopup("retention");

                            } else {

                                showLeaderboardPopup("launch");

                            }

                            if (localStorage.getString("leaderboard_popup_retention", "").equals("") || localStorage.getString("leaderboard_popup_retention", "").equals(functions.getYesterdayDateString())) {

                                localStorage.save("leaderboard_popup_retention", dateFormat.format(today));

                            }

                            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "lbLaunch", currentVideo, events));

                        }

                    }
                }, 1000);


                // Both delayed Runnables use the same 1000 ms delay on the same looper, so this
                // one runs after the splash and notification Runnable. A pending VNET_VIDEO id is
                // cleared once it is fetched, so it is opened only once. VNET_HOST is not cleared
                // here, so "live" opens the live view on every parse while it stays stored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (localStorage == null)
                            localStorage = new PrefsManager(MainActivity.this);

                        if (!localStorage.getString("VNET_VIDEO", "").equals("")) {

                            Item.Video V = new Item.Video();
                            V.videoObjectsString.put("id", localStorage.getString("VNET_VIDEO", ""));
                            cameFromNotification = true;
                            MainActivity.dataFetcher.fetchVideoDetails(V);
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

}
