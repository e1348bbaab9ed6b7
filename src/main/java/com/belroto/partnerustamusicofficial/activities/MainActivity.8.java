package com.belroto.partnerustamusicofficial.activities;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.adapters.PlaylistModeAdapter;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener, View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {

    // ==== Static Happenings
    public static DataFetcher dataFetcher;
    public static PlayerEvents events = new PlayerEvents();
    public static Item.Video currentVideo;
    public static Item.Playlist currentPlaylist;
    public static ListView listBottomPlayer;

    PlaylistModeAdapter playlistModeAdapter;

    boolean cameFromBack = false;
    boolean isUserList = false;

    BelrotoVideoPlayer videoPlayer;
    boolean videoStarted = false;
    boolean videoPlaying = false;
    boolean statusHighDefinition = false;

    Timer prerollTimer;
    Timer prerollTimerCD;

    @Override
    public void onUserPlaylistFetched(Item.Playlist userPlaylist, Item.Playlist mostWatchedPlaylist) {
        currentPlaylist = userPlaylist;
        isUserList = true;
        // Assumes the user playlist is non-empty and its first object is a video; otherwise get(0)
        // or the cast throws.
        currentVideo = (Item.Video) currentPlaylist.objects.get(0);

        // The adapter and list view are set inside runOnUiThread because Android views may only be
        // changed on the UI thread.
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

    @Override
    public void onWidgetPlaylistFetched(Item.Playlist widgetPlaylist, Item.Playlist highlightsPlaylist) {
        currentPlaylist = widgetPlaylist;
        isUserList = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // ==== Set Player Playlist Adapter
                listBottomPlayer.setAdapter(playlistModeAdapter);
                playlistModeAdapter.notifyDataSetChanged();

                // ==== Preparation for First Content
                dataFetcher.fetchVideoDetails(currentVideo);
            }
        });
    }

    @Override
    public void onPlayerEventsFetched(PlayerEvents playerEvents) {
        events = playerEvents;

        // Weekly most-watched is fetched only after the player events are stored.
        dataFetcher.fetchWeeklyMostWatched();
    }

    public void startVideo(Item.Video video) {
        // Cancelling both preroll timers first stops tasks scheduled for an earlier video from
        // running during this one.
        if (prerollTimer != null)
            prerollTimer.cancel();

        if (prerollTimerCD != null) {
            prerollTimerCD.cancel();
        }

        // With a null video the timers stay cancelled but the player and flags are left unchanged.
        if (video != null) {
            videoPlayer.setVideo(video, false);
            // Seeking to 0 starts playback from the beginning.
            videoPlayer.seekTo(0);
            videoPlayer.play();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Resets per-video state: standard definition, started, not yet marked as playing.
            statusHighDefinition = false;
            videoStarted = true;
            videoPlaying = false;
            cameFromBack = false;
        }
    }
}
