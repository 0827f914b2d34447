/*
 * Represents the request variant for the file area of the storage service. getFeedItem builds a
 * placeholder directory item for the "file" id, page 1, without contacting the service, while
 * getFeedItemReal lists the root's first page and returns the entry named ファイル. Thumbnails are
 * never produced, there is nothing to clean up, and listings use 200 items per page.
 */
package com.epson.iprint.storage.mypocket;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.iprint.storage.StorageItem;

import java.util.List;

class MyPocketRequestFile extends MyPocketRequest{

  private static final String TAG = "MyPocketRequestFile";

  final int FILES_PER_PAGE = 200;

  @Override
  StorageItem getFeedItem() {
    return new StorageItem(null, String.format("fileId=%s/page=%d", "file", 1), StorageItem.ItemType.DIRECTORY);
  }

  @Override
  StorageItem getFeedItemReal(Context context) {
    // Returns the first root entry whose name equals the literal exactly, or null when the listing
    // is null or nothing matches.
    List<StorageItem> storageList = this.getItemList(context,new StorageItem(null, String.format("fileId=%s/page=%d", "root", 1), StorageItem.ItemType.DIRECTORY));

    if (storageList != null) {
      for (StorageItem item : storageList) {
        if ("ファイル".equals(item.name)) {
          return item;
        }
      }
    }
    return null;
  }

  @Override
  Bitmap getThumbnail(Context context, StorageItem item) {
    return null;
  }

  @Override
  void cleanUpResources() { }

  @Override
  int getItemNumPerPage() {
    return FILES_PER_PAGE;
  }

}
