package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's callback, which no registry serves: answers a call with its result
 * or its error.
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
