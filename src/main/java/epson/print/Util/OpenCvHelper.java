package epson.print.Util;

import org.opencv.core.Core;

public class OpenCvHelper {

    /**
     * Select appropriate API
     * @return true: imread with rotateByExifTag param, false: imread, exifTagRotate, writeExif(imwrite)
     */
    public static boolean doseImreadRotateWithExifTag() {

        boolean ret = false;
        if (Core.VERSION_MAJOR >= 3) {
            ret = true;
        }
        return ret;
    }
}
