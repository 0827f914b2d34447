/*
 * Backs ImageContentResolver with the Android ContentResolver taken from the given Context,
 * passing MIME type and query calls straight through.
 */
package com.epson.photopicker.data.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;

/**
 * Uri IO Provider
 */
public class AndroidImageContentResolver implements ImageContentResolver {
  private final ContentResolver resolver;

  public AndroidImageContentResolver(Context context) {
    this.resolver = context.getContentResolver();
  }

  @Override
  public InputStream openInputStream(Uri uri) {
    // Any failure, such as a missing file or denied permission, becomes null instead of an
    // exception, so callers must check for null.
    try {
      return resolver.openInputStream(uri);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public String getMimeType(Uri uri) {
    return resolver.getType(uri);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
    return resolver.query(uri, projection, selection, selectionArgs, sort);
  }
}
