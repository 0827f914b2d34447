/*
 * Builds a new EPImageList with each image's file replaced by an APF-processed copy made through
 * ApfAdapter. A result file is reused when it already exists, because its name is derived from the
 * source file name and the three settings. Progress goes to the callback before each image and
 * once more at 100%. Any failure, or a false return from the callback, makes the whole call return
 * null.
 */
package com.epson.iprint.apf;

import android.content.Context;

import epson.print.EPImage;
import epson.print.EPImageList;
import epson.print.service.PrintService;

import java.io.File;

public class ApfEpImageAdapter {
    /**
     * The callback's return value doubles as a cancel signal that is checked between images.
     */
    public interface ProgressCallback {
        /**
         * Reports APF progress.
         *
         * @param progress APF progress 0-100 (%)
         * @return false to interrupt
         */
        boolean updateApfProgress(int progress);
    }
    /**
     * Creates an EPImage list of APF processed images.
     *
     * @param context   Context
     * @param orgList    original EPImage list
     * @param progressCallback APF progress callback
     * @return APF image list (null on failure or interrupt)
     */
    public static EPImageList getApfImageList(Context context, EPImageList orgList, PrintService progressCallback) {
        // An empty imageList is not a failure; it yields an empty list after the final 100%
        // report.
        if (orgList == null || orgList.imageList == null) {
            return null;
        }

        ApfAdapter apfAdapter = new ApfAdapter(context);

        EPImageList apfList = new EPImageList();

        int count = orgList.imageList.size();
        int i = 0;
        boolean automatic;
        boolean sharpness;
        boolean vivid;

        // The int settings are turned into flags once; the raw ints still go into the result file
        // name.
        automatic = (orgList.apfModeInPrinting == 1);
        sharpness = (orgList.getSharpness() == 1);
        vivid = (orgList.getClearlyVivid() == 1);
        for (EPImage epImage : orgList.imageList) {
            if (progressCallback != null) {
                // Integer percent before each image; for 4 images it reports 0, 25, 50, 75, and
                // then 100 after the loop. count is never zero here because the loop only runs on
                // a non-empty list.
                if (!progressCallback.updateApfProgress(i * 100 / count)) {
                    //Interrupt.
                    return null;
                }
            }

            String apfResult = apfAdapter.getApfFilename(
                    epImage.loadImageFileName,
                    orgList.apfModeInPrinting,
                    orgList.getSharpness(),
                    orgList.getClearlyVivid());
            File outputFile = new File(apfResult);
            // processApf signals conversion and apflib failures by throwing OutOfMemoryError,
            // which its own catch of Exception does not stop, so this catch turns them into a null
            // result.
            try {
                if (!outputFile.exists()) {
                    if (!apfAdapter.processApf(
                            epImage.loadImageFileName,
                            apfResult,
                            automatic,
                            sharpness,
                            vivid)
                            ) {
                        return null;  //failed.
                    }
                }
            } catch (OutOfMemoryError e) {
                return null;  //failed.
            } catch (Exception e) {
                return null;  //failed.
            }

            // i advances only for added images, which keeps it equal to the source position since
            // any failure returns early.
            EPImage apfEpImage = new EPImage(apfResult, i++);

            // The processed image keeps the source's preview placement, and its original name
            // stays recorded through setOrgName.
            copyPositionParams(epImage, apfEpImage);
            apfEpImage.setOrgName(epImage.loadImageFileName);
            apfEpImage.loadImageFileName = apfResult;
            apfList.add(apfEpImage);
        }
        boolean isInterrupt;
        if (progressCallback != null) {
            // A false return even after every image is done still discards the list.
            isInterrupt = !progressCallback.updateApfProgress(100);
        } else {
            isInterrupt = false;
        }
        if(isInterrupt){
            return null;
        }

        return apfList;
    }

    private static void copyPositionParams(EPImage srcEpImage, EPImage dstEpImage) {
        dstEpImage.previewPaperRectLeft = srcEpImage.previewPaperRectLeft;
        dstEpImage.previewPaperRectTop = srcEpImage.previewPaperRectTop;
        dstEpImage.previewPaperRectRight = srcEpImage.previewPaperRectRight;
        dstEpImage.previewPaperRectBottom = srcEpImage.previewPaperRectBottom;
        dstEpImage.previewImageRectLeft = srcEpImage.previewImageRectLeft;
        dstEpImage.previewImageRectTop = srcEpImage.previewImageRectTop;
        dstEpImage.previewImageRectRight = srcEpImage.previewImageRectRight;
        dstEpImage.previewImageRectBottom = srcEpImage.previewImageRectBottom;
        dstEpImage.previewWidth = srcEpImage.previewWidth;
        dstEpImage.previewHeight = srcEpImage.previewHeight;
        dstEpImage.isPaperLandScape = srcEpImage.isPaperLandScape;
        dstEpImage.scaleFactor = srcEpImage.scaleFactor;
        dstEpImage.previewImageRectCenterX = srcEpImage.previewImageRectCenterX;
        dstEpImage.previewImageRectCenterY = srcEpImage.previewImageRectCenterY;
    }
}
