package com.belroto.partnerustamusicofficial.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of the leaderboard's point table: the action (id "launch", "watch", "share", ...), its
 * title and the points it earns; the popup shows for timeout seconds when its status is on.
 */
public class LeaderboardPointTableItem {

    String id, title, points, popupTitle, popupDescription, timeout;
    boolean popupStatus;

    public LeaderboardPointTableItem(JSONObject json) throws JSONException {
        id = json.getString("id");
        title = json.getString("title");
        points = json.getString("points");
        popupStatus = json.getBoolean("popupStatus");
        popupTitle = json.getString("popupTitle");
        popupDescription = json.getString("popupDescription");
        timeout = json.getString("timeout");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPoints() {
        return points;
    }

    public boolean isPopupStatus() {
        return popupStatus;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public String getPopupDescription() {
        return popupDescription;
    }

    public String getTimeout() {
        return timeout;
    }
}
