/*
 * Shows a leaderboard screen with three ranking lists (this week, this month, all time), a point
 * table, and the signed-in user's own rank, name, avatar and points. onViewCreated reads display
 * strings and a color from the fragment arguments, then initView wires the views and asks
 * DataFetcher for the first week page. Each reply to onTimelineFetched advances a step counter and
 * requests the next list, month then all-time, so the three first pages load in a fixed chain
 * before paging is switched on. Later replies append pages to the tab that asked, guided by
 * per-tab page numbers and fetched and done flags. Facebook login stores a token that
 * onActivityResult hands to saveUserAuth; onUserSavedUser then saves the leaderboard user id and
 * restarts the chain, as fetchLeaderboardAgain also does.
 */
package com.belroto.partnerustamusicofficial.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.activities.MainActivity;
import com.belroto.partnerustamusicofficial.adapters.LeaderboardPointTableAdapter;
import com.belroto.partnerustamusicofficial.adapters.LeaderboardUserTimelineAdapter;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.models.LeaderboardPointTableItem;
import com.belroto.partnerustamusicofficial.models.LeaderboardUser;
import com.belroto.partnerustamusicofficial.models.LiveDetails;
import com.belroto.partnerustamusicofficial.models.SocialFeedItem;
import com.belroto.partnerustamusicofficial.models.SurveyItem;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Listens to DataFetcher for leaderboard replies and to the point-table adapter; of the listener
 * methods shown here, only onUserSavedUser and onTimelineFetched have bodies, the rest are empty.
 */
public class LeaderboardFragment extends Fragment implements DataFetcher.Listener, LeaderboardPointTableAdapter.Listener{

	/**
	 * layoutPointTable and layoutUserRankings swap visibility as the dual-role button changes
	 * role; the two bottom layouts swap between the login prompt and the signed-in user's own
	 * rank.
	 */
	RelativeLayout layoutPointTable, layoutUserRankings, layoutBottomUserRankingsLogin, layoutBottomUserRankingsUserDetails;
	/**
	 * Set as listener before any fetch; fetchLeaderboardAgain swaps it for a new instance, so a
	 * stored reference to it can go stale.
	 */
	DataFetcher dataFetcher;
	
	/**
	 * Passed to Color.parseColor in onViewCreated and initView, so a null or malformed value from
	 * the arguments makes the screen fail to build.
	 */
	String appColor;
	Typeface tfRegular, tfMedium;
	
	ListView listViewUserRankings, listViewPointTable;
	LeaderboardPointTableAdapter leaderboardPointTableAdapter;
	/**
	 * After initView this points at MainActivity's shared list, the same object the point-table
	 * adapter is given.
	 */
	ArrayList <LeaderboardPointTableItem> leaderboardPointTableItems;
	/**
	 * txtViewButton is the dual-role button: collect points while the rankings show, share while
	 * the point table shows.
	 */
	TextView txtThisWeek, txtThisMonth, txtAllTime, txtMainCup, txtMainCupSecond, txtUserRankingsLogin, txtViewButton;
	TextView txtUserRankingsMyPosition, txtUserRankingsMyName, txtUserRankingsMyPoints;
	ImageView imgFB, imgUserRankingsMyImage;
	
	/**
	 * shape uses the app color and backs the button in its collect role; shapeShare uses a fixed
	 * color for the share role. Both have a corner radius of 8.
	 */
	GradientDrawable shape, shapeShare;
	
	/**
	 * One-based page numbers per tab, raised by the end-of-view listeners and reset to 1 whenever
	 * the chain restarts.
	 */
	int pageWeek = 1, pageMonth = 1, pageAll = 1;
	
	/**
	 * A new CallbackManager is made for each login attempt in fbLogin; onActivityResult forwards
	 * to whichever one is current.
	 */
	CallbackManager callbackmanager;
	/**
	 * Used as a flag, not as a request code: 1 while a login is pending, 0 otherwise.
	 */
	int REQUEST_FACEBOOK = 0;
	
	/**
	 * Holds the signed-in user's id, token, name and avatar, plus pointsObject and positionObject
	 * maps keyed "points.week", "position.month" and the like, filled step by step as the chain
	 * runs.
	 */
	LeaderboardUser myAccount = new LeaderboardUser();
	
	/**
	 * Replaced by the first page's list at each chain step, then grown in place by paging replies.
	 */
	ArrayList <LeaderboardUser> weekLeaderboardUser = new ArrayList <LeaderboardUser> (), monthLeaderboardUser = new ArrayList <LeaderboardUser> (), allLeaderboardUser = new ArrayList <LeaderboardUser> ();
	/**
	 * Each adapter is created at its chain step, so the month and all-time ones stay null until
	 * steps 2 and 3 have run.
	 */
	LeaderboardUserTimelineAdapter weekLeaderboardUserTimelineAdapter, monthLeaderboardUserTimelineAdapter, allLeaderboardUserTimelineAdapter;
	/**
	 * currentShown holds "week", "month" or "all"; it picks the visible tab and also decides which
	 * tab a paging reply is appended to.
	 */
	String collectPointsButtonText, loginTitle, pointsTableTitleOne, pointsTableTitleTwo, shareText, currentShown = "week";
		
