/*
 * Holds one ad's data as filled in by VastParser, and fires that ad's tracking URLs. Each send
 * method walks one URL list and issues a GET for every entry; responses are only logged.
 * Impressions go through the OkHttp client passed to the constructor, and every other event goes
 * through the shared Volley queue from AdManager. sendImpression and sendComplete fire at most
 * once per instance because of the flags. Start, the quartiles and click tracking fire again on
 * every call, so calling each one at its matching playback point is left to the caller.
 */
package com.belroto.core.adlib.model;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.models.Item;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;

public class Preroll extends Item {

    public String hashtag = "";
    public String hashtag_text = "";
    public String hashtag_click = "";

    public String skiptime = "";

    /**
     * Milliseconds derived from duration by the parser: "00:00:30" becomes 30000. It stays 0 when
     * duration cannot be parsed.
     */
    public long miliDuration;

    /**
     * Duration text as read from the VAST Duration element, for example "00:00:30".
     */
    public String duration;

    public String mediaFile;
    public String clickThrough;
    /**
     * Text of the IFrameResource in the first Companion of the second Creative. It is null when
     * there is none.
     */
    public String iFrameResource;
    /**
     * Set to true by the parser when the media file's height attribute exceeds its width.
     */
    public boolean isExtended;
    /**
     * Once-only guards for sendComplete and sendImpression. They are per instance, so a new
     * Preroll starts unsent.
     */
    boolean completeSent = false;
    boolean impressionSent = false;

    public Preroll(OkHttpClient okHttpClient) {

        this.okHttpClient = okHttpClient;
        completeSent = false;
        impressionSent = false;
    }

    /**
     * The parser fills these lists in document order. For a wrapper ad, the wrapped document's
     * URLs are appended after the wrapper's own, so both sets fire.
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
     * Used by sendImpression in this class.
     */
    OkHttpClient okHttpClient;

    /**
     * No guard here: each call queues one GET per click-tracking URL again. An empty list sends
     * nothing.
     */
    public void sendClickTrackings() {

        for (int i = 0; i < clickTrackings.size(); i++) {

            StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, clickTrackings.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                                Log.d("Reklam", "Click Tracking Sent Successfully.");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                Log.d("Reklam", "Error While Sending Click Tracking.");
                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }

    }

    /**
     * The flag is set before any request is built. A second call does nothing even when the first
     * call's requests failed, so impressions are never retried.
     */
    public void sendImpression() {

        // Impressions are sent only once, through OkHttp
        if (!impressionSent) {
            impressionSent = true;

            for (int i = 0; i < impressions.size(); i++) {


                Request request = new Request.Builder().url(impressions.get(i)).build();

                Call call = this.okHttpClient.newCall(request);

                // Asynchronous. The callbacks only log, closing the answer unread, and run on
                // OkHttp's worker threads, so they must not touch the UI.
                call.enqueue(new com.squareup.okhttp.Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                            Log.d("Reklam", "Error While Sending Impression");

                    }

                    @Override
                    public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                            // Closing the body releases the connection back to OkHttp's pool.
                            response.body().close();
                            Log.d("Reklam", "Impression Sent Successfully");
                    }
                });
            }
        }
    }

    /**
     * Every call re-sends all start URLs. No flag keeps this to once.
     */
    public void sendStart() {

        for (int i = 0; i < starts.size(); i++) {

            StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, starts.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                                Log.d("Reklam", "Start Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                Log.d("Reklam", "Error While Sending Start");

                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * One GET per firstQuartile URL, repeated on each call.
     */
    public void sendFirstQuartile() {

        for (int i = 0; i < firstQuartiles.size(); i++) {

            StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, firstQuartiles.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                                Log.d("Reklam", "Q1 Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                Log.d("Reklam", "Error While Sending Q1");

                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * One GET per midpoint URL, repeated on each call.
     */
    public void sendMidpoint() {

        for (int i = 0; i < midpoints.size(); i++) {

            StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, midpoints.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                                Log.d("Reklam", "Q2 Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                Log.d("Reklam", "Error While Sending Q2");

                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * One GET per thirdQuartile URL, repeated on each call.
     */
    public void sendThirdQuartile() {

        for (int i = 0; i < thirdQuartiles.size(); i++) {

            StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, thirdQuartiles.get(i),
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                                Log.d("Reklam", "Q3 Sent Successfully");
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                                Log.d("Reklam", "Error While Q3");

                        }
                    }
            );
            AdManager.getRequestQueue().add(request);
        }
    }

    /**
     * Same once-only pattern as sendImpression, but sent through the Volley queue. The flag is set
     * before sending, so a failed complete is not sent again.
     */
    public void sendComplete() {

        if (!completeSent) {
            completeSent = true;

            for (int i = 0; i < completes.size(); i++) {

                StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, completes.get(i),
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                    Log.d("Reklam", "Complete Sent Successfully");
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                    Log.d("Reklam", "Error While Sending Complete");

                            }
                        }
                );
                AdManager.getRequestQueue().add(request);
            }
        }
    }
}
