package com.belroto.core.adlib.model;

import com.belroto.core.models.Item;

/**
 * The branding page shown below the player. close holds the seconds after which it closes, ""
 * when it has no close button.
 */
public class ContentBranding extends Item {

    public String url;
    public String close;
    public boolean isClicked;
}
