/*
 * Plain holder filled through setters, with no checks; an unset string reads back as null and an
 * unset position as 0. The two maps are public and filled by their callers directly.
 */
package com.belroto.partnerustamusicofficial.models;

import java.util.HashMap;

/**
 * A leaderboard user: points and positions per period under "points.week", "points.month",
 * "points.all" and "position.week", ...; position and points are the user's row in the list shown.
 */
public class LeaderboardUser {

    /**
     * points is kept as text; LeaderboardUserTimelineAdapter passes it through
     * Functions.formatNumber for display.
     */
    String userId, accessToken, name, avatar, points;
    /**
     * The timeline adapter shows this number as the row's rank.
     */
    int position;
    public HashMap<String, String> pointsObject = new HashMap<>();
    public HashMap<String, String> positionObject = new HashMap<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}
