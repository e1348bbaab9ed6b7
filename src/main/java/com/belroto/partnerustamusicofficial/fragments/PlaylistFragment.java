/*
 * Shows a playlist as a paged list. reload asks DataFetcher for page 1, and reaching the end of
 * the list asks for the following page. onWidgetPlaylistFetched comes back through the listener
 * and merges each page into playlist.objects on the UI thread. The loading and doneLoading flags
 * keep one request open at a time and stop paging once a page comes back empty. onViewCreated must
 * run before reload or paging, since it creates the adapter and the fetcher.
 */
package com.belroto.partnerustamusicofficial.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.activities.MainActivity;
import com.belroto.partnerustamusicofficial.adapters.VideoListAdapter;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The homepage (argument playlistId "home": every video of the channel, under the banner of the
 * launch ad answer) or a playlist tab. The playlist comes a page at a time; the end of the list asks
 * for the next one. A tap plays the video in MainActivity's player.
 */
public class PlaylistFragment extends Fragment implements DataFetcher.Listener, VideoListAdapter.Listener {

    ListView listVideos;
    ImageView imgBanner;
    VideoListAdapter videoListAdapter;
    DataFetcher dataFetcher;
    /**
     * Holds every page loaded so far; its objects list is the one handed to the adapter, so
     * changes here show after notifyDataSetChanged.
     */
    Item.Playlist playlist = new Item.Playlist();
    String playlistId;
    /**
     * Pages are numbered from 1; page 1 replaces the list, and any later page is appended.
     */
    int page = 1;
    /**
     * loading is true while a request is open; doneLoading turns true once a page arrives empty
     * and stays so until reload.
     */
    boolean loading = false, doneLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_playlist, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must carry "playlistId"; without it the equals calls below throw.
        playlistId = getArguments().getString("playlistId");
        listVideos = (ListView) view.findViewById(R.id.listVideos);
        imgBanner = (ImageView) view.findViewById(R.id.imgBanner);

        // A Google banner has no image to show here.
        if (playlistId.equals("home") && MainActivity.adBanner != null && !MainActivity.adBanner.isGoogleAd) {
            imgBanner.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load(MainActivity.adBanner.url).into(imgBanner);
        }

        videoListAdapter = new VideoListAdapter(getActivity(), playlist.objects, true);
        videoListAdapter.setListener(this);
        listVideos.setAdapter(videoListAdapter);
        listVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position indexes playlist.objects, so list rows must match that list
                // one to one; the analytics label is "homepage" for the home playlist and
                // "playlist" otherwise.
                MainActivity.functions.sendScreenAnalyticsRandom("video_start", playlistId.equals("home") ? "homepage" : "playlist");
                ((MainActivity) getActivity()).showListFromListView(playlist, (Item.Video) playlist.objects.get(position), position);
            }
        });

        // The fetcher is made after the adapter exists, so the first answer has an adapter to
        // notify.
        dataFetcher = new DataFetcher(getActivity());
        dataFetcher.setListener(this);
        reload();
    }

    /**
     * Loads the playlist again from its first page.
     */
    public void reload() {
        // A page still on its way is not answered: DataFetcher drops it once another is asked for.
        page = 1;
        doneLoading = false;
        loading = true;
        dataFetcher.fetchPlaylist(playlistId, page);
    }

    @Override
    public void onAtTheEndOfView() {
        // Nothing is asked while a page is on its way or after the last one; for example, with
        // page 2 loaded, reaching the end asks for page 3.
        if (!loading && !doneLoading) {
            page++;
            loading = true;
            dataFetcher.fetchPlaylist(playlistId, page);
        }
    }

    @Override
    public void onWidgetPlaylistFetched(final Item.Playlist pagePlaylist, Item.Playlist highlightsPlaylist) {
        // A detached fragment has no Activity to post to, so the page is dropped.
        if (getActivity() == null)
            return;
        // The answer may come off the main thread, so the list and adapter are changed only on the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (page == 1)
                    playlist.objects.clear();
                if (pagePlaylist.objects.isEmpty())
                    doneLoading = true;
                // An empty page adds nothing; loading is cleared only after the page is in the
                // list.
                playlist.objects.addAll(pagePlaylist.objects);
                loading = false;
                videoListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The remaining callbacks are required by DataFetcher.Listener and do nothing here.
     */
    public void onVideoDataFetched(Item.Video video, long loadTime) {}
    public void onVideoDataReadFailed(String videoId) {}
    public void onVideoDataParseFailed(String videoId) {}
    public void onVideoSearched(Item.Playlist playlist) {}
    public void onUserPlaylistFetched(Item.Playlist playlist, Item.Playlist mostWatchedPlaylist) {}
    public void onLiveEventsFetched(LiveDetails liveDetails) {}
    public void onWeeklyMostWatchedFetched(Item.Playlist playlist) {}
    public void onSimilarVideosFetched(Item.Playlist playlist) {}
    public void onUserSavedUser(LeaderboardUser leaderboardUser) {}
    public void onTimelineFetched(ArrayList<LeaderboardUser> list, LeaderboardUser updateItem) {}
    public void onChannelDetailsParsed(ChannelDetails cd, int socialFeedPos, int leaderboardPos, int surveyPos, ArrayList<LeaderboardPointTableItem> pointTable, ArrayList<SurveyItem> surveyList) {}
    public void onSocialFeedFetched(ArrayList<SocialFeedItem> list) {}
    public void onSurveyVoted() {}
    public void onSurveyRefresh(ChannelDetails cd, ArrayList<SurveyItem> surveyList) {}
    public void onPlayerEventsFetched(PlayerEvents events) {}
}
