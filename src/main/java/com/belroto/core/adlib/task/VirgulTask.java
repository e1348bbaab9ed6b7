package com.belroto.core.adlib.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belroto.core.dblib.PrefsManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Calls the ad server's user address off the UI thread. The nuser address answers a new user id,
 * which is kept under VIRGUL_ID; any other address is called with the stored id (noktaId) as its
 * userId.
 */
public class VirgulTask extends AsyncTask<String, Void, Void> {

    public PrefsManager localStorage;
    public Context context;
    public String noktaId;
    OkHttpClient client;

    public VirgulTask(OkHttpClient client, PrefsManager localStorage, Context context) {
        this.client = client;
        this.localStorage = localStorage;
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... urls) {
        String url = urls[0];
        boolean newUser = url.contains("nuser");
        if (!newUser && noktaId != null) {
            url += (url.contains("?") ? "&" : "?") + "userId=" + noktaId;
        }
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            String body = response.body().string().trim();
            if (newUser && response.isSuccessful() && !body.equals("")) {
                localStorage.save("VIRGUL_ID", body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
