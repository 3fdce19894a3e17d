// Stand-in for com.facebook.GraphRequest (Facebook Login). The graph service is not rebuilt here: a "me"
// request answers, asynchronously on the main looper, from the account its AccessToken carries, with the
// fields named in the "fields" parameter (id and name when none are named) among id, name and email.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, while the SDK's executeAsync returns a GraphRequestAsyncTask and sends the
     * request over the network.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                FacebookException error = null;
                if (accessToken == null) {
                    error = new FacebookException("No access token");
                } else {
                    try {
                        object = new JSONObject();
                        for (String field : parameters.getString("fields", "id,name").split(",")) {
                            String value = null;
                            switch (field.trim()) {
                                case "id": value = accessToken.userId; break;
                                case "name": value = accessToken.name; break;
                                case "email": value = accessToken.email; break;
                            }
                            if (value != null) {
                                object.put(field.trim(), value);
                            }
                        }
                    } catch (JSONException e) {
                        object = null;
                        error = new FacebookException(e.getMessage());
                    }
                }
                if (callback != null) {
                    callback.onCompleted(object, new GraphResponse(object, error));
                }
            }
        });
    }
}
