/*
 * Picks a preview size for a target picture aspect ratio by scoring each candidate's height
 * against the view width. selectSize01 keeps only sizes within 0.05 of the ratio and takes the
 * highest getScore01. selectSize02 is looser: it scores every size by getScore02 times an aspect
 * penalty. Both skip sizes wider than the device height and return null for ratios below 1.0.
 */
package com.epson.cameracopy.device;

import java.util.Iterator;

public class PreviewResolutionSelector {

    static final private int minimumRefWidth = 400;
    static final private int maximumRefWidth = 600;
    static final private int droopValue = -1000;

    static SizeWrapper selectSize01(double aspectRatio, Iterable<SizeWrapper> previewSizes, int devHeight, int devWidth) {
        SizeWrapper ret = null;
        if(previewSizes == null || aspectRatio < 1.0) return null;

        // select the best scoring resolution
        int sizeScore;
        int score = 0;
        SizeWrapper proposedSize = new SimpleSize(0, 0);

        int width, height;
        for (SizeWrapper ref : previewSizes) {
            double refAspectRatio;
            // for pre-condition
            width = ref.getWidth();
            height = ref.getHeight();
            if (width > devHeight) {
                continue;
            }
            if (height <= 0) {
                continue;
            }

            // aspect ratio limitation
            refAspectRatio = (double) width / height;
            if (Math.abs(refAspectRatio - aspectRatio) < 0.05) {
                sizeScore = getScore01(height, devWidth);
                // A strict comparison keeps the first of equal scores, and a size scoring 0 is
                // never chosen, which leads to null.
                if(sizeScore > score){
                    score = sizeScore;
                    proposedSize = ref;
                }
            }
        }

        if (proposedSize.getWidth() > 0) {
            ret = proposedSize;
        }

        return ret;
    }

    private static double normalValue = 10000.0;

    static int getScore01(int length, int refLength){
        int score;

        int maxref = refLength;

        // below minimum or above reference: 0
        // minimum to maximum: rises from 9000 to 10000
        // above maximum: droops down toward reference

        if(length < minimumRefWidth){
            score = 0;
        }else if(length > maxref){
            score = 0;
        }else if(length <= maximumRefWidth){
            // With devWidth 1080, height 480 scores 80*1000/200+9000 = 9400, height 600 scores
            // 10000, height 720 scores (120*-1000)/480+10000 = 9750, and height 1080 scores 9000.
            score = (int)((length - minimumRefWidth)* (normalValue - normalValue*0.9) / (maximumRefWidth - minimumRefWidth) + normalValue*0.9);
        }else if(maxref <= maximumRefWidth){
            score = (int)normalValue;
        }else{
            score = ((length - maximumRefWidth)*droopValue) / (maxref - maximumRefWidth) + (int)normalValue;
        }

        return score;
    }

    static double getAspectScore(double ratio, double devRatio){
        // A ratio difference of 0.444 (16:9 against 4:3) gives 0.778, and any difference of 2 or
        // more gives 0.
        double ret = Math.abs(devRatio - ratio)*-0.5 + 1.0;
        if(ret < 0) return 0.0;
        return ret;
    }

    static SizeWrapper selectSize02(double aspectRatio, Iterable<SizeWrapper> previewSizes, int devHeight, int devWidth) {
        SizeWrapper ret = null;
        if(previewSizes == null || aspectRatio < 1.0) return null;

        // select the best scoring resolution
        double maximumScore;
        double score;

        Iterator<SizeWrapper> itr = previewSizes.iterator();
        if(itr.hasNext()){
            ret = itr.next();
            // The first size seeds the maximum, so if all scores are equal or zero, the earliest
            // size is returned.
            maximumScore = getScore03(ret.getWidth(), ret.getHeight(), devHeight, devWidth, aspectRatio);
        }else{
            return null;
        }

        SizeWrapper ref;
        while(itr.hasNext()){
            ref = itr.next();
            score = getScore03(ref.getWidth(), ref.getHeight(), devHeight, devWidth, aspectRatio);
            if(maximumScore < score){
                maximumScore = score;
                ret = ref;
            }
        }

        return ret;
    }

    static double getScore03(int width, int height, int devHeight, int devWidth, double aspectRatio){
        if(width > devHeight){
            return 0.0;
        }

        int lengthScore = getScore02(height, devWidth);

        if(lengthScore <= 0) return 0.0;

        // aspect ratio limitation
        double refAspectRatio = (double) width / height;

        return lengthScore * getAspectScore(refAspectRatio, aspectRatio);
    }

    static int getScore02(int length, int refLength){
        int ret = getScore01(length, refLength);
        if(ret > 0) {
            return ret;
        }

        if(length < 200){
            return 0;
        }else if(length < 400){
            // Heights from 200 to 399 get up to 45*199 = 8955, still below the 9000 that
            // getScore01 gives at 400.
            return 45 * (length - 200);
        }

        return 0;
    }

}
