package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Twitter Kit's core kit, which no registry serves: the kit that holds the app's
 * credentials.
 */
public class TwitterCore extends Kit {

    final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
