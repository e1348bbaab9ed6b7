/*
 * Starts AdBrowserActivity with a "url" extra and checks, through the WebView shadow, that the
 * activity's web view was given exactly that address to load.
 */
package com.belroto.core.adlib.ui;

import android.content.Intent;
import android.webkit.WebView;

import com.belroto.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdBrowserActivityTest {

    @Test
    public void loadsTheGivenUrl() {
        Intent intent = new Intent().putExtra("url", "http://shop.example/kampanya");
        // setup() takes the activity through create, start and resume, so the load must have been
        // started by then.
        AdBrowserActivity activity = Robolectric.buildActivity(AdBrowserActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webViewAdBrowser);
        assertEquals("http://shop.example/kampanya", shadowOf(webView).getLastLoadedUrl());
    }
}
