/*
 * Pages the social feed the way PlaylistFragment pages videos. reload asks DataFetcher for page 1
 * of currentSocial, reaching the end of the list asks for the next page, and onSocialFeedFetched
 * merges each page into socialFeedItems on the UI thread. The adapter reports taps back through
 * its listener: video taps go to MainActivity's shared fetcher, link taps start a view intent, and
 * likes go to this fragment's own fetcher.
 */
package com.belroto.partnerustamusicofficial.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.activities.MainActivity;
import com.belroto.partnerustamusicofficial.adapters.SocialFeedAdapter;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;

import java.util.ArrayList;

/**
 * The social feed tab: the posts of every network ("all") or of the one the metaball menu picked,
 * a page at a time, in the channel's colour. A Belroto video post plays in the app's player; the
 * others open their link.
 */
public class SocialFeedFragment extends Fragment implements DataFetcher.Listener, SocialFeedAdapter.Listener {

    ListView listSocialFeed;
    SocialFeedAdapter socialFeedAdapter;
    /**
     * Every page loaded so far, shared with the adapter; it is changed only on the UI thread,
     * followed by notifyDataSetChanged.
     */
    ArrayList<SocialFeedItem> socialFeedItems = new ArrayList<>();
    DataFetcher dataFetcher;
    String currentSocial = "all";
    int page = 1;
    /**
     * loading keeps one request open at a time; doneLoading stops paging after an empty page until
     * the next reload.
     */
    boolean loading = false, doneLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_socialfeed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listSocialFeed = (ListView) view.findViewById(R.id.listSocialFeed);
        // MainActivity.CD must already hold the channel details when this view is created, since
        // the colour is read from its "color" key.
        socialFeedAdapter = new SocialFeedAdapter(getActivity(), R.layout.layout_item_socialfeed_belroto, socialFeedItems,
                MainActivity.CD.channelDetailsObject.get("color"), MainActivity.localStorage, MainActivity.functions);
        socialFeedAdapter.setListener(this);
        listSocialFeed.setAdapter(socialFeedAdapter);
        dataFetcher = new DataFetcher(getActivity());
        dataFetcher.setListener(this);
        reload();
    }

    /**
     * "all", "twitter", "facebook", "instagram" or "belroto"; the feed starts again from its first
     * page.
     */
    public void setCurrentSocial(String social) {
        currentSocial = social;
        // Before onViewCreated the fetcher is null, so the choice is only stored, and
        // onViewCreated's reload fetches it.
        if (dataFetcher != null)
            reload();
    }

    public String getCurrentSocial() {
        return currentSocial;
    }

    public void reload() {
        // A page still on its way is not answered: DataFetcher drops it once another is asked for.
        page = 1;
        doneLoading = false;
        loading = true;
        dataFetcher.fetchSocialFeed(currentSocial, page);
    }

    @Override
    public void onSocialFeedFetched(final ArrayList<SocialFeedItem> list) {
        // With no Activity attached, the page is dropped.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Page 1 replaces the feed, so switching network or reloading leaves no posts from
                // the earlier one; later pages append.
                if (page == 1)
                    socialFeedItems.clear();
                if (list.isEmpty())
                    doneLoading = true;
                socialFeedItems.addAll(list);
                loading = false;
                socialFeedAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAtTheEndOfView() {
        // For example, once page 1 has arrived, the end of the list asks for page 2; no request is
        // made while one is open or after an empty page.
        if (!loading && !doneLoading) {
            page++;
            loading = true;
            dataFetcher.fetchSocialFeed(currentSocial, page);
        }
    }

    /**
     * A Belroto post's video is a video id of the channel.
     */
    @Override
    public void onVideoClick(String url, String videoUrl) {
        // Builds a video holding only its id, marks MainActivity as coming from the social feed
        // and makes this the current video before asking MainActivity's shared fetcher for the
        // details, so both flags are in place before that request goes out.
        Item.Video video = new Item.Video();
        video.videoObjectsString.put("id", videoUrl);
        MainActivity.cameFromSocial = true;
        MainActivity.currentVideo = video;
        MainActivity.dataFetcher.fetchVideoDetails(video);
    }

    @Override
    public void onFacebookClick(String url, String videoUrl) {
        // The url opens in whatever app handles it; startActivity throws ActivityNotFoundException
        // when none does.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onTwitterClick(String url, String videoUrl) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onInstagramClick(String url, String videoUrl) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Comes before the adapter turns the like over, so a post liked until now is being unliked.
     */
    @Override
    public void onLikeClick(String id) {
        // The request sends the reverse of the stored status, so a post shown as liked sends
        // false; each item matching the id sends its own request.
        for (SocialFeedItem item : socialFeedItems) {
            if (item.getId().equals(id))
                dataFetcher.likeSocialFeed(id, !item.isLikeStatus());
        }
    }

    /**
     * Callbacks for other kinds of data, required by DataFetcher.Listener; this screen ignores
     * them.
     */
    public void onVideoDataFetched(Item.Video video, long loadTime) {}
    public void onVideoDataReadFailed(String videoId) {}
    public void onVideoDataParseFailed(String videoId) {}
    public void onVideoSearched(Item.Playlist playlist) {}
    public void onUserPlaylistFetched(Item.Playlist playlist, Item.Playlist mostWatchedPlaylist) {}
    public void onWidgetPlaylistFetched(Item.Playlist playlist, Item.Playlist highlightsPlaylist) {}
    public void onLiveEventsFetched(LiveDetails liveDetails) {}
    public void onWeeklyMostWatchedFetched(Item.Playlist playlist) {}
    public void onSimilarVideosFetched(Item.Playlist playlist) {}
    public void onUserSavedUser(LeaderboardUser leaderboardUser) {}
    public void onTimelineFetched(ArrayList<LeaderboardUser> list, LeaderboardUser updateItem) {}
    public void onChannelDetailsParsed(ChannelDetails cd, int socialFeedPos, int leaderboardPos, int surveyPos, ArrayList<LeaderboardPointTableItem> pointTable, ArrayList<SurveyItem> surveyList) {}
    public void onSurveyVoted() {}
    public void onSurveyRefresh(ChannelDetails cd, ArrayList<SurveyItem> surveyList) {}
    public void onPlayerEventsFetched(PlayerEvents events) {}
}
