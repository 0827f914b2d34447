package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

/** Stand-in for the Box Android SDK (not served): the error the service answered, with the items in conflict. */
public class BoxError extends BoxJsonObject {
    private final ErrorContext mContext = new ErrorContext();

    public BoxError(int status, String code, BoxEntity conflict) {
        super(new JsonObject().add("type", "error").add("status", status).add("code", code));
        if (conflict != null) {
            mContext.mConflicts.add(conflict);
        }
    }

    public Integer getStatus() {
        return mJson.getInt("status", 0);
    }

    public ErrorContext getContextInfo() {
        return mContext;
    }

    public static class ErrorContext {
        private final ArrayList<BoxEntity> mConflicts = new ArrayList<>();

        public ArrayList<BoxEntity> getConflicts() {
            return mConflicts.isEmpty() ? null : mConflicts;
        }
    }
}
