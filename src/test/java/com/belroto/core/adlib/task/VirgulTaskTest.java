/*
 * Runs VirgulTask twice against the stub server: the first run must store a new user id in the
 * preferences, and the second, given that id, must send it as the userId query value.
 */
package com.belroto.core.adlib.task;

import android.content.Context;

import com.belroto.core.dblib.PrefsManager;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VirgulTaskTest {

    @Test
    public void storesTheNewUserIdAndSendsItLater() throws Exception {
        Server server = Server.start(0);
        server.useAsProxy();
        try {
            Context context = RuntimeEnvironment.getApplication();
            OkHttpClient client = new OkHttpClient();
            PrefsManager prefs = new PrefsManager(context);
            // get waits up to 10 s for the task and throws if it has not finished, so the
            // preference is read only after the task is done.
            new VirgulTask(client, prefs, context).execute("http://ads.example/nuser").get(10, TimeUnit.SECONDS);
            String id = prefs.getString("VIRGUL_ID", "");
            assertTrue(id.length() > 0);

            VirgulTask task = new VirgulTask(client, prefs, context);
            // The id is set on the task directly; the hit check below requires exactly one request
            // with it appended.
            task.noktaId = id;
            task.execute("http://ads.example/mobileApps?app=android").get(10, TimeUnit.SECONDS);
            assertEquals(1, server.hits("http://ads.example/mobileApps?app=android&userId=" + id).size());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }
}
