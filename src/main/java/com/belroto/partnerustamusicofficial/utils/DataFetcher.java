package com.belroto.partnerustamusicofficial.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The channel API's client. Every call goes to the api_base_url resource, the channel's under
 * channels/&lt;channel_id&gt;; the answers are JSON and reach the listener on OkHttp's thread, off the
 * UI thread, but for playlist, feed and leaderboard pages. An answer that fails or cannot be read
 * is only logged, except for video details. A fetcher whose listener is taken away (set to null)
 * hands on no more answers.
 */
public class DataFetcher {

    public interface Listener {
        void onVideoDataFetched(Item.Video video, long loadTime);

        void onVideoDataReadFailed(String videoId);

        void onVideoDataParseFailed(String videoId);

        void onVideoSearched(Item.Playlist playlist);

        void onUserPlaylistFetched(Item.Playlist playlist, Item.Playlist mostWatchedPlaylist);

        void onWidgetPlaylistFetched(Item.Playlist playlist, Item.Playlist highlightsPlaylist);

        void onLiveEventsFetched(LiveDetails liveDetails);

        void onWeeklyMostWatchedFetched(Item.Playlist playlist);

        void onSimilarVideosFetched(Item.Playlist playlist);

        void onUserSavedUser(LeaderboardUser leaderboardUser);

        void onTimelineFetched(ArrayList<LeaderboardUser> list, LeaderboardUser updateItem);

        void onChannelDetailsParsed(ChannelDetails cd, int socialFeedPos, int leaderboardPos, int surveyPos, ArrayList<LeaderboardPointTableItem> pointTable, ArrayList<SurveyItem> surveyList);

        void onSocialFeedFetched(ArrayList<SocialFeedItem> list);

        void onSurveyVoted();

        void onSurveyRefresh(ChannelDetails cd, ArrayList<SurveyItem> surveyList);

        void onPlayerEventsFetched(PlayerEvents events);
    }

    static OkHttpClient client = new OkHttpClient();

    Context context;
    volatile Listener listener;
    PrefsManager localStorage;
    String apiUrl, channelUrl;
    volatile int pageRequests;

