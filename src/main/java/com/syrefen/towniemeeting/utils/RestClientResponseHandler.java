/*
 * No-op callbacks for a RestClient request; callers override only the ones they need.
 */
package com.syrefen.towniemeeting.utils;

import com.google.gson.JsonObject;

public class RestClientResponseHandler {
    public void onSuccess(JsonObject response) {}
    public void onFailure() {}
    public void onFinish() {}
}
