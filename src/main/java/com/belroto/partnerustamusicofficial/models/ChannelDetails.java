package com.belroto.partnerustamusicofficial.models;

import java.util.HashMap;

/**
 * The channel's details as the API gives them, flattened into dotted keys ("settings.rating.session",
 * "tabs.0.type"); every value is text.
 */
public class ChannelDetails {
    public HashMap<String, String> channelDetailsObject = new HashMap<>();
}
