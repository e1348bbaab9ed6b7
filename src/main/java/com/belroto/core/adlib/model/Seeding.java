/*
 * Holds one video ad's media, duration, click URL and per-event tracking URL lists, and fires
 * those URLs. It is like Preroll, but without the hashtag, skip-time and companion fields. It has
 * no OkHttp client: every send method, the impression one included, issues one Volley GET per URL
 * on AdManager's shared queue. No method has a once-only guard, so each call re-sends its whole
 * list, and an empty list sends nothing. All callbacks only log, with the same tag and messages
 * for every event, so the log does not tell which event succeeded or failed.
 */
package com.belroto.core.adlib.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.models.Item;

import java.util.ArrayList;

public class Seeding extends Item {

    /**
     * Length in milliseconds, the numeric form of duration.
     */
    public long miliDuration;

    public String duration;

    public String mediaFile;
    public String clickThrough;
    /**
     * Flag for a portrait-shaped media file, carried as a field for whoever fills it.
     */
    public boolean isExtended;

    /**
     * Every tracking list starts empty. Only callers outside this class fill them.
     */
    public ArrayList<String> impressions = new ArrayList<String>();
    public ArrayList<String> starts = new ArrayList<String>();
    public ArrayList<String> firstQuartiles = new ArrayList<String>();
    public ArrayList<String> midpoints = new ArrayList<String>();
    public ArrayList<String> thirdQuartiles = new ArrayList<String>();
    public ArrayList<String> completes = new ArrayList<String>();
    public ArrayList<String> skips = new ArrayList<String>();
    public ArrayList<String> clickTrackings = new ArrayList<String>();

    /**
     * Unlike in Preroll, impressions here are not limited to one send; calling twice sends every
     * impression URL twice.
     */
    public void sendImpression() {

        for (int i = 0; i < impressions.size(); i++) {

            StringRequest request = new StringRequest(Request.Method.GET, impressions.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Impression", "Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Impression", "Error");
                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * Queues every start URL. Its log lines read as an impression's.
     */
    public void sendStart() {

        for (int i = 0; i < starts.size(); i++) {

            StringRequest request = new StringRequest(Request.Method.GET, starts.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Impression", "Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Impression", "Error");
                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * Queues every firstQuartile URL on each call.
     */
    public void sendFirstQuartile() {

        for (int i = 0; i < firstQuartiles.size(); i++) {

            StringRequest request = new StringRequest(Request.Method.GET, firstQuartiles.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Impression", "Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Impression", "Error");
                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * Queues every midpoint URL on each call.
     */
    public void sendMidpoint() {

        for (int i = 0; i < midpoints.size(); i++) {

            StringRequest request = new StringRequest(Request.Method.GET, midpoints.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Impression", "Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Impression", "Error");
                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * Queues every thirdQuartile URL on each call.
     */
    public void sendThirdQuartile() {

        for (int i = 0; i < thirdQuartiles.size(); i++) {

            StringRequest request = new StringRequest(Request.Method.GET, thirdQuartiles.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Impression", "Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Impression", "Error");
                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * Queues every complete URL on each call. No completeSent flag exists here.
     */
    public void sendComplete() {

        for (int i = 0; i < completes.size(); i++) {

            StringRequest request = new StringRequest(Request.Method.GET, completes.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Impression", "Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Impression", "Error");
                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }
}
