/*
 * Reads a file's EXIF orientation tag with ExifInterface and maps it to a clockwise rotation in
 * degrees.
 */
package epson.print.Util;

import android.media.ExifInterface;

import java.io.IOException;

public class ImageFileUtil {

    /**
     * The clockwise rotation (0, 90, 180 or 270) that the file's EXIF orientation asks for; 0
     * when there is none or the file can't be read.
     */
    public static int getExifRotationDegree(String fileName) {
        try {
            switch (new ExifInterface(fileName).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored orientations (flips, transpose, transverse) also end here and give 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
