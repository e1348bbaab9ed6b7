package com.belroto.partnerustamusicofficial.models;

import com.belroto.partnerustamusicofficial.utils.DataFetcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The channel's live state: error "false" and status "active" while it is live, with the stream
 * and chat values. An answer without a status leaves them null.
 */
public class LiveDetails {

    String error, status, viewers, ttl;
    HashMap<String, String> streamValues = new HashMap<>();
    HashMap<String, String> chatValues = new HashMap<>();

    public LiveDetails(JSONObject json) throws JSONException {
        error = json.optString("error", null);
        status = json.optString("status", null);
        viewers = json.optString("viewers", null);
        ttl = json.optString("ttl", null);
        if (json.has("stream"))
            DataFetcher.flatten("", json.get("stream"), streamValues);
        if (json.has("chat"))
            DataFetcher.flatten("", json.get("chat"), chatValues);
    }

    public String getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

    public String getViewers() {
        return viewers;
    }

    public String getTtl() {
        return ttl;
    }

    public HashMap<String, String> getStreamValues() {
        return streamValues;
    }

    public HashMap<String, String> getChatValues() {
        return chatValues;
    }
}
