/*
 * Abstracts Uri stream reads, MIME type lookups and queries, which the validator, hasher and
 * copier use instead of ContentResolver directly.
 */
package com.epson.photopicker.data.helper;

import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uri IO Provider
 */
public interface ImageContentResolver {
  InputStream openInputStream(Uri uri) throws IOException;

  String getMimeType(Uri uri);

  Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);
}
