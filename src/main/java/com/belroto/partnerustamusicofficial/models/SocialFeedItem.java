/*
 * Keeps one social feed post read from a JSON object, with every value held as text; only the like
 * count and this user's like state change after reading.
 */
package com.belroto.partnerustamusicofficial.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social feed post of one platform ("twitter", "facebook", "instagram", "belroto"). A missing
 * image or content is the text "null"; a post without a video has video "".
 */
public class SocialFeedItem {

    String id, platform, type, name, avatar, content, image, video, url, likes, date;
    /**
     * Not read from the JSON, so it starts false until setLikeStatus is called.
     */
    boolean likeStatus;

    /**
     * Each getString throws JSONException when its key is absent, so a post missing any of the
     * eleven keys is not built at all; a number such as 12 is kept as the text "12".
     */
    public SocialFeedItem(JSONObject json) throws JSONException {
        id = json.getString("id");
        platform = json.getString("platform");
        type = json.getString("type");
        name = json.getString("name");
        avatar = json.getString("avatar");
        content = json.getString("content");
        image = json.getString("image");
        video = json.getString("video");
        url = json.getString("url");
        likes = json.getString("likes");
        date = json.getString("date");
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }

    public String getVideo() {
        return video;
    }

    public String getUrl() {
        return url;
    }

    public String getLikes() {
        return likes;
    }

    /**
     * Replaces the count text as given; nothing here checks that it is a number.
     */
    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getDate() {
        return date;
    }

    public boolean isLikeStatus() {
        return likeStatus;
    }

    public void setLikeStatus(boolean likeStatus) {
        this.likeStatus = likeStatus;
    }
}
