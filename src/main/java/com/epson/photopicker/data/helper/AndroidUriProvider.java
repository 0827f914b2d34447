package com.epson.photopicker.data.helper;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Gives the file Uri of a copied image.
 */
public class AndroidUriProvider implements UriProvider {
  @Override
  public Uri getUri(Context context, File target) {
    return Uri.fromFile(target);
  }
}
