/*
 * Contract for turning a File into an Android Uri, given a Context.
 */
package com.epson.photopicker.data.helper;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public interface UriProvider {
    public Uri getUri(Context context, File target);
}
