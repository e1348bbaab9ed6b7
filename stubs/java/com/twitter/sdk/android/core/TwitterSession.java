package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in session, which no registry serves: holds the user's token.
 */
public class TwitterSession {

    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
