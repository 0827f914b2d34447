/*
 * Drops picked images whose content hash and name match an existing storage file or an earlier
 * pick. Keys are the MD5 hash joined to the name with a bar, so the same bytes under another name
 * still pass.
 */
package com.epson.photopicker.data.helper;

import android.net.Uri;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Deleting images that are in the cache folder but have the same name and content as the selected ones.
 */
public class ImageDuplicateFilter {
  private final ImageHasher hasher;

  public ImageDuplicateFilter(ImageHasher hasher) {
    this.hasher = hasher;
  }

  public Map<Uri, String> filter(Map<Uri, String> validUris, Map<String, String> existingFiles) {
    Set<String> existingFileSignatures = new HashSet<>();
    existingFiles.forEach((path, name) -> {
      String hash = hasher.compute(path);
      if (hash != null) {
        existingFileSignatures.add(hash + "|" + name);
      }
    });

    Map<Uri, String> filtered = new LinkedHashMap<>();
    // Seeded with the storage signatures so picks are checked against storage and against each
    // other; the first of two identical picks wins.
    Set<String> seenKeys = new HashSet<>(existingFileSignatures);

    validUris.forEach((uri, name) -> {
      String hash = hasher.compute(uri);
      // An image that can't be hashed is dropped, not kept.
      if (hash != null) {
        String key = hash + "|" + name;
        if (!seenKeys.contains(key)) {
          filtered.put(uri, name);
          seenKeys.add(key);
        }
      }
    });

    return filtered;
  }
}
