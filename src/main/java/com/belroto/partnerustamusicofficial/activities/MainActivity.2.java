package com.belroto.partnerustamusicofficial.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.FacebookSdk;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.Banner320x100;
import com.belroto.core.adlib.model.Banner320x50;
import com.belroto.core.adlib.model.GoogleBanner320x100;
import com.belroto.core.adlib.model.GoogleBanner320x50;
import com.belroto.core.adlib.model.Masthead;
import com.belroto.core.adlib.task.VirgulTask;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.adapters.PlaylistModeAdapter;
import com.belroto.partnerustamusicofficial.adapters.VideoListAdapter;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.FastBlur;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.belroto.partnerustamusicofficial.utils.ImageHelper;
import com.belroto.partnerustamusicofficial.utils.Theme;
import com.squareup.okhttp.OkHttpClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener, View.OnClickListener,
        BelrotoVideoPlayer.Listener, Functions.Listener {


    public static RelativeLayout layoutLiveLoading;
    TextView loadingText;
    RelativeLayout layoutSplash;
    RelativeLayout layoutAdCompanion;
    ImageView splashIcon;
    ImageView splashImage;
    Typeface tfMedium;
    Typeface tfRegular;
    Timer splashCountdownTimer;
    Animation myFadeInAnimation;
    Animation myFadeOutAnimation;
    Animation myBlinkAnimation;
    ProgressBar progressBar3;
    Banner320x50 banner320x50 = null;
    Banner320x100 banner320x100 = null;
    GoogleBanner320x50 googleBanner320x50 = null;
    GoogleBanner320x100 googleBanner320x100 = null;

    TextView splashText;

    public static AdManager adManager;
    public static Item.AdBanner adBanner;
    public static HashMap<String, String> adZoneIds;
    /**
     * A single static client is shared by the VirgulTask and the AdManager built below.
     */
    public static OkHttpClient client = new OkHttpClient();
    public static MenuItem liveItem;
    public static DataFetcher dataFetcher;
    public static Functions functions;
    public static PrefsManager localStorage;
    long startTime = 0;
    public static Item.Playlist currentPlaylist;
    public static ViewPager viewPager;
    public static int currentIndex;
    public static Item.Video currentVideo;
    public static ListView listBottomPlayer;
    /**
     * fa holds the most recently created MainActivity as a static reference.
     */
    public static Activity fa;
    BelrotoVideoPlayer videoPlayer;
    VideoListAdapter weeklyMostWatchedAdapter;
    TwitterAuthConfig twitterAuthConfig;
    TwitterCore twitterCore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity is locked to portrait, so orientation changes do not recreate it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        fa = this;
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

        localStorage = new PrefsManager(this);
        functions = new Functions(getApplicationContext());
        functions.setListener(this);


        dataFetcher = new DataFetcher(getApplicationContext());
        dataFetcher.setListener(this);

        functions.colorComponentsDark(this);

        VirgulTask task = new VirgulTask(client, localStorage, getApplicationContext());
        task.localStorage = new PrefsManager(getApplicationContext());
        task.context = getApplicationContext();
        // An empty VIRGUL_ID means no id has been stored yet, so a new user id is requested.
        // Otherwise the stored id is handed to the task as noktaId before it runs.
        if (localStorage.getString("VIRGUL_ID", "").equals("")) {
            task.execute("http://ads.example/nuser");
        } else {
            task.noktaId = localStorage.getString("VIRGUL_ID", "");
            task.execute("http://ads.example/mobileApps?app=android");
        }


        // twitterCore is an instance field and is still null at this point in onCreate, so this
        // block always builds a fresh config and core here.
        if (twitterCore == null || (twitterAuthConfig == null && localStorage.getString("twitter_token", "").equals(""))) {
            twitterAuthConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
            twitterCore = new TwitterCore(twitterAuthConfig);
        }


        // setMargins takes pixels, so on tablets the bar sits 600 px above the bottom whatever the
        // screen density.
        if (Functions.isTablet(this)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar3.getLayoutParams();
            params.setMargins(0, 0, 0, 600);
            progressBar3.setLayoutParams(params);
        }


        // Without a network a toast is shown and the activity finishes after 4000 ms. The rest of
        // onCreate still runs during that delay.
        if (!functions.isNetworkAvailable()) {
            functions.showConnectionErrorToast(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 4000);
        }


        // One decoded bitmap feeds both the rounded splash icon (radius 25) and the blurred
        // full-screen background (blur 100).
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
        // startTime is advanced by 500 on the timer thread every 500 ms, so it holds roughly the
        // elapsed milliseconds, e.g. 3000 after six ticks.
        splashCountdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                startTime = startTime + 500;
            }
        }, 0, 500);

        // adManager is static, so only the first MainActivity in the process builds it and
        // registers this listener. Later instances reuse both.
        if (adManager == null) {

            // With no stored VNET_AD, the manager gets empty host and ad values. Otherwise the
            // stored host is passed, with "home" handled as its own branch.
            if (localStorage.getString("VNET_AD", "").equals("")) {
                adManager = new AdManager("", "", MainActivity.this, client, this, localStorage, adZoneIds);
            } else {

                if (localStorage.getString("VNET_HOST", "").equals("home")) {
                    adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), MainActivity.this, client, this, localStorage, adZoneIds);
                } else {
                    adManager = new AdManager(localStorage.getString("VNET_HOST", ""), localStorage.getString("VNET_AD", ""), MainActivity.this, client, this, localStorage, adZoneIds);
                }
            }


            adManager.setRequestListener(new AdManager.Listener() {
                @Override
                public void onResponse(final ArrayList<Object> objects) {


                    if (objects.size() > 0) {


                        for (int i = 0; i < objects.size(); i++) {
                            // The anonymous Runnable can only capture an effectively final local,
                            // so the loop index is copied here.
                            final int finalI = i;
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

                        // An empty ad response still has to start the event fetch, or the screen
                        // would never load past the ads step.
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

                @Override
                public void onError() {

                }

                @Override
                public void onFailure() {

                    // A failed ad request falls through to the same event fetch, so content
                    // loading does not depend on ads.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataFetcher.fetchEventDetails();
                        }
                    });
                }
            });
        }


        // These two calls run on every onCreate, including when an earlier instance already
        // created adManager.
        adManager.initialInformationRequests();
        adManager.checkVAST("", "anasayfa", "anasayfa", null, 1, getResources().getString(R.string.channel_id));

        prepareActivity();
    }

    ListView listSearchResults;
    TextView txtChannelName;
    TextView txtSearchTitle;
    TextView txtsearchError;
    MenuItem searchItem;
    SearchView searchView;
    PlaylistModeAdapter playlistModeAdapter;


    /**
     * This is called once from onCreateOptionsMenu and again on every search click, so listeners
     * are reattached each time rather than added twice.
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

                // Returning true lets the action view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {


                // On collapse, the keyboard is hidden at once. The tab strip and pager are
                // restored after 300 ms, and the weekly most-watched list is put back in the
                // results view if its adapter exists.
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

    boolean searchActive = false;
    boolean isUserList = false;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_search:

                // Tabs and pager are hidden immediately. The results list and title appear only
                // after 200 ms.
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


            case R.id.itemLive:

                functions.sendEventAnalytics("options", "click_live_button");
                // layoutLiveLoading is static, so it must already be bound by the time the live
                // item is tapped.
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


        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_activity_main, menu);

        searchItem = menu.findItem(R.id.action_search);
        liveItem = menu.findItem(R.id.itemLive);
        // The search view comes from the menu item's action view, so setupSearchView must not run
        // before this assignment.
        searchView = (SearchView) searchItem.getActionView();

        setupSearchView(searchItem);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(this.getComponentName());
        searchView.setSearchableInfo(info);
        return true;
    }

    /**
     * The static fields are written on the calling thread. The runnable reads those statics rather
     * than its parameters, so a second call made before it runs changes what the first one sees.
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

                // A user list plays inside the bottom list at the given index and fetches that
                // video's details. Any other list pauses the player and loads similar videos
                // instead.
                if (MainActivity.currentPlaylist.isUserList) {


                    playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, MainActivity.currentPlaylist, MainActivity.currentIndex);
                    playlistModeAdapter.notifyDataSetChanged();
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

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        int keycode = event.getKeyCode();
        int action = event.getAction();
        // Only the menu key's release is consumed, which keeps the hardware menu key from opening
        // the overflow. Its key-down still reaches the superclass.
        if (keycode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_UP) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private Toolbar toolbar_main;
    private PagerSlidingTabStrip pagerSlidingTabStrip;


    /**
     * toolbar_main, txtChannelName and pagerSlidingTabStrip must be bound before this is called.
     */
    private void applyTheme() {

        toolbar_main.setBackgroundColor(Theme.DARK_VIBRANT_BACKGROUND);
        txtChannelName.setTextColor(Theme.DARK_VIBRANT_TEXT);

        pagerSlidingTabStrip.setBackgroundColor(Theme.DARK_VIBRANT_BACKGROUND);
        pagerSlidingTabStrip.setTextColor(Theme.DARK_VIBRANT_TEXT);
        pagerSlidingTabStrip.setIndicatorColor(Theme.VIBRANT_BACKGROUND);
    }


}
