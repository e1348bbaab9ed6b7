package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Twitter Kit's core kit, which no registry serves: the kit made from the app's
 * credentials.
 */
public class TwitterCore extends Kit {

    public TwitterCore(TwitterAuthConfig authConfig) {
    }
}
