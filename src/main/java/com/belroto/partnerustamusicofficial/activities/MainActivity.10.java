package com.belroto.partnerustamusicofficial.activities;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.belroto.core.draggablepanellib.DraggableView;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.adapters.PlaylistModeAdapter;
import com.belroto.partnerustamusicofficial.adapters.VideoListAdapter;
import com.belroto.partnerustamusicofficial.fragments.LeaderboardFragment;
import com.belroto.partnerustamusicofficial.fragments.SurveyFragment;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener, DataFetcher.Listener, View.OnClickListener,
        BelrotoVideoPlayer.Listener, Functions.Listener {

    private PagerSlidingTabStrip pagerSlidingTabStrip;
    public static DataFetcher dataFetcher;
    public static DraggableView draggable_view;
    public static Animation in, out;
    public static ViewPager viewPager;
    PlaylistModeAdapter playlistModeAdapter;
    ListView listSearchResults;
    VideoListAdapter weeklyMostWatchedAdapter, searchedPlaylistAdapter;
    TextView txtsearchError, txtSearchTitle;
    BelrotoVideoPlayer videoPlayer;
    public static LiveDetails liveDetails;
    public static ChannelDetails CD;

    LeaderboardFragment leaderboardFragment;
    Handler leaderboardPopupHandler;
    RelativeLayout leaderboardPopupLayout;
    SearchView searchView;
    /**
     * These four lists form one back stack and must stay the same length, with entry i of each
     * describing the same step; onBackPressed always removes from all four at the same index.
     */
    ArrayList<Item.Video> backPressedVideoAL = new ArrayList<>();
    ArrayList<Item.Playlist> backPressedPlaylistAL = new ArrayList<>();
    ArrayList<Integer> backPressedPositionAL = new ArrayList<>();
    ArrayList<Integer> backPressedStatusAL = new ArrayList<>();
    TextView leaderboardPopupTitleTextView, leaderboardPopupMessageTextView;
    ImageView leaderboardPopupCloseImageView;
    boolean cameFromBack = false, searchActive = false, isFullScreen = false, isUserList = false,
            draggableViewGone = true, onPause = false;
    public static int currentIndex;
    public static Functions functions = null;
    public static Item.Playlist currentPlaylist, searchedVideosPL;
    public static Item.Playlist weeklyMostWatchedPL;
    public static Item.Video currentVideo;
    public static ListView listBottomPlayer;
    public static RelativeLayout layoutLiveLoading;
    public static MenuItem liveItem;
    public static ArrayList<LeaderboardPointTableItem> leaderboardPointTableItems;
    public static ArrayList<SurveyItem> surveyItems;

    SurveyFragment surveyFragment;

    @Override
    public void onVideoSearched(Item.Playlist m) {
        searchedVideosPL = m;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchedPlaylistAdapter = new VideoListAdapter(MainActivity.this, searchedVideosPL.objects, false);
                txtSearchTitle.setVisibility(View.GONE);
                // An empty result hides the list and shows the error text. The no-results event is
                // logged only in this case.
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

    @Override
    public void onWeeklyMostWatchedFetched(Item.Playlist result) {
        weeklyMostWatchedPL = result;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                weeklyMostWatchedAdapter = new VideoListAdapter(MainActivity.this, weeklyMostWatchedPL.objects, false);
                listSearchResults.setAdapter(weeklyMostWatchedAdapter);
                weeklyMostWatchedAdapter.notifyDataSetChanged();
                // Creates a DataFetcher if none exists yet, then chains the live details fetch
                // after the weekly list is shown.
                if (dataFetcher == null) {
                    dataFetcher = new DataFetcher(getApplicationContext());
                }
                dataFetcher.fetchLiveDetails(false);
            }
        });
    }

    @Override
    public void onSimilarVideosFetched(Item.Playlist result) {
        // A similar-videos list always starts at index 0 and is not a user list. The video details
        // fetch then runs on the UI thread after the adapter is set.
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

    @Override
    public void onLiveEventsFetched(final LiveDetails liveDetails) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (liveDetails != null) {
                    if (liveDetails.getError() != null)
                    {
                        // Live details are kept only when the error is "false" and the status is
                        // "active". Any other pair clears them and hides the live menu item. A
                        // null error leaves both untouched.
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
        // Called on the caller's thread right away, without waiting for the posted runnable above.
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

    @Override
    public void onSurveyRefresh(final ChannelDetails CD, final ArrayList<SurveyItem> surveyList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The static fields are updated even when no SurveyFragment exists. The homepage
                // and survey refresh only when one does.
                surveyItems = surveyList;
                MainActivity.CD = CD;

                if (surveyFragment != null) {
                    refreshHomepageAfterVote();
                    surveyFragment.refreshSurvey();
                }
            }
        });
    }

    public static void refreshHomepageAfterVote() {
        // Needs the static functions field to have been set; it starts as null.
        functions.refreshHomepageOnly();
    }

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
    public void onVideoDataReadFailed(String V_ID) {

    }

    @Override
    public void onVideoDataParseFailed(String V_ID) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgbtnShare:
                shareAction();
                break;
            case R.id.imgbtnShareFeatured:
                // Only these two view ids are handled; clicks on any other view are ignored.
                shareFeaturedAction();
        }
    }

    @Override
    public void onBackPressed() {
        cameFromBack = true;

        // Stays false when no leaderboard fragment exists, so the leaderboard branch below cannot
        // run.
        boolean leaderboardVisible = false;
        if (leaderboardFragment != null) {
            leaderboardVisible = leaderboardFragment.getVisibility();
        }

        //search view quit
        if (searchActive && backPressedVideoAL.size() < 1) {

            //search active & player maximized, minimize it
            if (!draggableViewGone && draggable_view.isMaximized()) {
                // With no back stack, the first press in search shrinks a maximized player. A
                // second press reaches the default back handling.
                draggable_view.minimize();
                if (videoPlayer != null) videoPlayer.hideControls();

            } else {
                super.onBackPressed();
            }
            //deactivate search
        } else if (searchActive && (draggableViewGone || !draggable_view.isMaximized())) {
            // Leaves search and shows the tabs and pager again.
            searchActive = false;
            pagerSlidingTabStrip.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            listSearchResults.setVisibility(View.GONE);
            // An empty adapter drops the previous results, so they do not reappear the next time
            // the list is shown.
            listSearchResults.setAdapter(new VideoListAdapter(this, new ArrayList<Item.Video>(), false));
            txtsearchError.setVisibility(View.GONE);
            txtSearchTitle.setVisibility(View.GONE);
            // Keeps the soft keyboard hidden once search is closed.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            //not active all, quit
        } else if (!draggable_view.isMaximized() && !searchActive) {
            // Closes the activity when the player is not maximized and search is off.
            finish();
        }

        // This chain runs after the one above on every press, so the search, quit and player
        // branches are not exclusive.
        if (draggable_view.isMaximized() && backPressedVideoAL.size() <= 1 && !isFullScreen && draggable_view.getVisibility() == View.VISIBLE) {

            draggable_view.minimize();
            if (videoPlayer != null) videoPlayer.hideControls();

        } else if (isFullScreen) {
            //disable fullscreen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Forcing portrait first turns the screen back from landscape. Switching to SENSOR
            // 1500 ms later lets rotation follow the device again without snapping straight back.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }, 1500);
            disableFullscreen();

        } else if (backPressedPlaylistAL.size() == 2 && draggable_view.isMaximized() && !isFullScreen) {

            // With exactly two entries, index 0 is the earlier step to return to.
            final Item.Video video = backPressedVideoAL.get(0);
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
            // Only index 1 is dropped, so the stack shrinks from two entries to one, the entry
            // just restored.
            backPressedPlaylistAL.remove(1);
            backPressedStatusAL.remove(1);
            backPressedVideoAL.remove(1);
            backPressedPositionAL.remove(1);

        } else if (backPressedVideoAL.size() > 2 && draggable_view.isMaximized() && !isFullScreen) {

            // Goes back one step: with 4 entries the video, playlist and position at index 2 are
            // restored and index 3 is dropped below.
            final Item.Video video = backPressedVideoAL.get(backPressedVideoAL.size() - 2);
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
            // The removals run at once, before the posted runnable reads size() - 2. If that
            // runnable runs afterwards, it sees the shortened lists.
            backPressedPlaylistAL.remove(backPressedPlaylistAL.size() - 1);
            backPressedStatusAL.remove(backPressedStatusAL.size() - 1);
            backPressedVideoAL.remove(backPressedVideoAL.size() - 1);
            backPressedPositionAL.remove(backPressedPositionAL.size() - 1);
        } else if (leaderboardVisible && leaderboardFragment != null) {
            leaderboardFragment.changeTimelineView();
        } else if (!searchActive) {
            // Falls back to the default handling when no player, fullscreen or leaderboard step
            // applies.
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clearing focus hides the keyboard once a query is submitted.
        searchView.clearFocus();
        functions.sendScreenAnalyticsRandom("search", query);
        dataFetcher.fetchSearchedVideoDetails(query);
        // Returning false leaves the SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


    @Override
    public void onRefreshDone() {
        // The loading overlay is hidden only for a refresh that began while onPause was set, and
        // the flag is cleared afterwards.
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

        // Popups are suppressed while the player is fullscreen. A null leaderboardPointTableItems
        // makes the loop throw NullPointerException.
        if (!isFullScreen) {
            LeaderboardPointTableItem tmpLBI = null;
            // The loop does not break, so if several items share the id, the last one with
            // popupStatus set is shown.
            for (int i = 0; i < leaderboardPointTableItems.size(); i++) {
                if (leaderboardPointTableItems.get(i).getId().equals(type)) {
                    if (leaderboardPointTableItems.get(i).isPopupStatus())
                        tmpLBI = leaderboardPointTableItems.get(i);
                }
            }

            if (tmpLBI != null) {
                final LeaderboardPointTableItem finalTmpLBI = tmpLBI;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Texts and onclick listeners
                        leaderboardPopupTitleTextView.setText(finalTmpLBI.getPopupTitle());
                        leaderboardPopupMessageTextView.setText(Html.fromHtml(finalTmpLBI.getPopupDescription()));
                        leaderboardPopupCloseImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancelling the pending hide first keeps the timer from
                                        // replaying the out animation on a popup that is already
                                        // closed.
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
                int timeoutInt = Integer.parseInt(tmpLBI.getTimeout());
                // Multiplying by a long keeps large values from overflowing int. "30" from
                // getTimeout() gives 30000 ms. A timeout that is not an integer string makes
                // Integer.parseInt throw NumberFormatException before any hide timer is posted.
                long timeout = timeoutInt * 1000L;

                // Cancels the hide timer of an earlier popup, so it cannot close this newer popup
                // before its own timeout.
                if (leaderboardPopupHandler != null) {
                    leaderboardPopupHandler.removeCallbacksAndMessages(null);
                }
                // Bound to the main looper, so the hide runnable touches the views on the UI
                // thread whichever thread called this method.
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
