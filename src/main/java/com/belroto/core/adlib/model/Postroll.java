/*
 * Holds the data of one linear video ad: hashtag texts, skip time, duration as text and in
 * milliseconds, media and click URLs, and one list of tracking URLs per playback event. It sends
 * no requests itself; it only carries values and keeps the OkHttp client given at construction.
 */
package com.belroto.core.adlib.model;

import com.belroto.core.models.Item;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;

public class Postroll extends Item {

    public String hashtag = "";
    public String hashtag_text = "";
    public String hashtag_click = "";

    public String skiptime = "";

    /**
     * Length of the ad in milliseconds, derived from duration.
     */
    public long miliDuration;

    public String duration;

    public String mediaFile;
    public String clickThrough;
    public String iFrameResource;
    public boolean isExtended;

    /**
     * Every tracking list starts empty and is only appended to.
     */
    public ArrayList<String> impressions = new ArrayList<String>();
    public ArrayList<String> starts = new ArrayList<String>();
    public ArrayList<String> firstQuartiles = new ArrayList<String>();
    public ArrayList<String> midpoints = new ArrayList<String>();
    public ArrayList<String> thirdQuartiles = new ArrayList<String>();
    public ArrayList<String> completes = new ArrayList<String>();
    public ArrayList<String> skips = new ArrayList<String>();
    public ArrayList<String> clickTrackings = new ArrayList<String>();
    OkHttpClient okHttpClient;

    public Postroll(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }
}
