package com.belroto.partnerustamusicofficial.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A poll option with its share of the votes in percent; status is true for the option this user
 * voted for.
 */
public class SurveyItem {

    String id, label;
    int percentage;
    boolean status;

    public SurveyItem(JSONObject json, boolean status) throws JSONException {
        id = json.getString("id");
        label = json.getString("label");
        percentage = json.getInt("percentage");
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getPercentage() {
        return percentage;
    }

    public boolean isStatus() {
        return status;
    }
}
