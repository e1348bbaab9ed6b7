package com.belroto.core.adlib.model;

import com.belroto.core.models.Item;

/**
 * A 320x100 image banner of the ad answer: url is the image to show.
 */
public class Banner320x100 extends Item {

    public String url;
}
