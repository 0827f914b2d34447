/*
 * Hashes image content from either a Uri, through the resolver, or a file path, leaving the digest
 * itself to the HashCalculator.
 */
package com.epson.photopicker.data.helper;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Image duplication determination tool
 */
public class ImageHasher {
  private final ImageContentResolver imageContentResolver;
  private final HashCalculator hashCalculator;

  public ImageHasher(ImageContentResolver imageContentResolver, HashCalculator hashCalculator) {
    this.imageContentResolver = imageContentResolver;
    this.hashCalculator = hashCalculator;
  }

  public String compute(Uri uri) {
    // Any open or read failure, or a null stream, yields null, which ImageDuplicateFilter treats
    // as a reason to drop the image.
    try (InputStream is = imageContentResolver.openInputStream(uri)) {
      if (is == null) return null;
      return hashCalculator.md5(is);
    } catch (Exception e) {
      return null;
    }
  }

  public String compute(String path) {
    try (InputStream is = new FileInputStream(path)) {
      return hashCalculator.md5(is);
    } catch (Exception e) {
      return null;
    }
  }
}
