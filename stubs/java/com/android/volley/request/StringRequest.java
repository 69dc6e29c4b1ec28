/*
 * Stand-in for VolleyPlus's com.android.volley.request.StringRequest, which no registry here
 * serves. It hands everything on to Volley's own StringRequest, so MediaService keeps its import.
 */
package com.android.volley.request;

import com.android.volley.Response;

public class StringRequest extends com.android.volley.toolbox.StringRequest {
    public StringRequest(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
