package epson.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;

import epson.print.CommonDefine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Image file helpers: sizes, sampled decoding and the conversions the print path needs
 * (HEIF to JPEG, PNG to JPEG, JPEG to an sRGB 24-bit BMP).
 */
public class ImageUtil {

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Reads only the file's header. outWidth and outHeight are -1 when it is no image.
     */
    public static BitmapFactory.Options getImageSize2(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        return options;
    }

    /**
     * The image's width and height, or null when the file is no image.
     */
    public static Point getImageSize(String fileName) {
        BitmapFactory.Options options = getImageSize2(fileName);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the file. With sampling, the image is reduced by a power of two as long as it
     * stays at least reqWidth x reqHeight; with rgb565 it is decoded in 16 bits to save memory.
     */
    public static Bitmap loadBitmap(String fileName, int reqWidth, int reqHeight, boolean sampling, boolean rgb565) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (sampling && reqWidth > 0 && reqHeight > 0) {
            BitmapFactory.Options bounds = getImageSize2(fileName);
            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
        }
        options.inPreferredConfig = rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(fileName, options);
    }

    public static boolean isHEIFFormat(String fileName) {
        String mimeType = getImageSize2(fileName).outMimeType;
        if (CommonDefine.IMAGE_TYPE_HEIF.equals(mimeType) || CommonDefine.IMAGE_TYPE_HEIC.equals(mimeType)) {
            return true;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(CommonDefine.FileType_HEIF) || lower.endsWith(".heif");
    }

    public static boolean convertHEIFtoJPEG(String srcFileName, String dstFileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(srcFileName);
        if (bitmap == null) {
            return false;
        }
        try {
            return saveJpeg(bitmap, dstFileName);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Decodes a JPEG (reduced by sampling) into the sRGB colour space and saves it as a 24-bit
     * BMP.
     */
    public static boolean convertToSRGB(String jpegFileName, String bmpFileName, int sampling) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampling;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        Bitmap bitmap = BitmapFactory.decodeFile(jpegFileName, options);
        if (bitmap == null) {
            return false;
        }
        try {
            new BMPFile().saveBitmap(bmpFileName, bitmap, bitmap.getWidth(), bitmap.getHeight());
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Converts a PNG (reduced by sampling, transparency on white) to a JPEG in the temp view
     * folder and returns the JPEG's file name there, or null on failure.
     */
    public static String png2jpeg(Context context, String pngFileName, int sampling) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampling;
        Bitmap png = BitmapFactory.decodeFile(pngFileName, options);
        if (png == null) {
            return null;
        }
        Bitmap jpeg = Bitmap.createBitmap(png.getWidth(), png.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(jpeg);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(png, 0, 0, null);
        png.recycle();

        File dir = new File(ExternalFileUtils.getInstance(context).getTempViewDir());
        dir.mkdirs();
        String jpegName = new File(pngFileName).getName() + CommonDefine.FileType_JPG;
        boolean saved = saveJpeg(jpeg, new File(dir, jpegName).getPath());
        jpeg.recycle();
        return saved ? jpegName : null;
    }

    /**
     * Lets the media scanner add the file to the gallery.
     */
    public static void galleryAddPic(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        activity.sendBroadcast(intent);
    }

    private static boolean saveJpeg(Bitmap bitmap, String fileName) {
        try {
            OutputStream out = new FileOutputStream(fileName);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
