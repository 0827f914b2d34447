/*
 * Copies picked images into cache files and maps those files back to Uris. createTempPath reserves
 * a unique path, copy streams a source Uri into it through the ImageContentResolver, and buildUris
 * turns temp paths that still exist into Uris from the UriProvider, keeping their names and order.
 */
package com.epson.photopicker.data.helper;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * ImageCopier
 */
public class ImageCopier {
  private static final int BUFFER_SIZE = 4096;

  private final ImageContentResolver resolver;
  private final UriProvider uriProvider;

  public ImageCopier(ImageContentResolver resolver, UriProvider uriProvider) {
    this.resolver = resolver;
    this.uriProvider = uriProvider;
  }

  public static final String DEFAULT_TEMP_FILE_PREFIX = "tempfile_";

  /**
   * createTempFile also creates the empty file; if it throws, a random UUID name in the same
   * directory is returned without creating anything.
   */
  public String createTempPath(File cacheDir) {
    try {
      File temp = File.createTempFile(DEFAULT_TEMP_FILE_PREFIX, ".tmp", cacheDir);
      return temp.getAbsolutePath();
    } catch (Exception e) {
      File fallback = new File(cacheDir, DEFAULT_TEMP_FILE_PREFIX + UUID.randomUUID() + ".tmp");
      return fallback.getAbsolutePath();
    }
  }

  public boolean copy(Uri srcUri, String dstPath) {
    File dstFile = new File(dstPath);
    File parent = dstFile.getParentFile();
    // A path with no parent directory can't be prepared, so it fails before any stream opens.
    if (parent == null) return false;
    if (!parent.exists() && !parent.mkdirs()) return false;

    try (InputStream in = resolver.openInputStream(srcUri);
         FileOutputStream out = new FileOutputStream(dstFile)) {
      // The resolver may return null on failure; the method then reports false.
      if (in == null) return false;

      byte[] buffer = new byte[BUFFER_SIZE];
      int bytesRead;
      // Copies in 4096-byte chunks until read returns -1 at end of stream.
      while ((bytesRead = in.read(buffer)) != -1) {
        out.write(buffer, 0, bytesRead);
      }
      return true;
    } catch (Exception e) {
      // Cleanup for failure
      dstFile.delete();
      return false;
    }
  }

  public boolean delete(String path) {
    if (path == null) return false;
    File file = new File(path);
    return file.delete();
  }

  public Map<Uri, String> buildUris(Map<String, String> tempPathToName, Context context) {
    Map<Uri, String> result = new LinkedHashMap<>();
    // Paths whose file no longer exists are skipped, so the result can be smaller than the input;
    // LinkedHashMap keeps the input order.
    tempPathToName.forEach((path, name) -> {
      File file = new File(path);
      if (file.exists()) {
        Uri uri = uriProvider.getUri(context, file);
        result.put(uri, name);
      }
    });
    return result;
  }
}
