/*
 * Runs as an AsyncTask so the blocking calls stay off the main thread. If a registration id is
 * already stored for the current version code, it does nothing. Otherwise it asks GCM for an id
 * and sends it, with the channel id and version, as query parameters of a GET to the "devices"
 * endpoint under the API base URL. Only a successful response stores the id and version, so a
 * failed or rejected attempt is retried on a later run.
 */
package com.belroto.partnerustamusicofficial.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.belroto.core.dblib.PrefsManager;
import com.belroto.partnerustamusicofficial.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Push registration: gets a registration id from GCM and sends it, with the app version, to the
 * channel API. The id and version are kept once the API has them, so they are sent again only
 * for a new app version.
 */
public class RegisterApp extends AsyncTask<Void, Void, Void> {

    static final String SENDER_ID = "000000000000";

    /**
     * The context supplies the preferences and string resources, and functions supplies the shared
     * OkHttp client used for the request.
     */
    Context context;
    GoogleCloudMessaging gcm;
    int appVersionCode;
    Functions functions;

    public RegisterApp(Context context, GoogleCloudMessaging gcm, int appVersionCode, Functions functions) {
        this.context = context;
        this.gcm = gcm;
        this.appVersionCode = appVersionCode;
        this.functions = functions;
    }

    @Override
    protected Void doInBackground(Void... params) {
        PrefsManager localStorage = new PrefsManager(context);
        // The task returns early only when the stored id is non-empty and the stored version
        // equals appVersionCode. For example, a stored version of 3 with appVersionCode 4 falls
        // through and registers again. The -1 default means a version that was never saved fails
        // the match for any non-negative version code.
        if (!localStorage.getString("registration_id", "").equals("")
                && localStorage.getInt("registration_version", -1) == appVersionCode)
            return null;
        try {
            // register blocks on the network, which is why it runs in doInBackground; a failure
            // surfaces as the IOException caught below.
            String registrationId = gcm.register(SENDER_ID);
            // "devices" is appended to the base URL string directly, so the base must already end
            // with its separator. The builder percent-encodes each query value.
            String url = Uri.parse(context.getString(R.string.api_base_url) + "devices").buildUpon()
                    .appendQueryParameter("channel", context.getString(R.string.channel_id))
                    .appendQueryParameter("regid", registrationId)
                    .appendQueryParameter("version", String.valueOf(appVersionCode))
                    .build().toString();
            // execute() runs the call synchronously. Only the status code is used, so the body is
            // closed straight away to release the connection.
            Response response = functions.client.newCall(new Request.Builder().url(url).build()).execute();
            response.body().close();
            // Any status outside 2xx saves nothing, which leaves the early-return check false so
            // the next run tries again.
            if (response.isSuccessful()) {
                localStorage.save("registration_id", registrationId);
                localStorage.save("registration_version", String.valueOf(appVersionCode));
            }
        } catch (IOException e) {
            // The error is only logged; the task returns null either way, so the caller is not
            // told whether registration worked.
            e.printStackTrace();
        }
        return null;
    }
}
