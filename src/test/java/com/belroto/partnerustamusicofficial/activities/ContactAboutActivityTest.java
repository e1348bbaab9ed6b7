/*
 * Drives the about screen end to end: a server from stubserver is started and used as the app's
 * proxy, MainActivityTest.start brings up the main screen, and the intent that the about menu item
 * starts is used to build ContactAboutActivity. The test then reads the channel name, about text
 * and contact address, and checks that the send-mail tap starts an ACTION_SENDTO mailto intent for
 * the shown address. Both activities go through pause, stop and destroy before the server stops.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.content.Intent;
import android.widget.TextView;

import com.belroto.partnerustamusicofficial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact and about job: the about menu item opens the channel's about text and contact
 * address, and its button writes a mail to that address.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactAboutActivityTest {

    @Test
    public void aboutItemShowsTheChannelsAboutAndContactAndTheButtonWritesAMail() throws Exception {
        Server server = Server.start(0);
        server.useAsProxy();
        ActivityController<MainActivity> controller = MainActivityTest.start(null, 60000);
        shadowOf(controller.get()).clickMenuItem(R.id.itemAbout);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // Robolectric only records started intents, so the about screen is built here from the
        // captured one.
        ActivityController<ContactAboutActivity> about = Robolectric.buildActivity(ContactAboutActivity.class, intent).setup();
        ContactAboutActivity activity = about.get();
        assertEquals("Müzik Kanalı", ((TextView) activity.findViewById(R.id.txtChannelName)).getText().toString());
        assertEquals("Müzik Kanalı yeni klipleri, canlı performansları ve konserleri ilk yayınlayan kanaldır.",
                ((TextView) activity.findViewById(R.id.txtAbout)).getText().toString());
        assertEquals("iletisim@muzikkanali.example", ((TextView) activity.findViewById(R.id.txtContact)).getText().toString());

        activity.findViewById(R.id.txtSendMail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:iletisim@muzikkanali.example", mail.getDataString());
        about.pause().stop().destroy();
        controller.pause().stop().destroy();
        server.stop();
    }
}
