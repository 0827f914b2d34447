/*
 * Represents the request variant for the photo area, with a thumbnail cache on external storage.
 * getFeedItem and getFeedItemReal mirror the file request but target the "photo" id and the root
 * entry named フォト. getThumbnail downloads a thumbnail only on a cache miss, then decodes it from
 * that file. cleanUpResources empties the cache. getItemList retypes plain files as photos so
 * callers treat them as images.
 */
package com.epson.iprint.storage.mypocket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.epson.iprint.storage.StorageItem;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

class MyPocketRequestPhoto extends MyPocketRequest {

  private static final String TAG = "MyPocketRequestPhoto";

  /**
   * Ten items per page, compared with 200 in the file request.
   */
  final int PHOTOS_PER_PAGE = 10;

  /**
   * Appended to the external storage root by both getThumbnail and deleteThumbnails, so both work
   * on the same cache directory.
   */
  final String DOWNLOAD_FOLDER_PATH = "/epson/.thumbnail/mypocket";

  @Override
  StorageItem getFeedItem() {
    return new StorageItem(null, String.format("fileId=%s/page=%d", "photo", 1), StorageItem.ItemType.DIRECTORY);
  }

  @Override
  StorageItem getFeedItemReal(Context context) {
    List<StorageItem> storageList = this.getItemList(context,new StorageItem(null, String.format("fileId=%s/page=%d", "root", 1), StorageItem.ItemType.DIRECTORY));

    if (storageList != null) {
      for (StorageItem item : storageList) {
        if ("フォト".equals(item.name)) {
          return item;
        }
      }
    }
    return null;
  }

  @Override
  Bitmap getThumbnail(Context context, StorageItem item) {

    File downloadThumbnailPath = new File(Environment.getExternalStorageDirectory()
      + DOWNLOAD_FOLDER_PATH);

    if (!downloadThumbnailPath.exists()) {
      downloadThumbnailPath.mkdirs();
    }

    // The cache key is the item path plus ".jpg". A file already present is reused as is until
    // deleteThumbnails removes it.
    String filePath = downloadThumbnailPath.getAbsolutePath() + "/" + item.path + ".jpg";

    Bitmap returnBitmap = null;

    File cacheFile = new File(filePath);

    FileInputStream fileInputStream = null;

    try {
      // A download happens only when no cached file exists; the DownloadHandler writes straight to
      // filePath, which is then read back below.
      if (!cacheFile.exists()) {

        DownloadHandler downloadHandler = new DownloadHandler();
        downloadHandler.download(context, item.path, 1, filePath);
      }

      fileInputStream = new FileInputStream(filePath);
      // decodeStream yields null for data it cannot decode, and any exception in this block also
      // leaves the result null, so callers must handle a null bitmap.
      Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
      returnBitmap = bitmap;
      fileInputStream.close();
      // Clearing the reference after a successful close stops the finally block from closing the
      // stream a second time.
      fileInputStream = null;
    } catch (Exception e) {
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (Exception ignored) {
          // do nothing
        }
      }
    } finally {
      if (fileInputStream != null) {
        try{
          fileInputStream.close();
        } catch (Exception ignored) {
          // do nothing
        }
      }
    }

    return returnBitmap;
  }

  @Override
  void cleanUpResources() {
    deleteThumbnails();
  }

  /**
   * Deletes only the files directly inside the cache directory and keeps the directory itself;
   * does nothing when the directory does not exist.
   */
  void deleteThumbnails() {

    File downloadThumbnailPath = new File(Environment.getExternalStorageDirectory()
      + DOWNLOAD_FOLDER_PATH);

    if (downloadThumbnailPath.exists()) {

      for (String fileName : downloadThumbnailPath.list()) {

        File file = new File(downloadThumbnailPath, fileName);

        file.delete();
      }
    }
  }

  @Override
  int getItemNumPerPage() {
    return PHOTOS_PER_PAGE;
  }

  @Override
  List<StorageItem> getItemList(Context context, StorageItem item){

    // Each FILE item is changed to PHOTO in place. Directories and other types stay unchanged, and
    // a null listing is passed through.
    List<StorageItem> storageItemList = super.getItemList(context, item);

    if (storageItemList != null) {

      for (StorageItem storageItem : storageItemList) {
        if (StorageItem.ItemType.FILE.equals(storageItem.type)) {
          storageItem.type = StorageItem.ItemType.PHOTO;
        }
      }
    }
    return storageItemList;
  }
}
