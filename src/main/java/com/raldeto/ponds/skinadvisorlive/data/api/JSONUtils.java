/*
 * Wraps a Volley RequestQueue that sends GET, POST, PUT and DELETE calls to the server URL from
 * resources plus "msa/api/", with caching disabled. Every request gets the saved auth headers
 * unless ignoreHeaders is set, and every response has its Authorization and Refresh headers
 * written back to Prefs. The token headers therefore roll forward from one call to the next. GET
 * listeners receive the raw body as a string, while the other methods receive JSONObjects and
 * tolerate empty or plain-text success bodies. All requests share a single retry policy.
 */
package com.raldeto.ponds.skinadvisorlive.data.api;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.raldeto.ponds.skinadvisorlive.MSAApplication;
import com.raldeto.ponds.skinadvisorlive.R;
import com.raldeto.ponds.skinadvisorlive.data.Prefs;
import com.raldeto.ponds.skinadvisorlive.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Error keys callers can use to read failure bodies.
 */
public class JSONUtils {
    public static final String ERROR_CODE = "error";
    public static final String ERROR_MESSAGE = "message";

    private final String URL_API;
    private final RequestQueue queue;
    private static JSONUtils instance = null;
    private static JSONUtils instanceSyncThread = null;

    /**
     * Uses the no-argument constructor, so this instance delivers callbacks through Volley's
     * default delivery.
     */
    public static JSONUtils getInstance(){
        if(instance == null){
            instance = new JSONUtils();
        }
        return instance;
    }

    /**
     * With a Looper, listener callbacks run on that looper's thread and 4 network threads serve
     * the queue. With null, Volley's default pool and delivery are used. The queue starts at once,
     * so requests added later are processed immediately.
     */
    public JSONUtils(Looper l) {
        URL_API  = getServerUrl() + "msa/api/";

        Network network = new BasicNetwork(new HurlStack());
        if (l != null) {
            queue = new RequestQueue(new NoCache(), network, 4, new ExecutorDelivery(new Handler(l)));
        } else {
            queue = new RequestQueue(new NoCache(), network);
        }
        queue.start();
    }

    public JSONUtils() {
        this(null);
    }

    public String getUrlApi() {
        return URL_API;
    }

    public static String getServerUrl() {
        return MSAApplication.getInstance().getString(R.string.api_url);
    }

    protected void get(final String url,
                       final com.android.volley.Response.Listener<String> responseListener,
                       final Response.ErrorListener errorListener) {
        get(url, responseListener, errorListener, false);
    }

    /**
     * url is a path relative to the API base. The response body is always decoded as UTF-8
     * whatever charset the server declares, and the auth headers are saved before the listener
     * sees the body.
     */
    protected void get(final String url,
                       final com.android.volley.Response.Listener<String> responseListener,
                       final Response.ErrorListener errorListener, final boolean ignoreHeaders) {
        StringRequest request = new StringRequest(Request.Method.GET,
                URL_API+url,
                responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> superHeaders = super.getHeaders();
                return getRequestHeaders(superHeaders, ignoreHeaders);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    processResponse(response);
                    String json = new String(response.data, "utf-8");
                    Log.d("JSONUtils", "Code: " + response.statusCode + " Response: " + json);

                    return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return super.parseNetworkResponse(response);
                }
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        queue.add(request);
    }

    /**
     * Only the two token headers are copied into the saved header map, which is then stored again.
     * Other saved entries stay unchanged, and a response without either header rewrites the same
     * values.
     */
    private void processResponse(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        if (headers == null) {
            return;
        }
        Map<String, String> headersPrefs = Prefs.getAuthHeaders();
        if (headers.containsKey("Authorization")) {
            headersPrefs.put("Authorization", headers.get("Authorization"));
        }
        if(headers.containsKey("Refresh")) {
            headersPrefs.put("Refresh", headers.get("Refresh"));
        }
        Prefs.saveAuthHeaders(headersPrefs);
    }

    /**
     * 120 s timeout, 1 retry and backoff 1.0. Volley adds timeout times multiplier on retry, so
     * the second attempt gets 120000 + 120000 × 1.0 = 240000 ms.
     */
    private RetryPolicy getRetryPolicy() {
        return new DefaultRetryPolicy(120000, 1, 1.0f);
    }

