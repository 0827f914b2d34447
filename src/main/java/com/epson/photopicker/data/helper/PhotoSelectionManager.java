/*
 * Runs one photo pick through validation, duplicate removal, merging, limiting and copying, and
 * reports the outcome in a PhotoSelectionResult. Unsupported Uris are counted, and the rest are
 * checked against storage files by hash and name, then appended after the already cached
 * selection. If the merged set is larger than selectableCount, later entries are cut off. Each
 * kept Uri is copied to a new cache file, and only successful copies count as added.
 */
package com.epson.photopicker.data.helper;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Orchestration Class (Mediating to others)
 */
public class PhotoSelectionManager {
  private final ImageCopier copier;
  private final ImageValidator validator;
  private final ImageDuplicateFilter duplicateFilter;

  public PhotoSelectionManager(ImageCopier copier, ImageValidator validator, ImageDuplicateFilter duplicateFilter) {
    this.copier = copier;
    this.validator = validator;
    this.duplicateFilter = duplicateFilter;
  }

  public PhotoSelectionResult process(
      Context context,
      Map<Uri, String> input,
      Map<Uri, String> cached,
      Map<String, String> storageFiles,
      int selectableCount
  ) {
    PhotoSelectionResult result = new PhotoSelectionResult();

    // Step 1: Format validation
    Map<String, Map<Uri, String>> uriRefine = validator.validate(input);
    result.validUris = uriRefine.getOrDefault(ImageValidator.KEY_VALID_URI, Collections.emptyMap());
    result.invalidUris = uriRefine.getOrDefault(ImageValidator.KEY_INVALID_URI, Collections.emptyMap());

    // Nothing is left to copy, so it returns early with empty combinedUris and tempImagePaths and
    // addedCount 0.
    if (result.validUris.isEmpty()) {
      result.status = PhotoSelectionResult.Status.ALL_INVALID;
      return result;
    }

    if (result.invalidUris != null && !result.invalidUris.isEmpty()) {
      result.rejectedByFormatCount = result.invalidUris.size();
      result.status = PhotoSelectionResult.Status.PARTIAL_INVALID;
    }

    // Step 2: Duplication File Deletion
    Map<Uri, String> filtered = duplicateFilter.filter(result.validUris, storageFiles);

    // Step 3: Combine -> Combine existing and newly validated data
    Map<Uri, String> combined = new LinkedHashMap<>();
    combined.putAll(cached);
    // Cached entries come first, so truncation drops new picks before cached ones; a Uri present
    // in both keeps its cached position and takes the new name.
    combined.putAll(filtered);

    result.combinedUris = combined;
    // Step 4: Determining if the maximum image count has been reached
    if (combined.size() > selectableCount) {
      if (result.status == PhotoSelectionResult.Status.PARTIAL_INVALID) {
        result.status = PhotoSelectionResult.Status.PARTIAL_INVALID_AND_LIMIT_EXCEEDED;
      } else {
        result.status = PhotoSelectionResult.Status.LIMIT_EXCEEDED;
      }
      // For example, 3 cached plus 4 new with selectableCount 5 gives 7, so 2 are rejected and the
      // first 5 are kept.
      result.rejectedByLimitCount = combined.size() - selectableCount;
      // Truncation Processing
      Map<Uri, String> truncated = new LinkedHashMap<>();
      int count = 0;
      for (Map.Entry<Uri, String> e : combined.entrySet()) {
        // count is compared before it is incremented, so exactly selectableCount entries are kept.
        if (count++ >= selectableCount) break;
        truncated.put(e.getKey(), e.getValue());
      }
      result.combinedUris = truncated;
    }

    // Copy each image into a temp file and pair it with its name
    for (Map.Entry<Uri, String> entry : result.combinedUris.entrySet()) {
      Uri uri = entry.getKey();
      String name = entry.getValue();
      String tempPath = copier.createTempPath(context.getCacheDir());
      boolean success = copier.copy(uri, tempPath);
      // A failed copy is skipped without changing the status, so addedCount can be below the size
      // of combinedUris.
      if (success) {
        result.tempImagePaths.put(tempPath, name);
      }
    }

    // Success
    if (result.status == null) {
      result.status = PhotoSelectionResult.Status.SUCCESS;
    }
    result.addedCount = result.tempImagePaths.size();
    return result;
  }
}
