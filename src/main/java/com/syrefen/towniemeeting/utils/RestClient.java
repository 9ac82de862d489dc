/*
 * Wraps AsyncHttpClient for calls to the app's server. The constructor reads the base URLs and API
 * version from AppProperties. get and post build an absolute URL, add a "tkn" parameter and pass
 * the response to a DT_AsyncHttpResponseHandler. Each call saves its arguments on the instance, so
 * the handler can call onResendRequest to repeat the most recent request.
 */
package com.syrefen.towniemeeting.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrefen.towniemeeting.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * Each call stores url, params, method, SSL choice and handler so onResendRequest can replay the
 * last request.
 */
public class RestClient implements DT_AsyncHttpResponseHandler.RestClientListener {

    /**
     * These are static, so each new RestClient overwrites the base URLs used by all instances.
     */
    private static String BASE_URL = "";
    private static String BASE_SSL_URL = "";
    private String apiVersion = "";

    public String url;
    public RequestParams params;
    public Boolean urlEncoding = false;
    /**
     * Callers set these public switches before get or post. When appendToken is false, no "tkn"
     * parameter is added.
     */
    public Boolean appendToken = true;
    private String method;
    private Boolean useSSL = false;
    private RestClientResponseHandler responseHandler;
    final int DEFAULT_TIMEOUT = 60000;  // 60 seconds

    public Context context;

    public RestClient(Context c) {
        context = c;
        BASE_URL = AppProperties.getInstance(c).getProperty("SiteUrl");
        BASE_SSL_URL = AppProperties.getInstance(c).getProperty("SiteSSLUrl");
        apiVersion = AppProperties.getInstance(c).getProperty("ApiVersion");
    }

    public void get(String url, RequestParams params, RestClientResponseHandler responseHandler) {
        get(false, url, params, responseHandler);
    }

    public void post(String url, RequestParams params, RestClientResponseHandler responseHandler) {
        post(false, url, params, responseHandler);
    }

    public void get(Boolean useSSL, String url, RequestParams params, RestClientResponseHandler responseHandler) {
        this.url = url;
        this.params = params;
        this.method = "get";
        this.useSSL = useSSL;
        this.responseHandler = responseHandler;

        if(appendToken) {
            // The token stays "0" when there is no context or no stored token. deviceType becomes
            // "2" when the isTablet resource is true.
            String token = "0";
            String deviceType = "1"; // android
            if(context!=null) {
                SharedPreferences settings = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
                if(settings!=null)
                    token = settings.getString("token", "0");
                if(context.getResources().getBoolean(R.bool.isTablet))
                    deviceType = "2";
            }
            // Four fields are joined with "|": token, API version, a literal 2 and device type.
            // For example, token abc with API version 3 on a phone gives "abc|3|2|1".
            params.put("tkn", token+"|"+apiVersion+"|"+2+"|"+deviceType);
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(DEFAULT_TIMEOUT);
        client.setURLEncodingEnabled(urlEncoding);
        client.get(
                useSSL ? getAbsoluteSSLUrl(url) : getAbsoluteUrl(url),
                params,
                new DT_AsyncHttpResponseHandler(this, responseHandler)
        );
    }

    public void post(Boolean useSSL, String url, RequestParams params, RestClientResponseHandler responseHandler) {
        this.url = url;
        this.params = params;
        this.method = "post";
        this.useSSL = useSSL;
        this.responseHandler = responseHandler;

        if(appendToken) {
            String token = "0";
            String deviceType = "1"; // android
            if(context!=null) {
                SharedPreferences settings = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
                if(settings!=null)
                    token = settings.getString("token", "0");
                if(context.getResources().getBoolean(R.bool.isTablet))
                    deviceType = "2";
            }

            // Unlike get, post leaves out "tkn" when the stored token is an empty string.
            if(!token.isEmpty()) {
                params.put("tkn", token + "|" + apiVersion + "|" + 2 + "|" + deviceType);
            }
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setURLEncodingEnabled(urlEncoding);
        client.setTimeout(DEFAULT_TIMEOUT);
        client.post(
                useSSL ? getAbsoluteSSLUrl(url) : getAbsoluteUrl(url),
                params,
                new DT_AsyncHttpResponseHandler(this, responseHandler)
        );
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // This is plain concatenation, so the base URL and the relative path must meet with
        // exactly one slash between them.
        return BASE_URL + relativeUrl;
    }

    private static String getAbsoluteSSLUrl(String relativeUrl) {
        return BASE_SSL_URL + relativeUrl;
    }

    @Override
    public void onResendRequest() {
        // method is set only by get or post, so one of them must have run first. The saved params
        // are reused, and they already carry the earlier "tkn" value.
        if(method.equalsIgnoreCase("get")) {
            get(useSSL, url, params, responseHandler);
        } else if(method.equalsIgnoreCase("post")) {
            post(useSSL, url, params, responseHandler);
        }
    }
}
