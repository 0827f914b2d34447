/*
 * Turns a Uri into a file name for callers.
 */
package com.epson.photopicker.data.helper;

import android.net.Uri;

/**
 * FileName Extractor
 */
public interface FileNameResolver {
  String resolve(Uri uri);
}
