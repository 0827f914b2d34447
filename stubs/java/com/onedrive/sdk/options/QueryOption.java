package com.onedrive.sdk.options;

/** Stand-in for the OneDrive SDK (not served): a query parameter of a request. */
public class QueryOption extends Option {
    public QueryOption(String name, String value) {
        super(name, value);
    }
}
