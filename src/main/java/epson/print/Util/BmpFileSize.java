/*
 * Checks whether the target volume has room for a 24-bit copy of a BMP file, sized from the source
 * header via BmpFileInfo.readParams; an unreadable header or any storage exception yields false.
 */
package epson.print.Util;

import android.os.StatFs;

public class BmpFileSize {
    public static boolean check24BitBmpCapacity(String sourceDataPath, String targetDirectoryPath) {
        int bmpSize = get24BitBmpSize(sourceDataPath);
        if (bmpSize <= 0) {
            return false;
        }
        try {
            return checkDiskCapacity(targetDirectoryPath, bmpSize);
        } catch (Exception e) {
            return false;
        }
    }

    private static int get24BitBmpSize(String mSourcePath) {
        BmpFileInfo bmpFileInfo = new BmpFileInfo();
        if (!bmpFileInfo.readParams(mSourcePath)) {
            return -1;
        }
        // Three bytes per pixel plus a fixed 138 bytes, so a 100x50 image gives 15138.
        return bmpFileInfo.getWidth() * bmpFileInfo.getHeight() * 3 + 138;
    }

    public static boolean checkDiskCapacity(String targetPath, int size) {
        String[] splits = targetPath.split("/Android/");
        return checkDiskCapacityApi18OrMore(new StatFs(splits[0]), size);
    }

    private static boolean checkDiskCapacityApi18OrMore(StatFs statFs, int size) {
        // Needs size divided by block size plus one free blocks, so 15138 bytes with 4096-byte
        // blocks needs 4.
        return (statFs.getFreeBlocksLong() >= ((size / statFs.getBlockSizeLong()) + 1));
    }

    @SuppressWarnings("deprecation")
    private static boolean checkDiskCapacityApiLessThan18(StatFs statFs, int size) {
        return (statFs.getFreeBlocks() >= ((size / statFs.getBlockSize()) + 1));
    }
}
