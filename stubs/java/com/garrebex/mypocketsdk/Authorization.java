package com.garrebex.mypocketsdk;

import android.content.Context;

import com.garrebex.mypocketsdk.common.Request;
import com.garrebex.mypocketsdk.common.RequestCallback;
import com.garrebex.mypocketsdk.common.Response;

import org.json.JSONException;

/**
 * Stand-in for the missing part of the MyPocket SDK: signs in with a user name and password (see
 * standin.MyPocketService for the accounts) and keeps the access token it gets for later requests.
 */
public class Authorization extends ApiClient {
    private static volatile String sToken;

    public void setup(Context context) {
    }

    public static Object getCache() {
        return sToken;
    }

    public static void clearCache() {
        sToken = null;
    }

    public void authorize(String username, String password) throws ApiClientException {
        final RequestCallback callback = mCallback;
        Request request = new Request(new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    sToken = response.getJsonBody().getString("accessToken");
                } catch (JSONException e) {
                    sToken = null;
                }
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Response response) {
                callback.onFailure(response);
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }
        }, null);
        request.setRequestMethod("POST");
        request.setPath("/rest/auth/v1/login");
        request.addJsonParam("username", username);
        request.addJsonParam("password", password);
        request.send();
    }
}
