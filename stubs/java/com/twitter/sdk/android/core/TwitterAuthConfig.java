package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's app credentials, which no registry serves: it is handed the consumer
 * key and secret, which no sign-in here checks.
 */
public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
