/*
 * Copies a fixed set of EXIF attributes from one image file to another. copyExif builds the tag
 * list from the five common tags plus thirteen more, reads each from the source, writes only those
 * present onto the destination and saves once. An I/O failure while opening or saving makes it
 * return false.
 */
package epson.common;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExifCopy {

    private static final String[] COMMON_ATTRIBUTE_TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_FLASH,
    };

    public static boolean copyExif(String srcFileName, String destFileName) {
        List<String> attributeTagList = getTagList();
        try{
            ExifInterface srcExifInterface = new ExifInterface(srcFileName);
            ExifInterface destExifInterface = new ExifInterface(destFileName);
            for(String attributeTag: attributeTagList){
                String attributeValue = srcExifInterface.getAttribute(attributeTag);
                // Tags absent in the source are skipped, so the destination keeps its own value
                // for them.
                if(attributeValue != null){
                    destExifInterface.setAttribute(attributeTag, attributeValue);
                }
            }
            // Attributes set above are held in memory until this call rewrites the destination
            // file.
            destExifInterface.saveAttributes();
            return true;
        }catch(IOException e){
            return false;
        }
    }

    private static List<String> getTagList(){
        // Copied into an ArrayList because the Arrays.asList view is fixed-size and addAll would
        // fail on it.
        List<String> commonTagList = new ArrayList<>(Arrays.asList(COMMON_ATTRIBUTE_TAGS));
        commonTagList.addAll(getAndroidMTagList());
        return commonTagList;
    }

    private static List<String> getAndroidMTagList(){
        return Arrays.asList(
                ExifInterface.TAG_CUSTOM_RENDERED,
                ExifInterface.TAG_SCENE_CAPTURE_TYPE,
                ExifInterface.TAG_EXPOSURE_MODE,
                ExifInterface.TAG_BRIGHTNESS_VALUE,
                ExifInterface.TAG_CONTRAST,
                ExifInterface.TAG_SATURATION,
                ExifInterface.TAG_SHARPNESS,
                ExifInterface.TAG_GAIN_CONTROL,
                ExifInterface.TAG_ISO_SPEED_RATINGS,
                ExifInterface.TAG_EXPOSURE_BIAS_VALUE,
                ExifInterface.TAG_METERING_MODE,
                ExifInterface.TAG_SUBJECT_DISTANCE_RANGE,
                ExifInterface.TAG_DIGITAL_ZOOM_RATIO
        );
    }
}
