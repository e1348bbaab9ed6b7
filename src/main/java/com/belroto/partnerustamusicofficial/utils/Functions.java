package com.belroto.partnerustamusicofficial.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.fragments.LeaderboardFragment;
import com.belroto.partnerustamusicofficial.fragments.PlaylistFragment;
import com.belroto.partnerustamusicofficial.fragments.SocialFeedFragment;
import com.belroto.partnerustamusicofficial.fragments.SurveyFragment;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helpers: hits, analytics, colours and formatting.
 */
public class Functions {

    public interface Listener {
        void onNextandCompleteEvent();

        void onRefreshDone();
    }

    /**
     * Prefix of the "r" value of every stats hit, followed by the channel id.
     */
    public static final String PLAYER_BASE = "android-player:";
    static final String STATS_URL = "http://logger.stats.example/count";
    static final String COMSCORE_URL = "http://logger.stats.example/comscore";
    /**
     * The video's params that go with each player event.
     */
    static final String[] EVENT_PARAMS = {"type", "loadtime", "starttime", "streamtime", "skiptime"};
    /**
     * A leaderboard tab's texts, handed to its fragment under the same names.
     */
    static final String[] LEADERBOARD_TEXTS = {"collectPointsButtonText", "loginTitle", "pointsTableTitleOne", "pointsTableTitleTwo", "shareText"};

    Context context;
    Listener listener;
    OkHttpClient client = new OkHttpClient();
    /**
     * The pages getFragments made last, the homepage first.
     */
    List<Fragment> fragments = new ArrayList<>();

