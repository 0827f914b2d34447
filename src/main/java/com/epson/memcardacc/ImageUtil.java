/*
 * Builds downscaled bitmaps for thumbnails: it reads only the image bounds, picks an integer
 * sample factor from the ratio between the image and the requested size, and then decodes with
 * that factor.
 */
package com.epson.memcardacc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtil {
    public static class WidthHeight {
        public WidthHeight(int width, int height){
            mWidth = width;
            mHeight = height;
        }
        int mWidth;
        int mHeight;
    }
    public static WidthHeight getSize(File file) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.toString(), options);
        return new WidthHeight(options.outWidth, options.outHeight);
    }

    //縦横とも要求サイズより小さければ1、それ以外は縦横の比率の小さい方
    public static int getSampleSize(WidthHeight fileInfo, WidthHeight requiredSize) {
        if(fileInfo.mWidth < requiredSize.mWidth
                && fileInfo.mHeight < requiredSize.mHeight){
            return 1;
        }
        // Takes the smaller ratio so that, whenever the factor is at least 1, both sides stay at
        // least the requested size; e.g. 4000x3000 against 200x200 gives min(20, 15) = 15. A
        // 300x100 image against 200x200 gives floor(0.5) = 0, which BitmapFactory treats like 1.
        int samplingSize = (int)Math.floor(
                Math.min((float)fileInfo.mWidth / requiredSize.mWidth,
                        (float)fileInfo.mHeight / requiredSize.mHeight));
        return samplingSize;
    }


    public static Bitmap makeThumbNail(File file, WidthHeight requiredSize) {
        WidthHeight fileWidthHeight = getSize(file);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = getSampleSize(fileWidthHeight, requiredSize);

        return  BitmapFactory.decodeFile(file.toString(), options);
    }
}
