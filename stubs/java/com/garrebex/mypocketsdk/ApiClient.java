package com.garrebex.mypocketsdk;

import com.garrebex.mypocketsdk.common.Request;
import com.garrebex.mypocketsdk.common.RequestCallback;
import com.garrebex.mypocketsdk.common.Response;

/**
 * Stand-in for the missing part of the MyPocket SDK: the base of the API groups (Storage,
 * Recognition); their requests carry the signed-in access token and tell the callback their result.
 */
public class ApiClient {
    protected RequestCallback mCallback = new RequestCallback();

    public void setCallback(RequestCallback callback) {
        mCallback = callback;
    }

    /** A request with the access token; null, and the callback told so, when nobody is signed in. */
    protected Request getAuthorizedRequest() {
        Object token = Authorization.getCache();
        if (token == null) {
            mCallback.onFailure(Response.error(401, standin.MyPocketService.ERROR_AUTH, "Not signed in."));
            return null;
        }
        return new Request(mCallback, (String) token);
    }
}