    public Functions(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sends a GET whose answer nobody waits for.
     */
    public void sendRequest(String url) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // No address yet, e.g. player events before the API gave their url
            e.printStackTrace();
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                response.body().close();
            }
        });
    }

    /**
     * The player-event hit: the API's url and fixed values, the channel, the event, and, when
     * there is a video, its id and params. The leaderboard user goes along when one is stored.
     */
    public String getPlayerEventURL(String channelId, String event, Item.Video video, PlayerEvents events) {
        Uri.Builder builder = Uri.parse(events.url).buildUpon();
        for (String key : events.params.keySet()) {
            builder.appendQueryParameter(key, events.params.get(key));
        }
        builder.appendQueryParameter("channel", channelId).appendQueryParameter("event", event);
        if (video != null) {
            builder.appendQueryParameter("video", video.videoObjectsString.get("id"));
            for (String key : EVENT_PARAMS) {
                if (video.paramsObject.get(key) != null)
                    builder.appendQueryParameter(key, video.paramsObject.get(key));
            }
        }
        String userId = new PrefsManager(context).getString("leaderboard_userid", "");
        if (!userId.equals(""))
            builder.appendQueryParameter("user", userId);
        return builder.build().toString();
    }

    /**
     * Keeps a player-event time (in ms) in the video's params.
     */
    public void playerEventsSet(String key, Item.Video video, long value) {
        video.paramsObject.put(key, String.valueOf(value));
    }

    public String comscoreURL(String title) throws IOException {
        return COMSCORE_URL + "?channel=" + context.getString(R.string.channel_id) + "&title=" + URLEncoder.encode(title, "UTF-8");
    }

    public void sendEventAnalytics(String category, String action) {
        sendStats("event", category + ":" + action);
    }

    public void sendScreenAnalyticsPage(String page) {
        sendStats("screen", page);
    }

    public void sendScreenAnalyticsRandom(String screen, String source) {
        sendStats("screen", screen + ":" + source);
    }

    public void sendTimingAnalytics(long millis, String name) {
        sendStats("timing", name + ":" + millis);
    }

    /**
     * A hit to the stats host in the form of the notification clicks.
     */
    void sendStats(String kind, String value) {
        sendRequest(Uri.parse(STATS_URL).buildUpon()
                .appendQueryParameter("m", kind)
                .appendQueryParameter("g", "m")
                .appendQueryParameter("r", PLAYER_BASE + context.getString(R.string.channel_id) + ":" + value)
                .build().toString());
    }

    /**
     * Toolbar, tab strip and status bar in the channel's colours.
     */
    public void colorComponentsNormal(Activity activity) {
        colorComponents(activity, Theme.DARK_VIBRANT_BACKGROUND);
    }

    /**
     * Toolbar, tab strip and status bar dark, while the player is up.
     */
    public void colorComponentsDark(Activity activity) {
        colorComponents(activity, Color.BLACK);
    }

    void colorComponents(Activity activity, int color) {
        activity.findViewById(R.id.toolbar_main).setBackgroundColor(color);
        activity.findViewById(R.id.tabs).setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(color);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showConnectionErrorToast(Activity activity) {
        Toast.makeText(activity, "İnternet bağlantısı yok. Lütfen bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show();
    }

    public boolean containsInstance(List<?> list, Class<?> type) {
        for (Object object : list) {
            if (type.isInstance(object))
                return true;
        }
        return false;
    }

    /**
     * White or black, whichever reads better on the given colour.
     */
    public int determineTextColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The pager's pages: the homepage, then one page per tab of the channel in the channel's order
     * (a playlist, the social feed, the leaderboard or the poll), so page i + 1 is tab i.
     */
    public List<Fragment> getFragments(String avatarUrl, LiveDetails liveDetails, ChannelDetails cd) {
        fragments = new ArrayList<>();
        fragments.add(playlistFragment("home"));
        for (int i = 0; cd.channelDetailsObject.get("tabs." + i + ".type") != null; i++) {
            String tab = "tabs." + i + ".";
            String type = cd.channelDetailsObject.get(tab + "type");
            if (type.equals("socialFeed")) {
                fragments.add(new SocialFeedFragment());
            } else if (type.equals("leaderboard")) {
                Bundle arguments = new Bundle();
                for (String text : LEADERBOARD_TEXTS) {
                    arguments.putString(text, cd.channelDetailsObject.get(tab + text));
                }
                arguments.putString("color", cd.channelDetailsObject.get("color"));
                LeaderboardFragment leaderboardFragment = new LeaderboardFragment();
                leaderboardFragment.setArguments(arguments);
                fragments.add(leaderboardFragment);
            } else if (type.equals("poll")) {
                fragments.add(new SurveyFragment());
            } else {
                fragments.add(playlistFragment(cd.channelDetailsObject.get(tab + "id")));
            }
        }
        return fragments;
    }

    PlaylistFragment playlistFragment(String playlistId) {
        Bundle arguments = new Bundle();
        arguments.putString("playlistId", playlistId);
        PlaylistFragment playlistFragment = new PlaylistFragment();
        playlistFragment.setArguments(arguments);
        return playlistFragment;
    }

    /**
     * The pages' titles, in the order of getFragments.
     */
    public List<String> getTitles(ChannelDetails cd) {
        List<String> titles = new ArrayList<>();
        titles.add("Anasayfa");
        for (int i = 0; cd.channelDetailsObject.get("tabs." + i + ".type") != null; i++) {
            titles.add(cd.channelDetailsObject.get("tabs." + i + ".title"));
        }
        return titles;
    }

    /**
     * Loads every page's data again.
     */
    public void refreshFragments() {
        for (Fragment fragment : fragments) {
            refresh(fragment);
        }
        listener.onRefreshDone();
    }

    public void refreshHomepageOnly() {
        if (!fragments.isEmpty())
            refresh(fragments.get(0));
        listener.onRefreshDone();
    }

    /**
     * A page whose view is not made yet loads its data when it is.
     */
    void refresh(Fragment fragment) {
        if (fragment.getView() == null)
            return;
        if (fragment instanceof PlaylistFragment)
            ((PlaylistFragment) fragment).reload();
        else if (fragment instanceof SocialFeedFragment)
            ((SocialFeedFragment) fragment).reload();
        else if (fragment instanceof SurveyFragment)
            ((SurveyFragment) fragment).refreshSurvey();
        else if (fragment instanceof LeaderboardFragment)
            ((LeaderboardFragment) fragment).fetchLeaderboardAgain();
    }

    /**
     * Yesterday as dd/MM, the form the leaderboard retention day is stored in.
     */
    public String getYesterdayDateString() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return new SimpleDateFormat("dd/MM").format(calendar.getTime());
    }

    public int getAppVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Groups thousands with '.', e.g. "1234567" gives "1.234.567"; below 1000 the digits stay as
     * they are. Text that is not a whole number is given back unchanged.
     */
    public static String formatNumber(String number) {
        try {
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            symbols.setGroupingSeparator('.');
            format.setDecimalFormatSymbols(symbols);
            return format.format(Long.parseLong(number));
        } catch (NumberFormatException e) {
            return number;
        }
    }
}
