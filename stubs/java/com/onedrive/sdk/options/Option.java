package com.onedrive.sdk.options;

/** Stand-in for the OneDrive SDK (not served): a name and value sent with a request. */
public class Option {
    private final String mName;
    private final String mValue;

    protected Option(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
