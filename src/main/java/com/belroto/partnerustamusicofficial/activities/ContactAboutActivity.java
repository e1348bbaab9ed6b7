/*
 * Fills the name, about and contact text views from the channel details in MainActivity.CD, then
 * wires the mail button. When CD is null the layout is shown unfilled and the button does nothing.
 */
package com.belroto.partnerustamusicofficial.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belroto.partnerustamusicofficial.R;

/**
 * The channel's about text and contact address, from its details, with a button that writes a
 * mail to that address.
 */
public class ContactAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_about);
        if (MainActivity.CD == null)
            return;
        // contact is final so that the click listener can capture it; a missing key would turn
        // into "mailto:null".
        final String contact = MainActivity.CD.channelDetailsObject.get("contact");
        ((TextView) findViewById(R.id.txtChannelName)).setText(MainActivity.CD.channelDetailsObject.get("name"));
        ((TextView) findViewById(R.id.txtAbout)).setText(MainActivity.CD.channelDetailsObject.get("about"));
        ((TextView) findViewById(R.id.txtContact)).setText(contact);
        findViewById(R.id.txtSendMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // SENDTO with a mailto address only matches apps that handle mail links. When
                    // no app does, the exception is caught below and a toast says that the device
                    // has no e-mail app.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contact)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ContactAboutActivity.this, "Bu cihazda e-posta uygulaması yok.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