	/**
	 * Chain step: 1, 2 and 3 route the first week, month and all-time replies; 4 and up mark the
	 * chain as finished, so replies are paging replies.
	 */
	int timeline = 1;
	/**
	 * A done flag is set when a paging reply comes back empty, after which that tab asks for no
	 * more pages. A fetched flag is false only while that tab waits for a page, which lets the
	 * paging branch tell which tab a reply belongs to.
	 */
	boolean weekDoneLoading = false, monthDoneLoading = false, allDoneLoading = false;
	boolean weekFetched = false, monthFetched = false, allFetched = false;
	
        /**
         * When cameFromNotif is true as the chain's last step runs, notifString picks the tab
         * shown: "week", "month", or the all-time tab for any other value. The flag is then
         * cleared.
         */
        public boolean cameFromNotif = false;
        public String notifString = "";

	/**
	 * Inflates without attaching to the container; the fragment machinery adds the returned view
	 * itself.
	 */
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_fragment_leaderboard, container, false);
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is not compared with requestCode, so any result that arrives while a login is
		// pending goes to the callback manager.
		if(REQUEST_FACEBOOK == 1){
			callbackmanager.onActivityResult(requestCode, resultCode, data);
			// Cleared so results from other activities later on skip the Facebook path.
			REQUEST_FACEBOOK = 0;
			
			// An empty string means no token was ever saved. A token left from an earlier login
			// also passes this check.
			if(!MainActivity.localStorage.getString("facebook_token", "").equals("")){
				dataFetcher.saveUserAuth(MainActivity.localStorage.getString("facebook_token", ""));
			}
		}
        // The superclass still sees every result, Facebook or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Needs arguments carrying collectPointsButtonText, loginTitle, pointsTableTitleOne,
	 * pointsTableTitleTwo, color and shareText; shareText is used later with replace when sharing,
	 * so it must not be null by then.
	 */
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		collectPointsButtonText = getArguments().getString("collectPointsButtonText");
		loginTitle = getArguments().getString("loginTitle");
		pointsTableTitleOne = getArguments().getString("pointsTableTitleOne");
		pointsTableTitleTwo = getArguments().getString("pointsTableTitleTwo");
		appColor = getArguments().getString("color");
		shareText = getArguments().getString("shareText");
		
		// Fonts are loaded before initView, which applies them to the button, login text and cup
		// titles.
		tfMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
		tfRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
		
		shape =  new GradientDrawable();
		shape.setCornerRadius(8);
		shape.setColor(Color.parseColor(appColor));
		
		shapeShare =  new GradientDrawable();
		shapeShare.setCornerRadius(8);
		shapeShare.setColor(Color.parseColor("#037AC9"));
		
		// Rebuilds the shared preferences holder for this activity before initView reads the
		// stored token and user id from it.
		MainActivity.localStorage = new PrefsManager(getActivity());
		
		// Called last because it relies on the argument strings, fonts and shapes set above.
		initView(view);
	}
	
	/**
	 * Looks up every view, attaches the click handlers, picks the login or user-details panel,
	 * binds the point table, and starts the load chain with the first week page.
	 */
	private void initView(View view){
		layoutPointTable = (RelativeLayout)view.findViewById(R.id.layoutPointTable);
		layoutUserRankings = (RelativeLayout)view.findViewById(R.id.layoutUserRankings);
		layoutBottomUserRankingsLogin = (RelativeLayout)view.findViewById(R.id.layoutBottomUserRankingsLogin);
		layoutBottomUserRankingsUserDetails = (RelativeLayout)view.findViewById(R.id.layoutBottomUserRankingsUserDetails);
		
		dataFetcher = new DataFetcher(getActivity());

		listViewUserRankings = (ListView)view.findViewById(R.id.listViewUserRankings);
		listViewPointTable = (ListView)view.findViewById(R.id.listViewPointTable);
		txtThisWeek = (TextView)view.findViewById(R.id.txtThisWeek);
		txtThisMonth = (TextView)view.findViewById(R.id.txtThisMonth);
		txtAllTime = (TextView)view.findViewById(R.id.txtAllTime);
		txtMainCup = (TextView)view.findViewById(R.id.txtMainCup);
		txtMainCupSecond = (TextView)view.findViewById(R.id.txtMainCupSecond);
		txtUserRankingsLogin = (TextView)view.findViewById(R.id.txtUserRankingsLogin);
		txtUserRankingsMyPosition = (TextView)view.findViewById(R.id.txtUserRankingsMyPosition);
		txtUserRankingsMyName = (TextView)view.findViewById(R.id.txtUserRankingsMyName);
		txtUserRankingsMyPoints = (TextView)view.findViewById(R.id.txtUserRankingsMyPoints);
		
		imgFB = (ImageView)view.findViewById(R.id.imgUserRankingsLogin);
		imgUserRankingsMyImage = (ImageView)view.findViewById(R.id.imgUserRankingsMyImage);
		
		// A placeholder; it is replaced further down by MainActivity's shared list before the
		// adapter is built.
		leaderboardPointTableItems = new ArrayList<LeaderboardPointTableItem>();
		
		txtViewButton = (TextView)view.findViewById(R.id.txtViewButton);
		txtViewButton.setTypeface(tfMedium);
		
		txtUserRankingsLogin.setTypeface(tfMedium);
		txtUserRankingsLogin.setText(loginTitle);
		
		// Highlights the week button on every tap; the analytics event, list switch and own-rank
		// text change only when another tab was showing.
		txtThisWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectWeekButton();
				
                                if(!currentShown.equals("week")){
                                    MainActivity.functions.sendEventAnalytics("leaderboard", "this_week_click");
                                    listViewUserRankings.setAdapter(weekLeaderboardUserTimelineAdapter);

                                    weekLeaderboardUserTimelineAdapter.notifyDataSetChanged();

                                    currentShown = "week";
                                    
                                    // The own-rank line is refreshed only when a leaderboard user
                                    // id is stored. Values come from myAccount's maps: for a
                                    // stored week position of 7, the text reads "#" followed by
                                    // the formatted 7.
                                    if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                        String userPoint = Functions.formatNumber(myAccount.pointsObject.get("points.week")) + " " + getActivity().getResources().getString(R.string.points);
                                        String userPosition = "#" + Functions.formatNumber(myAccount.positionObject.get("position.week"));

                                        txtUserRankingsMyPoints.setText(userPoint);
                                        txtUserRankingsMyPosition.setText(userPosition);
                                    }
                                }
			}
		});
		
		txtThisMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the chain has built this tab's list, a tap does nothing.
				if(monthLeaderboardUserTimelineAdapter == null)
					return;
				// Marks month as selected and the other two as unselected, in the same way
				// selectWeekButton does for week.
				txtThisMonth.setBackgroundResource(R.drawable.bg_leaderboard_button_gray);
				txtThisMonth.setTextColor(Color.parseColor("#FFFFFF"));
				txtThisWeek.setBackgroundResource(R.drawable.bg_leaderboard_button);
				txtThisWeek.setTextColor(Color.parseColor("#AFAFAF"));
				txtAllTime.setBackgroundResource(R.drawable.bg_leaderboard_button);
				txtAllTime.setTextColor(Color.parseColor("#AFAFAF"));
				
				// As with the week tab, only a real switch swaps the adapter and updates the
				// user's month points and position.
				if(!currentShown.equals("month")){
                                    MainActivity.functions.sendEventAnalytics("leaderboard", "this_month_click");
                                    listViewUserRankings.setAdapter(monthLeaderboardUserTimelineAdapter);
                                    
                                    monthLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                    
                                    currentShown = "month";
                                    
                                    if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                        String userPoint = Functions.formatNumber(myAccount.pointsObject.get("points.month")) + " " + getActivity().getResources().getString(R.string.points);
                                        String userPosition = "#" + Functions.formatNumber(myAccount.positionObject.get("position.month"));

                                        txtUserRankingsMyPoints.setText(userPoint);
                                        txtUserRankingsMyPosition.setText(userPosition);
                                    }
				}
			}
		});
		
		txtAllTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as the month tab: the all-time adapter exists only once the chain's
				// third step has run.
				if(allLeaderboardUserTimelineAdapter == null)
					return;
				txtAllTime.setBackgroundResource(R.drawable.bg_leaderboard_button_gray);
				txtAllTime.setTextColor(Color.parseColor("#FFFFFF"));
				txtThisWeek.setBackgroundResource(R.drawable.bg_leaderboard_button);
				txtThisWeek.setTextColor(Color.parseColor("#AFAFAF"));
				txtThisMonth.setBackgroundResource(R.drawable.bg_leaderboard_button);
				txtThisMonth.setTextColor(Color.parseColor("#AFAFAF"));
				
				// Switches to the all-time list and shows the user's all-time points and position
				// when an id is stored.
				if(!currentShown.equals("all")){
                                    MainActivity.functions.sendEventAnalytics("leaderboard", "all_time_click");
                                    
                                    listViewUserRankings.setAdapter(allLeaderboardUserTimelineAdapter);
                                    allLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                    
                                    currentShown = "all";
                                    
                                    if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                        String userPoint = Functions.formatNumber(myAccount.pointsObject.get("points.all")) + " " + getActivity().getResources().getString(R.string.points);
                                        String userPosition = "#" + Functions.formatNumber(myAccount.positionObject.get("position.all"));

                                        txtUserRankingsMyPoints.setText(userPoint);
                                        txtUserRankingsMyPosition.setText(userPosition);
                                    }
				}
			}
		});
		
		// The Facebook image starts the login flow; its result comes back through
		// onActivityResult.
		imgFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fbLogin();
			}
		});
		
		// Runs only when no Facebook token is stored. The login image follows the app's language
		// string for "tr", "en" and "fr"; any other value keeps the image set in the layout.
		if(MainActivity.localStorage.getString("facebook_token", "").equals("")){
    		if(getResources().getString(R.string.language).equals("tr")){
    			imgFB.setImageResource(R.drawable.ic_fblogin_tr);
    		}
    		else if(getResources().getString(R.string.language).equals("en")){
    			imgFB.setImageResource(R.drawable.ic_fblogin_en);
    		}
    		else if(getResources().getString(R.string.language).equals("fr")){
    			imgFB.setImageResource(R.drawable.ic_fblogin_fr);
    		}
    		
    		layoutBottomUserRankingsLogin.setVisibility(View.VISIBLE);
    		layoutBottomUserRankingsUserDetails.setVisibility(View.GONE);
    	}

		// The button starts in its collect role, matching what changeTimelineView restores.
		txtViewButton.setBackground(shape);
		txtViewButton.setText(collectPointsButtonText);
		txtViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                            // The same button toggles between two roles. While the point table is
                            // hidden, a tap shows it and turns the button into a share button.
                            // Once it is shown, a tap shares the user's weekly position, if one has
                            // come for a stored leaderboard user id. changeTimelineView turns it back.
                            if(layoutPointTable.getVisibility() == View.GONE){
                                MainActivity.functions.sendEventAnalytics("leaderboard", "get_points_click");
                                
				txtViewButton.setBackground(shapeShare);
				txtViewButton.setText(getActivity().getResources().getString(R.string.shareLeaderboard));
				
				layoutPointTable.setVisibility(View.VISIBLE);
				layoutUserRankings.setVisibility(View.GONE);
                            }
                            else if(myAccount.positionObject.get("position.week") != null){
                                MainActivity.functions.sendEventAnalytics("leaderboard", "share_click");
                                String shareTxt = shareText;
                                shareTxt = shareTxt.replace("<position>", myAccount.positionObject.get("position.week") + ".");
				shareAction(shareTxt);
                            }
			}
		});
		
		// The user's points are drawn in the app color.
		txtUserRankingsMyPoints.setTextColor(Color.parseColor(appColor));
		
		txtMainCup.setTypeface(tfMedium);
		txtMainCupSecond.setTypeface(tfMedium);
		txtMainCup.setText(pointsTableTitleOne);
		txtMainCupSecond.setText(pointsTableTitleTwo);
		
		// The listener must be set before the first fetch below, or the week reply would not reach
		// onTimelineFetched.
		dataFetcher.setListener(this);
		// The point table shows the list held by MainActivity, so changes made there show up here
		// once the adapter is notified.
		leaderboardPointTableItems = MainActivity.leaderboardPointTableItems;
		leaderboardPointTableAdapter = new LeaderboardPointTableAdapter(getActivity(), R.layout.layout_item_point_table, leaderboardPointTableItems);
		leaderboardPointTableAdapter.setListener(this);
		listViewPointTable.setAdapter(leaderboardPointTableAdapter);
		leaderboardPointTableAdapter.notifyDataSetChanged();
		
		// Both branches ask for the first week page. Without a stored user id the login panel is
		// shown and an empty id is sent; with one, its id and token are first copied into
		// myAccount.
		if(MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
			layoutBottomUserRankingsLogin.setVisibility(View.VISIBLE);
			layoutBottomUserRankingsUserDetails.setVisibility(View.GONE);
			
			dataFetcher.fetchLeaderboardTimeline("week", pageWeek, MainActivity.localStorage.getString("leaderboard_userid", ""));
		}
		else{
			myAccount.setAccessToken(MainActivity.localStorage.getString("leaderboard_accessToken", ""));
			myAccount.setUserId(MainActivity.localStorage.getString("leaderboard_userid", ""));
			
			dataFetcher.fetchLeaderboardTimeline("week", pageWeek, MainActivity.localStorage.getString("leaderboard_userid", ""));
		}
		
	}

	public void onChannelDetailsParsed(ChannelDetails channelDetails, int socialFeedPos, int leaderboardPos, int surveyPos, ArrayList <LeaderboardPointTableItem> leaderboardPointTableItems, ArrayList<SurveyItem> surveyList) {}
	public void onWidgetPlaylistFetched(Item.Playlist playlist, Item.Playlist updatePlaylist) {}
	public void onUserPlaylistFetched(Item.Playlist playlist, Item.Playlist updatePlaylist) {}
	public void onPlayerEventsFetched(PlayerEvents event) {}
	public void onVideoDataFetched(Item.Video video, long loadTime) {}
	public void onVideoDataParseFailed(String videoId) {}
	public void onVideoDataReadFailed(String videoId) {}
	public void onVideoSearched(Item.Playlist playlist) {}
	public void onWeeklyMostWatchedFetched(Item.Playlist playlist) {}
	public void onSimilarVideosFetched(Item.Playlist playlist) {}
	public void onLiveEventsFetched(LiveDetails liveDetails) {}
	public void onSocialFeedFetched(ArrayList<SocialFeedItem> myList) {}
	public void onSurveyRefresh(ChannelDetails channelDetails, ArrayList <SurveyItem> surveyList) {}
	public void onSurveyVoted() {}
	public void onAtTheEndOfView() {}
	/**
	 * Runs on the UI thread once DataFetcher has registered the user. It stores the new id and
	 * token, copies them into myAccount, resets every counter and flag, and starts the chain again
	 * so all three lists reload with the user's own rank.
	 */
	public void onUserSavedUser(final LeaderboardUser leaderboardUser) {

		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// These keys are read throughout to decide whether the own-rank panel is shown.
            	MainActivity.localStorage.save("leaderboard_userid", leaderboardUser.getUserId());
            	MainActivity.localStorage.save("leaderboard_accessToken", leaderboardUser.getAccessToken());
            	
            	myAccount.setAccessToken(leaderboardUser.getAccessToken());
            	myAccount.setUserId(leaderboardUser.getUserId());
            	
            	//Reset 
            	timeline = 1;
                weekFetched = false;
                monthFetched = false;
                allFetched = false;
                
                weekDoneLoading = false;
                monthDoneLoading = false;
                allDoneLoading = false;
                pageWeek = 1;
                pageMonth = 1;
                pageAll = 1;
            	
            	// Because timeline is back to 1, this week reply is taken as the chain's first
            	// step again. The same DataFetcher is kept, unlike in fetchLeaderboardAgain.
            	dataFetcher.fetchLeaderboardTimeline("week", pageWeek, MainActivity.localStorage.getString("leaderboard_userid", ""));
            }
        });
		
	}
	/**
	 * Receives each leaderboard page from DataFetcher. The timeline counter routes it: 1 is the
	 * first week page, 2 the first month page, 3 the first all-time page, and any higher value is
	 * a paging reply for the tab named by currentShown. The work touches views, so it runs on the
	 * UI thread; a reply that arrives, or comes to its turn there, after the screen is closed is
	 * dropped.
	 */
	public void onTimelineFetched(final ArrayList <LeaderboardUser> myList, final LeaderboardUser updateItem) {
		// Checked before posting because runOnUiThread is called on the activity itself.
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
				// Checked again because the fragment may have lost its activity by the time the
				// posted work runs.
				if (getActivity() == null)
					return;

                // This code already runs on the UI thread, so the inner post runs straight away.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Step 1 keeps the week list as it came in. With a stored user id,
                        // updateItem must carry the user's avatar, name and week figures, which
                        // are copied into myAccount.
                        if(timeline == 1){                            
                            weekLeaderboardUser = myList;
                            weekFetched = true;

                            if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                myAccount.setAvatar(updateItem.getAvatar());
                                myAccount.setName(updateItem.getName());

                                myAccount.pointsObject.put("points.week" , updateItem.pointsObject.get("points.week"));
                                myAccount.positionObject.put("position.week", updateItem.positionObject.get("position.week"));
                            }
                            
                            // The week adapter is built now but attached only at step 3, once all
                            // three lists exist.
                            weekLeaderboardUserTimelineAdapter = new LeaderboardUserTimelineAdapter(getActivity(), R.layout.layout_item_timeline, weekLeaderboardUser);
                            
                            // Requests the month list; moving timeline to 2 sends that reply to
                            // the next branch.
                            dataFetcher.fetchLeaderboardTimeline("month", pageMonth, MainActivity.localStorage.getString("leaderboard_userid", ""));
                            timeline = timeline + 1;
                        }
                        else if(timeline == 2){

                            // Marked fetched so the paging branch will not also try to take a
                            // month reply.
                            monthFetched = true;
                            monthLeaderboardUser = myList;

                            // Only the month points and position are taken from updateItem here;
                            // name and avatar came at step 1.
                            if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                myAccount.pointsObject.put("points.month" , updateItem.pointsObject.get("points.month"));
                                myAccount.positionObject.put("position.month", updateItem.positionObject.get("position.month"));
                            }

                            monthLeaderboardUserTimelineAdapter = new LeaderboardUserTimelineAdapter(getActivity(), R.layout.layout_item_timeline, monthLeaderboardUser);
                            
                            // Requests the all-time list; page numbers are all still 1 at this
                            // stage of the chain.
                            dataFetcher.fetchLeaderboardTimeline("all", pageMonth, MainActivity.localStorage.getString("leaderboard_userid", ""));
                            timeline = timeline + 1;
                        }
                        
                        else if(timeline == 3){

                            // Step 3 completes the chain: it builds the all-time adapter, attaches
                            // paging listeners to all three, shows the week tab and fills the
                            // user's panel.
                            allFetched = true;
                            
                            allLeaderboardUser = myList;

                            allLeaderboardUserTimelineAdapter = new LeaderboardUserTimelineAdapter(getActivity(), R.layout.layout_item_timeline, allLeaderboardUser);


                            // Paging listeners are attached only now, so no tab can ask for a
                            // second page before all three first pages exist. Each one, unless its
                            // tab is done, raises the page number, clears the fetched flag and
                            // sets currentShown so the reply is routed to that tab.
                            allLeaderboardUserTimelineAdapter.setListener(new LeaderboardUserTimelineAdapter.Listener(){
                                    @Override
                                    public void onAtTheEndOfView() {
                                            if(allDoneLoading == false){
                                                    pageAll++;
                                                    allFetched = false;

                                                    currentShown = "all";

                                                    dataFetcher.fetchLeaderboardTimeline("all", pageAll, MainActivity.localStorage.getString("leaderboard_userid", ""));
                                            }
                                    }
                            });

                            // Month paging: for example pageMonth goes from 1 to 2 and the next
                            // reply, with timeline past 3, is appended to the month list.
                            monthLeaderboardUserTimelineAdapter.setListener(new LeaderboardUserTimelineAdapter.Listener(){
                                    @Override
                                    public void onAtTheEndOfView() {
                                            if(monthDoneLoading == false){
                                                    pageMonth++;
                                                    monthFetched = false;

                                                    currentShown = "month";

                                                    dataFetcher.fetchLeaderboardTimeline("month", pageMonth, MainActivity.localStorage.getString("leaderboard_userid", ""));
                                            }
                                    }
                            });

                            // Week paging works the same way for the week list and pageWeek.
                            weekLeaderboardUserTimelineAdapter.setListener(new LeaderboardUserTimelineAdapter.Listener(){
                                    @Override
                                    public void onAtTheEndOfView() {
                                            if(weekDoneLoading == false){
                                                    pageWeek++;
                                                    weekFetched = false;

                                                    currentShown = "week";

                                                    dataFetcher.fetchLeaderboardTimeline("week", pageWeek, MainActivity.localStorage.getString("leaderboard_userid", ""));
                                            }
                                    }
                            });

                            // The week tab is the one shown when the chain ends, unless a
                            // notification picks another below.
                            listViewUserRankings.setAdapter(weekLeaderboardUserTimelineAdapter);
                            weekLeaderboardUserTimelineAdapter.notifyDataSetChanged();
							// A reload may follow another tab, so the week tab is selected again.
							currentShown = "week";
							selectWeekButton();

                            // With a stored user id, the bottom panel switches from the login
                            // prompt to the user's details, and the week figures are shown first.
                            if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){

                                myAccount.pointsObject.put("points.all" , updateItem.pointsObject.get("points.all"));
                                myAccount.positionObject.put("position.all", updateItem.positionObject.get("position.all"));

                                layoutBottomUserRankingsLogin.setVisibility(View.GONE);
                                layoutBottomUserRankingsUserDetails.setVisibility(View.VISIBLE);

                                txtUserRankingsMyName.setText(myAccount.getName());

                                // The avatar bypasses Picasso's memory cache on read, so an older
                                // copy held in memory is not reused; corners are rounded with
                                // radius 50 and no margin.
                                Picasso.with(getActivity())
                                        .load(myAccount.getAvatar())
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_CACHE)
                                      .transform(new RoundedCornersTransformation(50, 0))
                                      .into(imgUserRankingsMyImage);

                                String userPoint =  Functions.formatNumber(myAccount.pointsObject.get("points.week")) + " " + getActivity().getResources().getString(R.string.points);
                                String userPosition = "#" + Functions.formatNumber(myAccount.positionObject.get("position.week"));

                                txtUserRankingsMyPoints.setText(userPoint);
                                txtUserRankingsMyPosition.setText(userPosition);
                            }
                            
                            // Each case sets the button highlight, adapter, currentShown and
                            // own-rank text together, in the same way the tab click handlers do.
                            if(cameFromNotif){
                                switch(notifString){
                                    case "week":
                                        selectWeekButton();

                                        listViewUserRankings.setAdapter(weekLeaderboardUserTimelineAdapter);
                                        weekLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                        currentShown = "week";

                                        if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                            String userPoint = Functions.formatNumber(myAccount.pointsObject.get("points.week")) + " " + getActivity().getResources().getString(R.string.points);
                                            String userPosition = "#" + Functions.formatNumber(myAccount.positionObject.get("position.week"));

                                            txtUserRankingsMyPoints.setText(userPoint);
                                            txtUserRankingsMyPosition.setText(userPosition);
                                        }

                                    break;
                                    
                                    case "month":
                                        txtThisMonth.setBackgroundResource(R.drawable.bg_leaderboard_button_gray);
                                        txtThisMonth.setTextColor(Color.parseColor("#FFFFFF"));
                                        txtThisWeek.setBackgroundResource(R.drawable.bg_leaderboard_button);
                                        txtThisWeek.setTextColor(Color.parseColor("#AFAFAF"));
                                        txtAllTime.setBackgroundResource(R.drawable.bg_leaderboard_button);
                                        txtAllTime.setTextColor(Color.parseColor("#AFAFAF"));

                                        listViewUserRankings.setAdapter(monthLeaderboardUserTimelineAdapter);
                                        monthLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                        currentShown = "month";

                                        if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                            String userPoint = Functions.formatNumber(myAccount.pointsObject.get("points.month")) + " " + getActivity().getResources().getString(R.string.points);
                                            String userPosition = "#" + Functions.formatNumber(myAccount.positionObject.get("position.month"));

                                            txtUserRankingsMyPoints.setText(userPoint);
                                            txtUserRankingsMyPosition.setText(userPosition);
                                        }

                                    break;
                                    
                                    default:
                                        txtAllTime.setBackgroundResource(R.drawable.bg_leaderboard_button_gray);
                                        txtAllTime.setTextColor(Color.parseColor("#FFFFFF"));
                                        txtThisWeek.setBackgroundResource(R.drawable.bg_leaderboard_button);
                                        txtThisWeek.setTextColor(Color.parseColor("#AFAFAF"));
                                        txtThisMonth.setBackgroundResource(R.drawable.bg_leaderboard_button);
                                        txtThisMonth.setTextColor(Color.parseColor("#AFAFAF"));

                                        listViewUserRankings.setAdapter(allLeaderboardUserTimelineAdapter);
                                        allLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                        currentShown = "all";

                                        if(!MainActivity.localStorage.getString("leaderboard_userid", "").equals("")){
                                            String userPoint = Functions.formatNumber(myAccount.pointsObject.get("points.all")) + " " + getActivity().getResources().getString(R.string.points);
                                            String userPosition = "#" + Functions.formatNumber(myAccount.positionObject.get("position.all"));

                                            txtUserRankingsMyPoints.setText(userPoint);
                                            txtUserRankingsMyPosition.setText(userPosition);
                                        }

                                    break;
                                }
                                // Cleared so later reloads open on the week tab again.
                                cameFromNotif = false;
                            }
                            
                            // Moves timeline to 4, so every later reply is handled as a paging
                            // reply.
                            timeline = timeline + 1;
                        }
                        else{
                            // A reply is taken only by the tab that is waiting (fetched false) and
                            // is current. A reply matching neither condition for any tab is
                            // ignored.
                            if(weekFetched == false && currentShown.equals("week")){
                                if(myList.size() > 0){
                                    for(int i =0; i<myList.size(); i++){
                                        // Positions continue from the list's length: with 20
                                        // entries, a page of 3 gets positions 21, 22 and 23, since
                                        // the list grows with each add.
                                        myList.get(i).setPosition(weekLeaderboardUser.size() + 1);
                                        weekLeaderboardUser.add(myList.get(i));

                                        weekLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                    }
                                }
                                else{
                                    // An empty page marks the week as fully loaded, so the
                                    // end-of-view listener asks for no more pages.
                                    weekDoneLoading = true;
                                }
                                
                                // Set back to true so a second reply cannot be appended to the
                                // week list as well.
                                weekFetched = true;
                                
                            }
                            else if(monthFetched == false && currentShown.equals("month")){
                                if(myList.size() > 0){
                                    for(int i =0; i<myList.size(); i++){
                                        myList.get(i).setPosition(monthLeaderboardUser.size() + 1);
                                        monthLeaderboardUser.add(myList.get(i));

                                        monthLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                    }
                                }
                                else{
                                    // An empty month page stops further month paging.
                                    monthDoneLoading = true;
                                }

                                monthFetched = true;                                
                            }
                            else if(allFetched == false && currentShown.equals("all")){
                                if(myList.size() > 0){
                                    for(int i =0; i<myList.size(); i++){
                                        myList.get(i).setPosition(allLeaderboardUser.size() + 1);
                                        allLeaderboardUser.add(myList.get(i));

                                        allLeaderboardUserTimelineAdapter.notifyDataSetChanged();
                                    }
                                }
                                else{
                                    // An empty all-time page stops further all-time paging.
                                    allDoneLoading = true;
                                }

                                allFetched = true;
                            }
                        }
                    }
                });
            }
        });
	}

	/**
	 * Marks a login as pending, makes a fresh callback manager and starts Facebook login with only
	 * the public_profile permission. The result comes back through onActivityResult, which
	 * forwards it to this manager.
	 */
	public void fbLogin(){
		REQUEST_FACEBOOK = 1;
		callbackmanager = CallbackManager.Factory.create();
		LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile"));
        
		LoginManager.getInstance().registerCallback(callbackmanager, new FacebookCallback<LoginResult>() {

			@Override
			public void onCancel() {
				// User cancelled login
			}

			// Errors are only printed; the pending flag stays set until onActivityResult clears
			// it.
			@Override
			public void onError(FacebookException error) {
				error.printStackTrace();
			}

			// Saves the current Facebook token on the UI thread so that onActivityResult can pass
			// it to saveUserAuth.
			@Override
			public void onSuccess(LoginResult loginResult) {
				getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	MainActivity.functions.sendEventAnalytics("leaderboard", "fb_login");
                    	
                    	// With no current access token nothing is saved, and the pending flag is
                    	// left for onActivityResult to clear.
                    	if(AccessToken.getCurrentAccessToken() != null){
                    		MainActivity.localStorage.save("facebook_token", AccessToken.getCurrentAccessToken().getToken());
    						REQUEST_FACEBOOK = 0;
                    	}
                    }
                });
			}
		});
	}

	/**
	 * Shows the week button as the selected one.
	 */
	private void selectWeekButton(){
		txtThisWeek.setBackgroundResource(R.drawable.bg_leaderboard_button_gray);
		txtThisWeek.setTextColor(Color.parseColor("#FFFFFF"));
		txtThisMonth.setBackgroundResource(R.drawable.bg_leaderboard_button);
		txtThisMonth.setTextColor(Color.parseColor("#AFAFAF"));
		txtAllTime.setBackgroundResource(R.drawable.bg_leaderboard_button);
		txtAllTime.setTextColor(Color.parseColor("#AFAFAF"));
	}

	/**
	 * Returns the button to its collect role and shows the rankings again. It does nothing while
	 * the views have not yet been looked up by initView.
	 */
	public void changeTimelineView(){
		if(txtViewButton != null && layoutPointTable != null && layoutUserRankings != null){
			txtViewButton.setBackground(shape);
			txtViewButton.setText(collectPointsButtonText);
			layoutPointTable.setVisibility(View.GONE);
			layoutUserRankings.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reports false before initView has run, since the layout field is still null then.
	 */
	public boolean isPointTableVisible(){
		if(layoutPointTable != null && layoutPointTable.getVisibility() == View.VISIBLE)
			return true;
		else
			return false;
	}

        /**
         * Restarts the load chain from the first week page, resetting all counters and flags the
         * way onUserSavedUser does.
         */
        public void fetchLeaderboardAgain(){
            timeline = 1;
            weekFetched = false;
            monthFetched = false;
            allFetched = false;
            weekDoneLoading = false;
            monthDoneLoading = false;
            allDoneLoading = false;
            pageWeek = 1;
            pageMonth = 1;
            pageAll = 1;

            // The fetcher is only replaced when one already exists.
            if(dataFetcher != null){
                // The replaced fetcher's answers still on their way would run the new chain's steps.
                dataFetcher.setListener(null);
                dataFetcher = new DataFetcher(getActivity());
                dataFetcher.setListener(this);
            }
                
            // The shared preferences holder is rebuilt if it has been cleared; either way the
            // first week page is requested with the stored user id, or an empty one.
            if(MainActivity.localStorage != null){
                dataFetcher.fetchLeaderboardTimeline("week", pageWeek, MainActivity.localStorage.getString("leaderboard_userid", ""));
            }
            else{
                MainActivity.localStorage = new PrefsManager(getActivity());
                dataFetcher.fetchLeaderboardTimeline("week", pageWeek, MainActivity.localStorage.getString("leaderboard_userid", ""));
            }
        }
    	
    	/**
    	 * Opens a share chooser whose main choice is an email intent carrying the share text as
    	 * both subject and body. It then adds extra entries for plain-text share apps whose
    	 * package name contains certain substrings.
    	 */
    	private void shareAction(String shareTxt) {
    		final String subject = shareTxt;
    		final String text = shareTxt;

    		Intent emailIntent = new Intent();
    		emailIntent.setAction(Intent.ACTION_SEND);
    		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    		emailIntent.setType("message/rfc822");

    		// sendIntent is used only to list the apps that accept plain text; it is never started
    		// itself.
    		PackageManager pm = getActivity().getPackageManager();
    		Intent sendIntent = new Intent(Intent.ACTION_SEND);         
    		sendIntent.setType("text/plain");


    		Intent openInChooser = Intent.createChooser(emailIntent, subject);

    		// Lists every activity that accepts a plain-text send, for example one whose package
    		// contains "whatsapp" or "twitter".
    		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
    		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();        
    		for (int i = 0; i < resInfo.size(); i++) {
    			// Repackage supported share targets in a LabeledIntent with their label
    			ResolveInfo ri = resInfo.get(i);
    			String packageName = ri.activityInfo.packageName;
    			// Matching is by substring, so any package containing "android.email" pins the
    			// main email intent to that app instead of adding an extra entry.
    			if(packageName.contains("android.email")) {
    				emailIntent.setPackage(packageName);
    			} else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.contains("whatsapp")) {
    				Intent intent = new Intent();
    				intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
    				intent.setAction(Intent.ACTION_SEND);
    				intent.setType("text/plain");

    				if(packageName.contains("twitter") ) {                        
    				    intent.putExtra(Intent.EXTRA_TEXT, text);
    				} else if(packageName.contains("com.facebook.orca")) {
    				    intent.putExtra(Intent.EXTRA_TEXT, text);
    				} else if(packageName.contains("com.facebook.katana")) {
					intent.putExtra(Intent.EXTRA_TEXT, text);
    				} else if(packageName.contains("mms")) {
    				    intent.putExtra(Intent.EXTRA_TEXT, text);
    				} else if(packageName.contains("android.gm")) {
    				    // Mail apps matched by "android.gm" also get the subject and the email
    				    // MIME type; the other targets get only the text.
    				    intent.putExtra(Intent.EXTRA_TEXT, text);
    				    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    				    intent.setType("message/rfc822");
    				} else if(packageName.contains("whatsapp")) {
    				    intent.putExtra(Intent.EXTRA_TEXT, text);
    				}

    				// Each entry is labelled with the app's own label and icon, with the package
    				// name as its source.
    				intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
    			}
    		}

    		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

    		// The extra entries are listed in the chooser alongside the apps that match the email
    		// intent.
    		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
    		startActivity(openInChooser);   
    	}

}
