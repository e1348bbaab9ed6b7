package com.belroto.core.adlib.request;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A StringRequest whose queue priority the caller sets; Volley's own requests are always NORMAL.
 */
public class AdStringRequest extends StringRequest {

    Priority priority = Priority.NORMAL;

    public AdStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }
}