    /**
     * Builds the query string in the map's iteration order. Only values are URL-encoded, so {q: "a
     * b"} becomes "q=a+b". A pair whose encoding fails is left out, and no "?" is added when
     * nothing remains.
     */
    protected void get(final String url,
                       final com.android.volley.Response.Listener<String> responseListener,
                       final Response.ErrorListener errorListener,
                       Map<String, String> params) {
        String parameters = "";
        for(String key : params.keySet()) {
            try {
                String urlEncoded = URLEncoder.encode(params.get(key), "utf-8");
                if(parameters.length() > 0) {
                    parameters += "&";
                }
                parameters += key + "=" + urlEncoded;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String urlCall = url;
        if(parameters.length() > 0) {
            urlCall += "?" + parameters;
        }
        Log.d("JSONUtils", "GET: " + urlCall);

        get(urlCall, responseListener, errorListener);
    }

    /**
     * The JSON object is sent as the request body even though the method is DELETE.
     */
    protected void delete(final String url, final Response.Listener<JSONObject> responseListener,
                          final Response.ErrorListener errorListener, final JSONObject idUser) {
        Log.d("JSONUtils", "DELETE: " + URL_API + url);
        sendRequestType(url, responseListener, errorListener, idUser, Request.Method.DELETE, false);
    }

    protected void post(final String url, final Response.Listener<JSONObject> responseListener,
                        final Response.ErrorListener errorListener, final JSONObject body) {
        post(url, responseListener, errorListener, body, false);
    }

    protected void post(final String url, final Response.Listener<JSONObject> responseListener,
                        final Response.ErrorListener errorListener, final JSONObject body, boolean ignoreHeaders) {
        Log.d("JSONUtils", "POST: " + URL_API + url);
        sendRequestType(url, responseListener, errorListener, body, Request.Method.POST, ignoreHeaders);
    }

    protected void put(final String url, final Response.Listener<JSONObject> responseListener,
                       final Response.ErrorListener errorListener, final JSONObject body) {
        Log.d("JSONUtils", "PUT: " + URL_API + url);
        sendRequestType(url, responseListener, errorListener, body, Request.Method.PUT, false);
    }

    /**
     * All non-GET calls meet here, so they share the retry policy, header handling and response
     * parsing below.
     */
    private void sendRequestType(final String url, final com.android.volley.Response.Listener<JSONObject> responseListener,
                                        final Response.ErrorListener errorListener,
                                        JSONObject body, int requestMethod, final boolean ignoreHeaders) {
        JsonObjectRequest request
                = new JsonObjectRequest(requestMethod, URL_API+url, body, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> superHeaders = super.getHeaders();
                return getRequestHeaders(superHeaders, ignoreHeaders);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    if (response != null) {
                        processResponse(response);

                        String json = new String(response.data, "utf-8");
                        Log.d("JSONUtils", "Code: " + response.statusCode + " Response: " + json);

                        // For 2xx replies, an empty body or a non-JSON body containing "Success"
                        // becomes an empty JSONObject. For example, a 204 with no body or a 200
                        // with "Success" both reach the listener as {}. Any other reply, and any
                        // exception here, falls back to JsonObjectRequest's own parsing, which
                        // reports non-JSON as a parse error.
                        if (response.statusCode >= 200 && response.statusCode < 300) {
                            if (json.length() == 0 || (json.contains("Success") && !json.trim().startsWith("{"))) {
                                json = "{}";
                                return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return super.parseNetworkResponse(response);
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        queue.add(request);
    }

    @NonNull
    private Map<String, String> getRequestHeaders(Map<String, String> superHeaders,
                                                  boolean ignoreHeaders)
                                                  throws AuthFailureError {
        Map<String, String> headers
                = (superHeaders == null || superHeaders.equals(Collections.emptyMap())) ?
                    new HashMap<String, String>() : superHeaders;
        if (!ignoreHeaders) {
            headers.putAll(Prefs.getAuthHeaders());
        }
        return headers;
    }
}
