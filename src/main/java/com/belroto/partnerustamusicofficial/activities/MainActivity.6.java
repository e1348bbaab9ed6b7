package com.belroto.partnerustamusicofficial.activities;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import com.belroto.core.adlib.model.Preroll;
import com.belroto.core.dblib.PrefsManager;
import com.belroto.core.models.Item;
import com.belroto.core.playerlib.models.PlayerEvents;
import com.belroto.core.playerlib.player.BelrotoVideoPlayer;
import com.belroto.partnerustamusicofficial.R;
import com.belroto.partnerustamusicofficial.utils.DataFetcher;
import com.belroto.partnerustamusicofficial.utils.Functions;

/**
 * Hosts the player callbacks and the share buttons. currentVideo and functions are static and must
 * be set before any callback fires, since every handler reads them without a null check.
 */
public class MainActivity extends AppCompatActivity implements DataFetcher.Listener, SearchView.OnQueryTextListener, View.OnClickListener, BelrotoVideoPlayer.Listener, Functions.Listener {

    public static String app_share_sms = "";
    public static String app_share_twitter = "";
    public static String app_share_whatsapp = "";
    public static Item.Video currentVideo;
    public static PlayerEvents events = new PlayerEvents();
    public static Functions functions;
    Preroll currentAd;
    boolean isFullScreen = false;
    boolean shareClicked = false;
    boolean prerollShown = false;

    @Override
    public void onMidpoint() {
        // While a preroll ad is shown, quartile events go to the ad. Otherwise they are reported
        // as player events for this app's channel_id.
        if (currentAd != null && prerollShown == true) {
            currentAd.sendMidpoint();
        } else {
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "midPoint", currentVideo, events));
        }
    }

    @Override
    public void onThirdQuartile() {
        // Same rule as onMidpoint: the ad gets the event only while its preroll is shown.
        if (currentAd != null && prerollShown == true) {
            currentAd.sendThirdQuartile();
        } else {
            functions.sendRequest(functions.getPlayerEventURL(getResources().getString(R.string.channel_id), "thirdQuartile", currentVideo, events));
        }
    }

    @Override
    public void onPlayClicked() {
        // Keeps the display awake during playback; onPauseClicked clears the flag so the screen
        // can sleep again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Analytics event
        if (isFullScreen) {
            functions.sendEventAnalytics("player", "play_button_fullscreen");
        } else {
            functions.sendEventAnalytics("player", "play_button_normal");
        }
    }

    @Override
    public void onPauseClicked() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Analytics event
        if (isFullScreen) {
            functions.sendEventAnalytics("player", "pause_button_fullscreen");
        } else {
            functions.sendEventAnalytics("player", "pause_button_normal");
        }
    }


    @Override
    public void onWhatsAppClicked() {

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        // Analytics event
        functions.sendEventAnalytics("share", "player_whatsapp_fullscreen_click");

        share_intent.setType("text/plain");
        // setPackage limits the share to this one app. If it is not installed, startActivity
        // throws ActivityNotFoundException, which is caught below.
        share_intent.setPackage("com.whatsapp");
        // A missing "title" or "id" key is concatenated as the text "null".
        share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - " + "http://izl.sn/" + currentVideo.videoObjectsString.get("id") + " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: " + "http://" + app_share_whatsapp);
        try {
            // The flag is set before launching and reset only if the launch fails, so it stays
            // true only when the share app actually opened.
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "WhatsApp bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onFBClicked() {

        // Analytics event
        functions.sendEventAnalytics("share", "player_facebook_fullscreen_click");

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        share_intent.setType("text/plain");
        share_intent.setPackage("com.facebook.katana");
        share_intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://izl.sn/" + currentVideo.videoObjectsString.get("id"));
        try {
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "Facebook bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
        }


    }


    @Override
    public void onTwitterClicked() {

        // Analytics event
        functions.sendEventAnalytics("share", "player_twitter_fullscreen_click");

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        share_intent.setType("text/plain");
        share_intent.setPackage("com.twitter.android");


        PrefsManager prefs = new PrefsManager(this);
        // Only a stored value of at least 5 characters adds the profile mention; anything shorter
        // falls back to the plain "@belroto" text.
        if(prefs.getString("social.twitter",null) != null && prefs.getString("social.twitter","").length() >= 5){

            String str = prefs.getString("social.twitter","");

            if (str != null && str.length() > 0){
                // Takes the text after the last "/", e.g. "a/b/name" gives "name". With no "/", no
                // EXTRA_TEXT is put.
                int endIndex = str.lastIndexOf("/");
                if (endIndex != -1){
                    // Twitter handle is the last path segment of the profile URL
                    String newstr = str.substring(endIndex+1, str.length());


                    share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - izl.sn/" + currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @" + newstr +" @belroto");
                }
            }
        }else{

            share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - izl.sn/" + currentVideo.videoObjectsString.get("id") + " - Uygulamayı Indir: " + app_share_twitter + " @belroto");
        }


        try {
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "Twitter bu cihazda yüklü değil.", Toast.LENGTH_LONG).show();
        }


    }


    @Override
    public void onMMSClicked() {

        Intent share_intent = new Intent(android.content.Intent.ACTION_SEND);

        // Analytics event
        functions.sendEventAnalytics("share", "player_mms_fullscreen_click");

        share_intent.setType("text/plain");
        share_intent.setPackage("com.android.mms");
        share_intent.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.videoObjectsString.get("title") + " - http://izl.sn/" + currentVideo.videoObjectsString.get("id") + " - " + getResources().getString(R.string.app_name) + " Uygulamasını Indir: http://" + app_share_sms);
        try {
            shareClicked = true;
            startActivity(share_intent);
        } catch (ActivityNotFoundException ex) {
            shareClicked = false;
            Toast.makeText(this, "SMS bu cihazda aktif değil.", Toast.LENGTH_LONG).show();
        }
    }


}
