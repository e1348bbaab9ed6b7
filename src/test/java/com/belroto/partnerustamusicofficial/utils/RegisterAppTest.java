/*
 * Runs RegisterApp twice, waiting up to 10 seconds for each, against a local server set up by
 * useAsProxy. It then reads the registrations the server stored. Exactly one must be there, for
 * channel 1001 and version 1, so the second run adds nothing.
 */
package com.belroto.partnerustamusicofficial.utils;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.Server;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegisterAppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void sendsTheRegistrationOnce() throws Exception {
        Server server = Server.start(0);
        server.useAsProxy();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Functions functions = new Functions(context);
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            // Both runs get the same context, messaging instance and version code, so only a
            // repeat of the same registration is tested.
            new RegisterApp(context, gcm, functions.getAppVersionCode(), functions).execute().get(10, TimeUnit.SECONDS);
            new RegisterApp(context, gcm, functions.getAppVersionCode(), functions).execute().get(10, TimeUnit.SECONDS);

            // The server's stored data shows what registration requests it took, whatever the app
            // itself remembers.
            List<Map<String, Object>> registrations = (List<Map<String, Object>>) server.data("devices/registrations.json");
            assertEquals(1, registrations.size());
            assertEquals("1001", registrations.get(0).get("channel"));
            assertEquals("1", registrations.get(0).get("version"));
        } finally {
            // Stopped in finally, so a failed assertion still frees the server.
            server.stop();
        }
    }
}
