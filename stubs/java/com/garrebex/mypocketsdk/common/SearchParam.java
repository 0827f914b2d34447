package com.garrebex.mypocketsdk.common;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the missing part of the MyPocket SDK: search parameters, sent as a JSON object of the keys set. */
public class SearchParam {
    private final Map<String, String> mValues = new HashMap<>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    protected String stringValue(List<String> keys) {
        Map<String, String> values = new HashMap<>();
        for (String key : keys) {
            if (mValues.containsKey(key)) {
                values.put(key, mValues.get(key));
            }
        }
        return new JSONObject(values).toString();
    }
}
