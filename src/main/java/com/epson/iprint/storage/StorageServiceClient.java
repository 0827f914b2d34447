package com.epson.iprint.storage;

import epson.common.Utils;

public abstract class StorageServiceClient {
    /**
     * A name is printable when it is a photo, ends in ".pdf" or is a convertible type; null never
     * is.
     */
    public static boolean isPrintableFilename(String filename) {
        if (filename == null) {
            return false;
        }
        if (Utils.isPhotoFile(filename)) {
            return true;
        }
        if (StorageItem.endsWith(filename, ".pdf")) {
            return true;
        }
        if (Utils.isGConvertFile(filename)) {
            return true;
        }
        return false;
    }
}
