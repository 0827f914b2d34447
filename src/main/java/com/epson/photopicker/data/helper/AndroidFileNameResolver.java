package com.epson.photopicker.data.helper;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Reads an image's display name from its content provider; null when it has none.
 */
public class AndroidFileNameResolver implements FileNameResolver {
  private final ImageContentResolver resolver;

  public AndroidFileNameResolver(ImageContentResolver resolver) {
    this.resolver = resolver;
  }

  @Override
  public String resolve(Uri uri) {
    try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getString(0);
      }
    } catch (Exception e) {
      // a Uri without a provider (e.g. file://) has no display name
    }
    return null;
  }
}
