package com.belroto.core.adlib.task;

import android.content.Context;

import com.belroto.core.dblib.PrefsManager;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VirgulTaskTest {

    @Test
    public void storesTheNewUserIdAndSendsItLater() throws Exception {
        Server server = Server.start(0);
        server.useAsProxy();
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = new OkHttpClient();
        PrefsManager prefs = new PrefsManager(context);
        new VirgulTask(client, prefs, context).execute("http://ads.example/nuser");
        long end = System.currentTimeMillis() + 10000;
        while (prefs.getString("VIRGUL_ID", "").equals("") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String id = prefs.getString("VIRGUL_ID", "");
        assertTrue(id.length() > 0);

        VirgulTask task = new VirgulTask(client, prefs, context);
        task.noktaId = id;
        task.execute("http://ads.example/mobileApps?app=android");
        String hit = "http://ads.example/mobileApps?app=android&userId=" + id;
        while (server.hits(hit).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, server.hits(hit).size());
        server.stop();
    }
}
