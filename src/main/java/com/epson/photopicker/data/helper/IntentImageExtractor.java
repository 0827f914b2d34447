package com.epson.photopicker.data.helper;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the image Uris out of a document picker's result: the ClipData items of a multiple
 * selection, else the intent's data Uri.
 */
public class IntentImageExtractor {
  public static List<Uri> extract(Intent data) {
    List<Uri> uris = new ArrayList<>();
    if (data == null) {
      return uris;
    }
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        if (clip.getItemAt(i).getUri() != null) {
          uris.add(clip.getItemAt(i).getUri());
        }
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }
    return uris;
  }
}
