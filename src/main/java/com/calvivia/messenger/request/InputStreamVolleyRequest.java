/*
 * A Volley request whose parsed result is the raw response body as bytes, with no decoding. The
 * bytes pass unchanged from parseNetworkResponse to the listener on delivery, and the params map
 * given to the constructor is what getParams returns.
 */
package com.calvivia.messenger.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a file as raw bytes.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;
    private Map<String, String> mParams;

    public InputStreamVolleyRequest(int method, String mUrl, Response.Listener<byte[]> listener,
                                    Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, mUrl, errorListener);
        // this request would never use cache
        setShouldCache(false);
        mListener = listener;
        // Params may be null, as AudioDownloaderUtil passes; getParams then returns null, which
        // Volley's default body building treats as no body.
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Cache headers are still parsed for the Response entry, but setShouldCache(false) keeps
        // the result out of Volley's cache.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
