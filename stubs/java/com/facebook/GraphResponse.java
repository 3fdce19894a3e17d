// Stand-in for com.facebook.GraphResponse (Facebook Login): the answer of a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookException error;

    /**
     * Unlike the SDK class, there is no getJSONObject, so the object shows only in toString.
     */
    GraphResponse(JSONObject jsonObject, FacebookException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{GraphResponse: graphObject: " + jsonObject + ", error: " + (error != null ? error.getMessage() : "null") + "}";
    }
}
