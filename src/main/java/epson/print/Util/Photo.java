/*
 * Static helpers for photo files that keep no state beyond their constant tables. They check a
 * name's extension, and they decode a file subsampled to a size bound, optionally as a grey copy.
 * They also format a photo's date, preferring the EXIF date to the file's modification time. Each
 * call stands alone, so no order of calls is needed.
 */
package epson.print.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ExifInterface;

import epson.common.ImageUtil;
import epson.print.CommonDefine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Photo file helpers.
 */
public class Photo {

    /**
     * These are matched with endsWith against the lower-cased name.
     */
    private static final String[] PHOTO_EXTENSIONS = {
            CommonDefine.FileType_JPG, CommonDefine.FileType_JPEG, CommonDefine.FileType_PNG,
            CommonDefine.FileType_BMP, CommonDefine.FileType_HEIF};

    /**
     * The date patterns of the print date settings 1 to 3 (EPS_PD_DATETYPE1..3).
     */
    private static final String[] DATE_PATTERNS = {"yyyy.MM.dd", "MMM.dd.yyyy", "dd.MMM.yyyy"};

    /**
     * True for a file name with a photo extension (JPEG, PNG, BMP, HEIF), in any case.
     */
    public static boolean IsFilePhoto(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Locale.ROOT makes the lowering independent of the device language, so a Turkish locale
        // does not change how "I" lowers.
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String extension : PHOTO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the file reduced to fit about maxWidth x maxHeight, in grey when grayscale is set.
     */
    public static Bitmap createBitmapWithUri(String fileName, int maxWidth, int maxHeight, boolean grayscale)
            throws IOException {
        if (fileName == null || !new File(fileName).isFile()) {
            throw new FileNotFoundException(fileName);
        }
        // Only outWidth and outHeight of this result are read.
        BitmapFactory.Options bounds = ImageUtil.getImageSize2(fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until both sides fit. For a 4000x3000 photo with a 1000x1000
        // bound it goes 1, 2, 4, stopping at 4 because 4000/4 = 1000 and 3000/4 = 750. The photo
        // is then decoded at about 1000x750.
        while (bounds.outWidth / options.inSampleSize > maxWidth || bounds.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
        // decodeFile returns null for data it cannot decode, and that case is raised as an
        // IOException.
        if (bitmap == null) {
            throw new IOException("not an image: " + fileName);
        }
        if (!grayscale) {
            return bitmap;
        }
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into a grey of its luminance and keeps its alpha.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        // The colour bitmap is recycled once copied, so the caller owns only the grey bitmap that
        // is returned.
        bitmap.recycle();
        return gray;
    }

    /**
     * The date the photo was taken (EXIF), else the file's date, written as the print date
     * setting dateFormat (1 to 3) asks.
     */
    public static String getDateTimeSystem(String fileName, int dateFormat) {
        // The file's date is the fallback. File.lastModified gives 0, the epoch, for a missing
        // file.
        Date date = new Date(new File(fileName).lastModified());
        try {
            ExifInterface exif = new ExifInterface(fileName);
            String exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (exifDate == null) {
                // When DateTimeOriginal is absent, the plain DateTime tag is tried next.
                exifDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (exifDate != null) {
                // EXIF writes dates as "yyyy:MM:dd HH:mm:ss". A value in any other form throws
                // ParseException, and the file's date is kept.
                date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(exifDate);
            }
        } catch (IOException | ParseException e) {
            // keeps the file's date
        }
        // The setting is clamped into 1 to 3. For example, 2 gives index 1 ("MMM.dd.yyyy"), 0
        // gives min(0, 3) - 1 = -1, raised to 0, and 5 gives min(5, 3) - 1 = 2.
        String pattern = DATE_PATTERNS[Math.max(0, Math.min(dateFormat, DATE_PATTERNS.length) - 1)];
        // Locale.US keeps month abbreviations in English whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
