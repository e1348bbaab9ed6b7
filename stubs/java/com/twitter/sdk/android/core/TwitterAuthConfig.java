package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's app credentials, which no registry serves: the consumer key and secret.
 */
public class TwitterAuthConfig {

    final String consumerKey;
    final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
