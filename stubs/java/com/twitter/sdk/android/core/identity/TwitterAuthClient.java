package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

/**
 * Stand-in for Twitter Kit's sign-in client, a sign-in service that is not rebuilt here: authorize
 * signs no one in, but answers success with a new session holding a token and secret, and makes
 * it the active session.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = new TwitterSession(new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
        Twitter.getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session));
    }

    /**
     * The real client finishes its sign-in screen here; the stand-in has none.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
