/*
 * Helpers that turn image references into forms the rest of the code can open. getImageUri finds
 * the media-store content URI of an image from its file name. savefile copies the content behind a
 * URI into the app's temporary shared folder and returns the new file path; SharedParamPhoto calls
 * it for every input URI.
 */
package com.epson.iprint.shared;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.epson.mobilephone.common.EpLog;

import epson.common.ExternalFileUtils;
import epson.print.IprintApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UriUtil {

    public static Uri getImageUri(String name, Context context) {
        Uri result = null;
        File ff = new File(name);
        // Only the last path segment is compared, so images with the same name in different
        // folders cannot be told apart and the first matching row wins.
        name = ff.getName();

        Uri Imglocation = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.IS_PENDING,
                MediaStore.Images.Media.DISPLAY_NAME
        };

        // The query has no selection, so every external image row is read and the matching is done
        // in Java.
        Cursor cursor = resolver.query(Imglocation, projection, null, null, null);
        if (cursor != null) {
            int listCnt = 0;
            long ID;
            String DISP_NAME;
            String DIR_NAME;
            long IsPenfing;

            cursor.moveToFirst();
            EpLog.d("listCnt:" + cursor.getCount());
            for (int i = 0; i < cursor.getCount(); i++) {
                ID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                DISP_NAME = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                DIR_NAME = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                IsPenfing = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING));

                EpLog.d("No:" + listCnt + " ID:" + ID + "  DISP_NAME:" + DISP_NAME + "(" + DIR_NAME + ")" + "  Pending(" + IsPenfing + ")");
                listCnt++;

                // An exact, case-sensitive match against DISPLAY_NAME; the bucket name and pending
                // flag are only logged. For example, "/x/a.jpg" matching a row with ID 42 yields
                // EXTERNAL_CONTENT_URI with /42 appended.
                if (DISP_NAME.equals(name)) {
                    result = ContentUris.withAppendedId(Imglocation, ID);
                    EpLog.d("File:" + name + " update(" + result + ")");
                    break;
                }
                cursor.moveToNext();
            }
        }
        else {
            EpLog.e("Cursor is null. Parameter may be wrong ");
            return null;
        }

        cursor.close();
        // null when no row matched.
        return result;
    }

    public static String savefile(Uri uri, String filename) {
        BufferedInputStream bi = null;
        BufferedOutputStream bo = null;

        // Returns null for a null URI, for an I/O or permission failure, or for a failure while
        // closing. The file name is used as given, so an existing file of that name is
        // overwritten.
        if (uri == null) return null;

        String outdir = ExternalFileUtils.getInstance(IprintApplication.getInstance()).getTempSharedDir();
        String outFilePath = outdir + File.separator + filename;
        try {

            bi = new BufferedInputStream(
                    IprintApplication.getInstance().getContentResolver().openInputStream(uri)
            );

            bo = new BufferedOutputStream(
                    new FileOutputStream(outFilePath,false)
            );

            int catsize;
            byte[] readBytes = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1.
            while( (catsize = bi.read(readBytes)) != -1) {
                bo.write(readBytes, 0, catsize);
            }

            bi.close();
            bo.close();
        }
        catch (IOException | SecurityException ie) {
            ie.printStackTrace();
            outFilePath = null;
        }
        finally {
            try {
                if (bi != null) {
                    bi.close();
                }
                if (bo != null) {
                    bo.close();
                }
            } catch (IOException ie ) {
                ie.printStackTrace();
                outFilePath = null;
            }
        }
        return outFilePath;
   }

}
