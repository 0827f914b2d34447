/*
 * Carries the outcome of PhotoSelectionManager.process: the grouped Uris, the temp copies with
 * their names, a status and the counts shown by the dialogs.
 */
package com.epson.photopicker.data.helper;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result Object
 */
public class PhotoSelectionResult {
  public enum Status {
    SUCCESS,
    ALL_INVALID,
    PARTIAL_INVALID,
    LIMIT_EXCEEDED,
    PARTIAL_INVALID_AND_LIMIT_EXCEEDED
  }

  public Map<Uri, String> validUris = new LinkedHashMap<>();
  public Map<Uri, String> invalidUris = new LinkedHashMap<>();
  public Map<Uri, String> combinedUris = new LinkedHashMap<>();
  public Map<String, String> tempImagePaths = new LinkedHashMap<>();
  /**
   * Null until process sets it; SUCCESS only when no format or limit rejection happened.
   */
  public Status status;
  public int rejectedByFormatCount;
  public int rejectedByLimitCount;
  public int addedCount;
}
