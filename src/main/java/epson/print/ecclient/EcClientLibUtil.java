/*
 * Prepares strings for JSON request bodies by escaping quotes and backslashes, and derives the job
 * name used at job creation from a source type and a path or URL, capped at 256 characters.
 */
package epson.print.ecclient;

import java.io.File;
import java.util.regex.Pattern;

public class EcClientLibUtil {
    public static final int CREATE_JOB_NAME_MAX_LENGTH = 256;

    public static String quoteForJsonString(String str) {
        if (str == null) {
            return null;
        }
        Pattern mPattern = Pattern.compile("([\"\\\\])");
        // Each double quote or backslash gets a backslash in front, so a"b\c becomes a\"b\\c,
        // while control characters pass through unchanged.
        return mPattern.matcher(str).replaceAll("\\\\$1");
    }

    public static String getCreateJobFileName(int fileSrcType, String uri) throws IllegalArgumentException {
        String fname;
        if (uri == null) {
            return null;
        }
        File imageFile = new File(uri);

        switch (fileSrcType) {
            case EcClientLib.ECC_SRC_DOCFILE:
                fname = imageFile.getName();
                // A document name over the cap is rejected with IllegalArgumentException instead
                // of being truncated.
                if (fname.length() > CREATE_JOB_NAME_MAX_LENGTH) { // if name length is too long
                    throw new IllegalArgumentException();
                }
                break;

            case EcClientLib.ECC_SRC_WEB:
                // web url
                fname = uri;
                break;
            case EcClientLib.ECC_SRC_IMAGES:
                fname = imageFile.getName();
                break;
            // Unknown source types, including ECC_SOURCE_UNK, give null.
            default:
                return null;
        }

        // Only web URLs and image names can still be over the cap here; they keep their first 256
        // characters. Escaping runs afterwards, so the returned string can be longer than 256.
        if (fname.length() > CREATE_JOB_NAME_MAX_LENGTH) {
            fname = fname.substring(0, CREATE_JOB_NAME_MAX_LENGTH);
        }
        return quoteForJsonString(fname);
    }
}
