package com.belroto.core.adlib.model;

import com.belroto.core.models.Item;

/**
 * The companion banner of a video ad. companion names what a click on it does: an app to open
 * ("app:package"), an Instagram profile ("instagram:user") or a tweet ("twitter #tag @user").
 */
public class Companion extends Item {

    public String url;
    public String companion;
    public boolean isClicked;
}
