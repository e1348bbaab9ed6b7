package com.belroto.core.adlib.model;

import com.belroto.core.models.Item;

/**
 * A 320x50 image banner of the ad answer: url is the image to show.
 */
public class Banner320x50 extends Item {

    public String url;
}
