package com.belroto.partnerustamusicofficial.activities;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.draggablepanellib.DraggableView;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.adapters.PlaylistModeAdapter;
import com.belroto.partnerustamusicofficial.models.ChannelDetails;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener, View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {

    public static ChannelDetails CD;
    //Static Vars
    public static ListView listBottomPlayer;
    public static String currentSocial = "";
    public static Functions functions;
    public static DraggableView draggable_view;
    public static DataFetcher dataFetcher;
    public static Item.Video currentVideo;
    public static Item.Playlist currentPlaylist;
    /**
     * Index into currentPlaylist.objects of the entry now playing. The playlist adapter highlights
     * entries by this index.
     */
    public static int currentIndex;
    public static String app_share_email = "", app_share_gmail = "", app_share_sms = "", app_share_twitter = "", app_share_whatsapp = "";
    RelativeLayout draggable_top_view;
    BelrotoVideoPlayer videoPlayer;
    Handler leaderboardPopupHandler;
    RelativeLayout backgroundLayout, leaderboardPopupLayout, layoutAdCompanion;
    Typeface tfRegular, tfMedium;
    Dialog dialog;
    boolean isFullScreen = false, isUserList = false, shareClicked = false;
    PlaylistModeAdapter playlistModeAdapter;
    @Override
    public void onNextandCompleteEvent() {
        // The player listener can fire off the UI thread, but the adapter, the list and the ad
        // companion view must only be touched on it.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                functions.sendScreenAnalyticsRandom("video_start", "player");
                // When the last entry has just finished, playback wraps to the start. For example,
                // with 5 entries and currentIndex 4, the index goes back to 0 rather than 5.
                if (currentIndex + 1 == currentPlaylist.objects.size()) {
                    currentIndex = 0;
                    playlistModeAdapter.notifyDataSetChanged();
                } else {
                    currentIndex++;
                    playlistModeAdapter.notifyDataSetChanged();
                }
                if (layoutAdCompanion != null)
                    layoutAdCompanion.setVisibility(View.GONE);
                // User lists rebuild the bottom adapter around the new index and fetch details for
                // that exact video. Other playlists fetch similars for it instead.
                if (currentPlaylist.isUserList) {
                    playlistModeAdapter = new PlaylistModeAdapter(MainActivity.this, currentPlaylist, currentIndex);
                    videoPlayer.hideControls();
                    playlistModeAdapter.notifyDataSetChanged();
                    listBottomPlayer.setAdapter(playlistModeAdapter);
                    listBottomPlayer.setSelectionFromTop(currentIndex, 0);
                    if (currentPlaylist.objects.get(currentIndex) instanceof Item.Video) {
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoDetails((Item.Video) currentPlaylist.objects.get(currentIndex));
                    } else {
                        // Only one non-video entry is skipped here. The entry after it is cast
                        // straight to Item.Video, so two non-video entries in a row would end in a
                        // ClassCastException.
                        currentIndex++;
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoDetails((Item.Video) currentPlaylist.objects.get(currentIndex));
                    }
                } else {
                    if (currentPlaylist.objects.get(currentIndex) instanceof Item.Video) {
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoSimilars((Item.Video) currentPlaylist.objects.get(currentIndex), true, false);
                    } else {
                        currentIndex++;
                        currentVideo = (Item.Video) currentPlaylist.objects.get(currentIndex);
                        dataFetcher.fetchVideoSimilars((Item.Video) currentPlaylist.objects.get(currentIndex), true, false);
                    }
                }
            }
        });
    }
    public void enableFullscreen() {
        backgroundLayout.setVisibility(View.GONE);
        if (leaderboardPopupHandler != null) {
            // Pending leaderboard popup work is dropped, and a popup already showing is hidden, so
            // nothing covers the fullscreen video.
            leaderboardPopupHandler.removeCallbacks(null);
            if (leaderboardPopupLayout.getVisibility() == View.VISIBLE)
                leaderboardPopupLayout.setVisibility(View.GONE);
        }
        videoPlayer.hideControls();
        isFullScreen = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.draggable_top_view).getLayoutParams();
        // The top view is stretched to the full display in pixels. The draggable panel is told the
        // same height so that its drag range matches the new size.
        params.height = metrics.heightPixels;
        params.width = metrics.widthPixels;
        draggable_view.setTopViewHeight(params.height);
        draggable_top_view.setLayoutParams(params);
        // The branding reflects the new fullscreen state, so isFullScreen must be set before this
        // call.
        videoPlayer.showBelrotoBranding(isFullScreen);
    }
    public void disableFullscreen() {
        videoPlayer.hideControls();
        isFullScreen = false;
        // Tablets use a fixed 800 px top view, and phones use the dimension resource. getDimension
        // returns pixels as a float, and the cast drops the fraction.
        if (Functions.isTablet(this))
            draggable_view.setTopViewHeight(800);
        else
            draggable_view.setTopViewHeight((int) getResources().getDimension(R.dimen.top_fragment_height));
        videoPlayer.showBelrotoBranding(isFullScreen);
        // The background hidden by enableFullscreen is shown again only after the top view height
        // is restored.
        backgroundLayout.setVisibility(View.VISIBLE);
    }
    public void shareFeaturedAction() {
        // The share target comes from the channel details. A value other than the four cases
        // below, including null, does nothing. A null value makes the switch throw.
        currentSocial = CD.channelDetailsObject.get("shareButton");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        switch (currentSocial) {
            case "whatsapp":
                functions.sendEventAnalytics("share", "direct_whatsapp_click");
                shareIntent.setType("text/plain");
                // setPackage pins the intent to one app. If that app is absent, startActivity
                // throws ActivityNotFoundException instead of showing a chooser.
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - http://share.example/" +
                        currentVideo.videoObjectsString.get("id") + " " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_whatsapp);
                try {
                    // shareClicked is raised before launching and lowered again if no app handles
                    // the intent. It therefore stays true only when the share app was actually
                    // opened.
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Whatsapp bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
            case "facebook":
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.katana");
                functions.sendEventAnalytics("share", "direct_facebook_click");
                // Facebook and Messenger receive only the link, without the title or the download
                // text.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                try {
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Facebook bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
            case "twitter":
                functions.sendEventAnalytics("share", "direct_twitter_click");
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.twitter.android");
                PrefsManager prefs = new PrefsManager(MainActivity.this);
                if (prefs.getString("social.twitter", null) != null) {
                    // A stored value shorter than 5 characters counts as no handle, and only
                    // @videochannel is added. A longer value with no "/" sets no EXTRA_TEXT at
                    // all.
                    if (prefs.getString("social.twitter", "").length() >= 5) {
                        String twt = prefs.getString("social.twitter", "");
                        if (twt != null && twt.length() > 0) {
                            // The channel's handle is the last path segment of its Twitter URL
                            int lastIndex = twt.lastIndexOf("/");
                            if (lastIndex != -1) {
                                // Everything after the last "/" becomes the handle. For example,
                                // "x/y/chan" gives "@chan". A value ending in "/" gives a bare
                                // "@".
                                String newstr = twt.substring(lastIndex + 1, twt.length());
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                        currentVideo.videoObjectsString.get("id") + " Uygulamayı Indir: " + app_share_twitter + " @" + newstr + " @videochannel");
                            }
                        }
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                currentVideo.videoObjectsString.get("id") + " Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                    }
                } else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                            currentVideo.videoObjectsString.get("id") + " Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                }
                try {
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Twitter bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
            case "fbmessenger":
                functions.sendEventAnalytics("share", "direct_facebook_messenger_click");
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.facebook.orca");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                try {
                    shareClicked = true;
                    startActivity(shareIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    shareClicked = false;
                    Toast.makeText(MainActivity.this, "Facebook Messenger bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    private void shareAction() {
        functions.sendEventAnalytics("share", "universal_click");
        final Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") +
                " - " + "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, currentVideo.videoObjectsString.get("title"));
        // The chooser's base intent is the email one, so only apps that accept message/rfc822
        // appear in the main list. The other targets come in through EXTRA_INITIAL_INTENTS.
        emailIntent.setType("message/rfc822");
        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        final Intent openInChooser = Intent.createChooser(emailIntent, currentVideo.videoObjectsString.get("title") +
                " - " + "http://share.example/" + currentVideo.videoObjectsString.get("id"));
        // Candidates are found with a plain text/plain ACTION_SEND query, not with the email
        // intent, so that apps like WhatsApp and Twitter are included.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each supported share target with its own text in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // The email app is checked first, so it never receives its own LabeledIntent and is
            // reached only through the base intent.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook") ||
                    packageName.contains("mms") || packageName.contains("android.gm") ||
                    packageName.contains("whatsapp")) {
                // Each target gets an explicit component, so the chooser launches that exact
                // activity with its own text.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (packageName.contains("twitter")) {
                    PrefsManager prefs = new PrefsManager(MainActivity.this);
                    if (prefs.getString("social.twitter", null) != null) {
                        if (prefs.getString("social.twitter", "").length() >= 5) {
                            String twt = prefs.getString("social.twitter", "");
                            if (twt != null && twt.length() > 0) {
                                int lastIndex = twt.lastIndexOf("/");
                                if (lastIndex != -1) {
                                    String newstr = twt.substring(lastIndex + 1, twt.length());
                                    intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                            currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @" + newstr + " @videochannel");
                                }
                            }
                        } else {
                            intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                    currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                        }
                    } else {
                        intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - share.example/" +
                                currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @videochannel");
                    }
                } else if (packageName.contains("com.facebook.orca")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                } else if (packageName.contains("com.facebook.katana")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/" + currentVideo.videoObjectsString.get("id"));
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " +
                            "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                            " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_sms);
                } else if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " +
                            "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                            " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_gmail);
                    // Gmail gets a subject and the rfc822 type so that it opens as a mail draft.
                    intent.putExtra(Intent.EXTRA_SUBJECT, currentVideo.videoObjectsString.get("title"));
                    intent.setType("message/rfc822");
                } else if (packageName.contains("whatsapp")) {
                    intent.putExtra(Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " +
                            "http://share.example/" + currentVideo.videoObjectsString.get("id") +
                            " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_whatsapp);
                }
                // The label and icon come from the resolved activity, so each entry looks like the
                // app's own share target in the chooser.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
        // Unlike the direct share, this is set after launching and is never cleared, because the
        // chooser itself is always started.
        shareClicked = true;
    }
    public void showRatingDialogBox() {
        functions.sendEventAnalytics("rating_popup", "impression");
        // The player may not exist yet. When it does, it is paused so the video does not keep
        // playing behind the dialog.
        if(videoPlayer != null) {
        videoPlayer.pause();
        }
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_rating);
        // A transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This fires on every dismissal, including the ones made by the stars, Rate and Remind
        // Later. So "close" is logged after each of those events too.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                functions.sendEventAnalytics("rating_popup", "close");
            }
        });
        final TextView txtHelpUs = (TextView) dialog.findViewById(R.id.txtHelpUs);
        final TextView txtRateUs = (TextView) dialog.findViewById(R.id.txtRateUs);
        final TextView txtRate = (TextView) dialog.findViewById(R.id.txtRate);
        final TextView txtRemindLater = (TextView) dialog.findViewById(R.id.txtRemindLater);
        final ImageView imgStarOne = (ImageView) dialog.findViewById(R.id.imgStarOne);
        final ImageView imgStarTwo = (ImageView) dialog.findViewById(R.id.imgStarTwo);
        final ImageView imgStarThree = (ImageView) dialog.findViewById(R.id.imgStarThree);
        final ImageView imgStarFour = (ImageView) dialog.findViewById(R.id.imgStarFour);
        final ImageView imgStarFive = (ImageView) dialog.findViewById(R.id.imgStarFive);
        txtHelpUs.setTypeface(tfRegular);
        txtRateUs.setTypeface(tfMedium);
        txtRemindLater.setTypeface(tfMedium);
        txtRate.setTypeface(tfMedium);
        txtHelpUs.setText(CD.channelDetailsObject.get("settings.rating.text"));
        imgStarOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each star fills itself and every star before it. After 500 ms the dialog closes
                // and the store opens, whatever the number of stars. The delay leaves the filled
                // stars visible for a moment.
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                // The Handler is created on the UI thread, so the delayed dismiss runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        imgStarTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        imgStarThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                imgStarThree.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        imgStarFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                imgStarThree.setImageResource(R.drawable.ic_star_filled);
                imgStarFour.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functions.sendEventAnalytics("rating_popup", "click_stars");
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        imgStarFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The five-star event is sent at tap time, while the other stars send it when the
                // delayed step runs.
                functions.sendEventAnalytics("rating_popup", "click_stars");
                imgStarOne.setImageResource(R.drawable.ic_star_filled);
                imgStarTwo.setImageResource(R.drawable.ic_star_filled);
                imgStarThree.setImageResource(R.drawable.ic_star_filled);
                imgStarFour.setImageResource(R.drawable.ic_star_filled);
                imgStarFive.setImageResource(R.drawable.ic_star_filled);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        launchMarket();
                    }
                }, 500);
            }
        });
        txtRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                functions.sendEventAnalytics("rating_popup", "click_rate");
                dialog.dismiss();
                launchMarket();
            }
        });
        txtRemindLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                functions.sendEventAnalytics("rating_popup", "click_remind_later");
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void launchMarket() {
        // The market scheme opens the store app directly. If no app handles it, the catch falls
        // back to the web page for the same package.
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page off the back stack, so leaving it returns to this app.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }
}
