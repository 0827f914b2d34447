/*
 * Splits picked Uris into supported and unsupported groups by MIME type. isSupported asks the
 * resolver for the type, falls back to a guess from the path's extension, and checks the
 * lowercased type against PhotoPickerManager.supportedImageMimeTypes. validate applies it to each
 * entry and keeps the input order in both groups.
 */
package com.epson.photopicker.data.helper;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.epson.photopicker.ui.helper.PhotoPickerManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Image Validator Class
 */
public class ImageValidator {
  /**
   * Keys of the map returned by validate; PhotoSelectionManager reads both groups with them.
   */
  public static final String
      KEY_VALID_URI = "validUri",
      KEY_INVALID_URI = "invalidUri";

  private final ImageContentResolver resolver;

  /**
   * Prepare for external storage
   */
  public ImageValidator(ImageContentResolver resolver) {
    this.resolver = resolver;
  }

  /**
   *  Whether the file format is supported or not
   */
  public boolean isSupported(Uri uri) {
    String mimeType = resolver.getMimeType(uri);

    // Fallback: extension-based MIME guess
    if (mimeType == null) {
      String path = uri.getPath();
      if (path != null) {
        // The path is lowercased so an upper-case extension is looked up the same way as a
        // lower-case one.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path.toLowerCase());
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      }
    }
    // No type from either source means the Uri is unsupported.
    return mimeType != null && PhotoPickerManager.supportedImageMimeTypes.contains(mimeType.toLowerCase());
  }

  /**
   * Extraction Method
   */
  public Map<String, Map<Uri, String>> validate(Map<Uri, String> imageUris) {
    Map<Uri, String> validUris = new LinkedHashMap<>();
    Map<Uri, String> invalidUris = new LinkedHashMap<>();

    for (Map.Entry<Uri, String> entry : imageUris.entrySet()) {
      Uri uri = entry.getKey();
      String name = entry.getValue();
      if (isSupported(uri)) {
        validUris.put(uri, name);
      } else {
        invalidUris.put(uri, name);
      }
    }

    Map<String, Map<Uri, String>> result = new LinkedHashMap<>();
    result.put(KEY_VALID_URI, validUris);
    result.put(KEY_INVALID_URI, invalidUris);
    return result;
  }
}
