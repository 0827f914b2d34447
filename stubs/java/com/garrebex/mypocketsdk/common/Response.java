package com.garrebex.mypocketsdk.common;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** Stand-in for the missing part of the MyPocket SDK: the service's answer, a JSON body or a file's data. */
public class Response {
    private final int mCode;
    private final byte[] mBody;

    public Response(int code, byte[] body) {
        mCode = code;
        mBody = body;
    }

    public static Response json(int code, JSONObject body) {
        return new Response(code, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Response error(int code, String errorCode, String message) {
        try {
            return json(code, new JSONObject().put("errors", new JSONObject().put("code", errorCode).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getResponseCode() {
        return mCode;
    }

    public String getBody() {
        return new String(mBody, StandardCharsets.UTF_8);
    }

    /** The body as JSON, or null when it is none (a file's data). */
    public JSONObject getJsonBody() {
        try {
            return new JSONObject(getBody());
        } catch (JSONException e) {
            return null;
        }
    }

    public byte[] getBinarydata() {
        return mBody;
    }
}
