package com.belroto.core.adlib.model;

import com.belroto.core.models.Item;

/**
 * The homepage masthead: a promoted video with its VAST, tracking and hashtag values.
 */
public class Masthead extends Item {

    public String title;
    public String duration;
    public String count;
    public String link;
    public String click;
    public String thumbnail;
    public String vast;
    public String video_id;
    public String view;
    public String hashtag;
    public String account;
}
