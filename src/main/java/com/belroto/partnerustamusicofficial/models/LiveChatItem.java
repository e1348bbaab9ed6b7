package com.belroto.partnerustamusicofficial.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the live chat, with its writer's name and avatar.
 */
public class LiveChatItem {

    String username, message, avatar;

    public LiveChatItem(JSONObject json) throws JSONException {
        username = json.getString("username");
        message = json.getString("message");
        avatar = json.getString("avatar");
    }

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    public String getAvatar() {
        return avatar;
    }
}