    public DataFetcher(Context context) {
        this.context = context;
        localStorage = new PrefsManager(context);
        apiUrl = context.getString(R.string.api_base_url);
        channelUrl = apiUrl + "channels/" + context.getString(R.string.channel_id);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The address player events are sent to, and the values sent with each.
     */
    public void fetchEventDetails() {
        get(channelUrl + "/events", new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                PlayerEvents events = new PlayerEvents();
                events.url = json.getString("url");
                flatten("", json.getJSONObject("params"), events.params);
                listener.onPlayerEventsFetched(events);
            }
        });
    }

    public void fetchWeeklyMostWatched() {
        get(channelUrl + "/videos/weekly", new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                listener.onWeeklyMostWatchedFetched(playlist(json));
            }
        });
    }

    /**
     * Every caller passes false; the answer does not depend on it.
     */
    public void fetchLiveDetails(boolean fromNotification) {
        get(channelUrl + "/live", new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                listener.onLiveEventsFetched(new LiveDetails(json));
            }
        });
    }

    /**
     * Answers the channel with the 0-based places of its social feed, leaderboard and poll among
     * its tabs (-1 when it has none), the point table and the poll options.
     */
    public void fetchChannelDetails() {
        get(channelUrl, new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                ChannelDetails cd = channelDetails(json);
                int socialFeedPos = -1, leaderboardPos = -1, surveyPos = -1;
                JSONArray tabs = json.getJSONArray("tabs");
                for (int i = 0; i < tabs.length(); i++) {
                    String type = tabs.getJSONObject(i).getString("type");
                    if (type.equals("socialFeed"))
                        socialFeedPos = i;
                    else if (type.equals("leaderboard"))
                        leaderboardPos = i;
                    else if (type.equals("poll"))
                        surveyPos = i;
                }
                ArrayList<LeaderboardPointTableItem> pointTable = new ArrayList<>();
                JSONArray rows = json.getJSONArray("pointTable");
                for (int i = 0; i < rows.length(); i++)
                    pointTable.add(new LeaderboardPointTableItem(rows.getJSONObject(i)));
                listener.onChannelDetailsParsed(cd, socialFeedPos, leaderboardPos, surveyPos, pointTable, surveyItems(cd, json));
            }
        });
    }

    /**
     * The channel's details again, with the poll's current results.
     */
    public void refreshSurvey() {
        get(channelUrl, new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                ChannelDetails cd = channelDetails(json);
                listener.onSurveyRefresh(cd, surveyItems(cd, json));
            }
        });
    }

    /**
     * Fills the given video (often only its id is known) and answers it with the time the answer
     * took, in ms.
     */
    public void fetchVideoDetails(final Item.Video video) {
        final String id = video.videoObjectsString.get("id");
        final long start = System.currentTimeMillis();
        get(apiUrl + "videos/" + Uri.encode(id), new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                Item.Video fetched = video(json);
                video.videoObjectsString.putAll(fetched.videoObjectsString);
                video.paramsObject.putAll(fetched.paramsObject);
                listener.onVideoDataFetched(video, System.currentTimeMillis() - start);
            }

            @Override
            void failed() {
                listener.onVideoDataReadFailed(id);
            }

            @Override
            void malformed() {
                listener.onVideoDataParseFailed(id);
            }
        });
    }

    /**
     * The videos that follow the given one in its playlist, the given video first when withVideo
     * is set. fromLink marks a video opened from a notification or the social feed; the answer is
     * the same.
     */
    public void fetchVideoSimilars(final Item.Video video, final boolean withVideo, boolean fromLink) {
        get(apiUrl + "videos/" + Uri.encode(video.videoObjectsString.get("id")) + "/similars", new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                Item.Playlist playlist = playlist(json);
                if (withVideo)
                    playlist.objects.add(0, video);
                listener.onSimilarVideosFetched(playlist);
            }
        });
    }

    public void fetchSearchedVideoDetails(String query) {
        get(channelUrl + "/search?q=" + Uri.encode(query), new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                listener.onVideoSearched(playlist(json));
            }
        });
    }

    /**
     * The whole playlist, to be played as a user list; no second list comes with it.
     */
    public void fetchUserListData(String playlistId) {
        get(channelUrl + "/playlists/" + Uri.encode(playlistId), new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                Item.Playlist playlist = playlist(json);
                playlist.isUserList = true;
                listener.onUserPlaylistFetched(playlist, null);
            }
        });
    }

    /**
     * One page (from 1) of a playlist, "home" for every video of the channel; an empty page is the
     * end of it. A page is answered on the UI thread, and only while no later page (playlist or
     * feed) has been asked for.
     */
    public void fetchPlaylist(String playlistId, int page) {
        final int request = ++pageRequests;
        get(channelUrl + "/playlists/" + Uri.encode(playlistId) + "?page=" + page, new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                final Item.Playlist playlist = playlist(json);
                answerOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request == pageRequests)
                            listener.onWidgetPlaylistFetched(playlist, null);
                    }
                });
            }
        });
    }

    /**
     * One page (from 1) of the social feed, of every network ("all") or of one; answered as a
     * playlist page is.
     */
    public void fetchSocialFeed(String network, int page) {
        final int request = ++pageRequests;
        get(channelUrl + "/feed?network=" + Uri.encode(network) + "&page=" + page, new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                final ArrayList<SocialFeedItem> list = new ArrayList<>();
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                    list.add(new SocialFeedItem(items.getJSONObject(i)));
                answerOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (request == pageRequests)
                            listener.onSocialFeedFetched(list);
                    }
                });
            }
        });
    }

    /**
     * Runs an answer on the UI thread, where pages are asked for, unless the listener has been
     * taken away by then, so that a page read before a reload can be dropped after it.
     */
    void answerOnUiThread(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    answer.run();
            }
        });
    }

    /**
     * Likes or unlikes a feed post; the API counts it.
     */
    public void likeSocialFeed(String itemId, boolean like) {
        post(channelUrl + "/feed/" + Uri.encode(itemId) + "/like", new FormEncodingBuilder().add("like", String.valueOf(like)), new Answer() {
            @Override
            void parse(JSONObject json) {
            }
        });
    }

    public void voteSurvey(String optionId) {
        post(channelUrl + "/poll/vote", new FormEncodingBuilder().add("option", optionId), new Answer() {
            @Override
            void parse(JSONObject json) {
                listener.onSurveyVoted();
            }
        });
    }

    /**
     * One page (from 1) of the period's ranking ("week", "month" or "all"), each user's position
     * and points set to those of that period, and the given user's own row (null when there is none),
     * answered on the UI thread.
     */
    public void fetchLeaderboardTimeline(final String period, int page, String leaderboardUserId) {
        get(channelUrl + "/leaderboard/" + period + "?page=" + page + "&user=" + Uri.encode(leaderboardUserId), new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                final ArrayList<LeaderboardUser> list = new ArrayList<>();
                JSONArray users = json.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    LeaderboardUser user = leaderboardUser(users.getJSONObject(i));
                    user.setPosition(Integer.parseInt(user.positionObject.get("position." + period)));
                    user.setPoints(user.pointsObject.get("points." + period));
                    list.add(user);
                }
                final LeaderboardUser you = json.has("user") ? leaderboardUser(json.getJSONObject("user")) : null;
                answerOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTimelineFetched(list, you);
                    }
                });
            }
        });
    }

    /**
     * Signs in with a Facebook token: the API finds the user who has it or makes a new one, and
     * answers the user's id and access token.
     */
    public void saveUserAuth(String facebookToken) {
        post(channelUrl + "/users", new FormEncodingBuilder().add("token", facebookToken), new Answer() {
            @Override
            void parse(JSONObject json) throws JSONException {
                listener.onUserSavedUser(leaderboardUser(json));
            }
        });
    }

    void get(String url, Answer answer) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(answer);
    }

    void post(String url, FormEncodingBuilder form, Answer answer) {
        client.newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(answer);
    }

    /**
     * Flattens nested JSON into dotted keys under the given one ("" for none), arrays by index;
     * every value is kept as text.
     */
    public static HashMap<String, String> flatten(String key, Object value, HashMap<String, String> into) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                flatten(key.isEmpty() ? name : key + "." + name, object.get(name), into);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++)
                flatten(key + "." + i, array.get(i), into);
        } else {
            into.put(key, String.valueOf(value));
        }
        return into;
    }

    /**
     * Flattens the channel and writes what the app reads from storage: the share addresses, the
     * Twitter address and the theme colours.
     */
    ChannelDetails channelDetails(JSONObject json) throws JSONException {
        ChannelDetails cd = new ChannelDetails();
        flatten("", json, cd.channelDetailsObject);
        for (String key : cd.channelDetailsObject.keySet()) {
            if (key.startsWith("share."))
                localStorage.save("app_share_" + key.substring("share.".length()), cd.channelDetailsObject.get(key));
        }
        localStorage.save("social.twitter", cd.channelDetailsObject.get("social.twitter"));

        Functions functions = new Functions(context);
        Theme.VIBRANT_BACKGROUND = Color.parseColor(cd.channelDetailsObject.get("color"));
        Theme.DARK_VIBRANT_BACKGROUND = Color.parseColor(cd.channelDetailsObject.get("colorSecondary"));
        Theme.VIBRANT_TEXT = functions.determineTextColor(Theme.VIBRANT_BACKGROUND);
        Theme.DARK_VIBRANT_TEXT = functions.determineTextColor(Theme.DARK_VIBRANT_BACKGROUND);
        localStorage.save("Theme.VIBRANT_BACKGROUND", String.valueOf(Theme.VIBRANT_BACKGROUND));
        localStorage.save("Theme.DARK_VIBRANT_BACKGROUND", String.valueOf(Theme.DARK_VIBRANT_BACKGROUND));
        localStorage.save("Theme.VIBRANT_TEXT", String.valueOf(Theme.VIBRANT_TEXT));
        localStorage.save("Theme.DARK_VIBRANT_TEXT", String.valueOf(Theme.DARK_VIBRANT_TEXT));
        return cd;
    }

    /**
     * The poll's options; the one stored under "survey_voted_" + the poll id is this user's vote.
     */
    ArrayList<SurveyItem> surveyItems(ChannelDetails cd, JSONObject json) throws JSONException {
        String voted = localStorage.getString("survey_voted_" + cd.channelDetailsObject.get("settings.poll.id"), "");
        ArrayList<SurveyItem> surveyList = new ArrayList<>();
        JSONArray options = json.getJSONObject("poll").getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            surveyList.add(new SurveyItem(option, option.getString("id").equals(voted)));
        }
        return surveyList;
    }

    static LeaderboardUser leaderboardUser(JSONObject json) throws JSONException {
        LeaderboardUser user = new LeaderboardUser();
        user.setUserId(json.getString("id"));
        user.setName(json.getString("name"));
        user.setAvatar(json.getString("avatar"));
        user.setAccessToken(json.optString("accessToken", null));
        flatten("points", json.getJSONObject("points"), user.pointsObject);
        flatten("position", json.getJSONObject("position"), user.positionObject);
        return user;
    }

    static Item.Playlist playlist(JSONObject json) throws JSONException {
        Item.Playlist playlist = new Item.Playlist();
        JSONArray videos = json.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++)
            playlist.objects.add(video(videos.getJSONObject(i)));
        return playlist;
    }

    /**
     * A video's "params" go to paramsObject, every other value to videoObjectsString.
     */
    static Item.Video video(JSONObject json) throws JSONException {
        Item.Video video = new Item.Video();
        flatten("", json.getJSONObject("params"), video.paramsObject);
        json.remove("params");
        flatten("", json, video.videoObjectsString);
        return video;
    }

    /**
     * Reads an answer as a JSON object: failed() for no answer or an error status, malformed() for
     * text that is not the JSON expected.
     */
    abstract class Answer implements Callback {

        abstract void parse(JSONObject json) throws JSONException;

        void failed() {
            Log.w("DataFetcher", "No answer");
        }

        void malformed() {
            Log.w("DataFetcher", "Unreadable answer");
        }

        @Override
        public void onFailure(Request request, IOException e) {
            failed();
        }

        @Override
        public void onResponse(Response response) throws IOException {
            String body = response.body().string();
            if (listener == null)
                return;
            if (!response.isSuccessful()) {
                failed();
                return;
            }
            try {
                parse(new JSONObject(body));
            } catch (JSONException e) {
                malformed();
            }
        }
    }
}
