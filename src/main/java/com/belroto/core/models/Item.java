package com.belroto.core.models;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the things a channel and its ad server hand the app: videos, playlists and ads.
 */
public class Item {

    /**
     * A video: videoObjectsString holds what the API gives (id, title, url, urlHD, method,
     * thumbnail, thumbnailS, duration, date, adcatid, info); paramsObject holds the ad and
     * player-event values (adTimeout, adVideoStartTimeout, type, loadtime, starttime, ...).
     */
    public static class Video extends Item {
        public HashMap<String, String> videoObjectsString = new HashMap<>();
        public HashMap<String, String> paramsObject = new HashMap<>();
    }

    /**
     * A list of videos, in order. A user list plays in the bottom list at the chosen index.
     */
    public static class Playlist extends Item {
        public ArrayList<Object> objects = new ArrayList<>();
        public boolean isUserList;
    }

    /**
     * The homepage banner chosen from the launch ad answer.
     */
    public static class AdBanner extends Item {
        public String type;
        public boolean isGoogleAd;
        public boolean isClicked;
        public String url;
        public String click;
        public String impression;
        public String code;
    }

    public static class AdMasthead extends Item {
    }
}
