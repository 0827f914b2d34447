/*
 * Holds one shared PhotoSelectionManager, building it on the first get from the Android content
 * resolver, an MD5 hasher and AndroidUriProvider. set replaces it and reset clears it so the next
 * get rebuilds it; all three methods are synchronized.
 */
package com.epson.photopicker.data.helper;

import android.content.Context;

public final class PhotoSelectionManagerProvider {
  private static volatile PhotoSelectionManager sInstance;

  private PhotoSelectionManagerProvider() {
  }

  public static synchronized PhotoSelectionManager get(Context context) {
    if (sInstance == null) {
      // The context is used only while building; later calls ignore their context and return the
      // existing instance.
      AndroidImageContentResolver contentResolver = new AndroidImageContentResolver(context);
      ImageCopier copier = new ImageCopier(contentResolver, new AndroidUriProvider());
      ImageHasher hasher = new ImageHasher(contentResolver, new Md5HashCalculator());
      ImageValidator validator = new ImageValidator(contentResolver);
      ImageDuplicateFilter duplicateFilter = new ImageDuplicateFilter(hasher);

      sInstance = new PhotoSelectionManager(copier, validator, duplicateFilter);
    }
    return sInstance;
  }

  public static synchronized void set(PhotoSelectionManager instance) {
    sInstance = instance;
  }

  public static synchronized void reset() {
    sInstance = null;
  }
}
