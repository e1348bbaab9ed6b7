package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Twitter Kit's tweet composer, which no registry serves: the Builder's show() opens
 * the tweet page for its text.
 */
public class TweetComposer extends Kit {

    public static class Builder {

        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public void show() {
            Uri uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon().appendQueryParameter("text", text).build();
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
