// Stand-in for the Facebook SDK's GraphResponse (its Graph host cannot be had here): the JSON object the stand-in server
// answered with, or null when the request failed or answered an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;

    public GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
