package com.belroto.core.adlib.model;

import com.belroto.core.models.Item;

/**
 * A 320x50 banner served through the ad network's code: click and impression
 * addresses, and the ad unit id.
 */
public class GoogleBanner320x50 extends Item {

    public String click_url;
    public String imp_url;
    public String ad_id;
}
