/*
 * Decodes a photo into OpenCV matrices and derives from it the images a document-capture screen
 * shows or prints: a downscaled preview, a perspective-corrected crop, SDIC_PWC-corrected variants
 * and masked SDIC_BCSC adjustments. Each image lives in a slot of mMatPreview or mMatPrint,
 * indexed by the IMAGE_TYPE_* constants. GetMat decodes and EXIF-rotates mLoadPath into the raw
 * print slot, and MakePreviewImageRAW shrinks that into the raw preview slot. The crop,
 * corner-detection and print-crop methods return early or null until both raw slots exist, so
 * MakePreviewImageRAW must run first. Corner points are edited in preview coordinates and scaled
 * by the print/preview width ratio, so one set of four points drives both crops, and SaveExecute
 * writes a chosen print slot as JPEG into the cache or user folder set by SetPath.
 */
package epson.colorcorrection;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.epson.cameracopy.alt.FileUtils;
import com.epson.cameracopy.ui.CropImageActivity;

import epson.common.SAFUtils;
import epson.print.IprintApplication;
import epson.print.Util.OpenCvHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Instances are stateful: slots filled by one method are read by later ones, and later calls
 * release and replace Mats that earlier getters may have handed out.
 */
public class ImageCollect {

    private static final float BLUR_RATE = 0.6f;
    /**
     * GetCornerPoints requires a candidate quadrilateral's vertical span to exceed this fraction
     * of the detection image's height; with 480 rows the span must be over 384 pixels.
     */
    private static final float DETECT_AREA_RATIO = 0.8f;
    private static final String FILE_ACCESS_MODE_WRITE = "w";
    /**
     * Used from API 29, where SetPath appends it to the user folder path, so the user save path is
     * the user folder itself.
     */
    private static final String ICPD_DEFAULT_SELECTED_FOLDER = "";
    /**
     * DateFormat pattern for the timestamp prefix of saved files; SaveExecute appends a two-digit
     * counter and ".jpg".
     */
    private static final String ICPD_FILE_NAME_FORMAT = "yyyyMMddkkmm_";
    /**
     * Prefix given to temporary files in the cache folder, so that DeleteCacheFile matches only
     * files written by SaveExecute with isTemporary set.
     */
    private static final String ICPD_PREFIX_PRINT_DATA = "icpd_";
    private static final String ICPD_PREFIX_SEPARATOR = "/";
    private static final String ICPD_USER_FOLDER = "/EpsonCameraCapture";
    /**
     * Indices 0 to 9 into mMatPreview; IMAGE_TYPE_PREVIEW_COUNT is the array length. The BCSC_SRC
     * and BCSC_DST slots hold the input and small result of interactive BCSC, MSK_ALL an all-white
     * mask, MSK_PRT the gray mask from DetectEdge and MSK_PSM its MakeMask form.
     */
    public static final int IMAGE_TYPE_PREVIEW_BCSC = 4;
    public static final int IMAGE_TYPE_PREVIEW_BCSC_DST = 6;
    public static final int IMAGE_TYPE_PREVIEW_BCSC_MSK_ALL = 7;
    public static final int IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT = 8;
    public static final int IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM = 9;
    public static final int IMAGE_TYPE_PREVIEW_BCSC_SRC = 5;
    public static final int IMAGE_TYPE_PREVIEW_COUNT = 10;
    public static final int IMAGE_TYPE_PREVIEW_CROP = 1;
    public static final int IMAGE_TYPE_PREVIEW_PWC1 = 2;
    public static final int IMAGE_TYPE_PREVIEW_PWC2 = 3;
    public static final int IMAGE_TYPE_PREVIEW_RAW = 0;
    /**
     * Indices 0 to 4 into mMatPrint, with IMAGE_TYPE_PRINT_COUNT as its length; the values equal
     * the preview indices of the same names.
     */
    public static final int IMAGE_TYPE_PRINT_BCSC = 4;
    public static final int IMAGE_TYPE_PRINT_COUNT = 5;
    public static final int IMAGE_TYPE_PRINT_CROP = 1;
    public static final int IMAGE_TYPE_PRINT_PWC1 = 2;
    public static final int IMAGE_TYPE_PRINT_PWC2 = 3;
    public static final int IMAGE_TYPE_PRINT_RAW = 0;
    public static final float MASK_LINE_WIDTH = 20.0f;
    private static final float MASK_RADIUS = 20.0f;
    /**
     * PWCTYPE_1 and PWCTYPE_2 choose between SDIC_PWC.PaperWhiteCorrection and
     * PaperWhiteCorrection2, PWCTYPE_w builds both preview variants, and PWCTYPE_0 makes
     * MakePreviewImagePWC do nothing.
     */
    public static final int PWCTYPE_0 = 0;
    public static final int PWCTYPE_1 = 1;
    public static final int PWCTYPE_2 = 2;
    public static final int PWCTYPE_w = -1;
    /**
     * GetCropImage computes width*360/paperWidth and height*360/paperHeight for its output and
     * shrinks the output when the larger of the two exceeds this limit.
     */
    private static final double RESOLUTION_THRESHOLD = 240.0d;
    private static final int SAVE_JPEG_QUALITY = 90;
    private static final float SMALL_PREVIEW_RATE = 2.0f;
    private String mLoadPath = null;
    /**
     * Preview-resolution slots, each owning its Mat until it is released and replaced or
     * ReleaseImageCollect runs.
     */
    private Mat[] mMatPreview = null;
    /**
     * Full-resolution slots; the raw slot is the decoded file and every other print slot derives
     * from it.
     */
    private Mat[] mMatPrint = null;
    /**
     * Corners, in print coordinates, of the last print crop, compared in MakeCropPrintSizeImage to
     * skip a repeated perspective warp.
     */
    private PointF[] mPointEditPts = new PointF[4];
    /**
     * Bounding size of the last print crop, kept with mPointEditPts for the same cache check.
     */
    private RectF mRectEditCrop = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    /**
     * Screen density from the constructor; it divides the mask stroke width in
     * MakePreviewImageBCSC_Exec.
     */
    private float mDensity = 0.0f;
    private File mCacheFolder = null;
    private File mUserFolder = null;
    private String mSaveDisplayPath = null;
    private String mSaveFullPath = null;
    private String mCacheSaveName = null;
    private String mUserSaveName = null;
    private String mUserSelectedFolder = null;
    /**
     * Replaceable through SetResolutionThreshold; only crops computed afterwards use the new
     * value.
     */
    private double mResolutionThreshold = RESOLUTION_THRESHOLD;
    /**
     * Divisor applied to both width and height for small BCSC previews; with 2.0 a 1000x800 image
     * becomes 500x400.
     */
    private float mSmallPreviewRate = 2.0f;
    /**
     * Paper size from the constructor, used by GetCropImage for the resolution limit when a call
     * passes no valid paper size.
     */
    private Size mCurrentPaperSize = null;
    /**
     * Paper size of the cached print crop, null when that crop was made without one.
     */
    private Size mPrintPaperSize = null;

    static {
        // Loads the native OpenCV library when the class is initialised, before any Mat can be
        // created by this class.
        System.loadLibrary("opencv_java4");
    }

    /**
     * Orders points by ascending y only; it never reports equality, so points with equal y keep no
     * defined order.
     */
    private class SortPoints implements Comparator<org.opencv.core.Point> {
        @Override
        public int compare(org.opencv.core.Point p0, org.opencv.core.Point p1) {
            if (p0.y < p1.y) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * paperSize must be non-null because it is cloned here; the slot arrays start empty, and no
     * image is decoded until MakePreviewImageRAW or a method using GetMat runs.
     */
    public ImageCollect(String loadPath, float fDensity, Size paperSize) {
        this.mLoadPath = new String(loadPath);
        this.mMatPreview = new Mat[IMAGE_TYPE_PREVIEW_COUNT];
        int i = 0;
        while (i < IMAGE_TYPE_PREVIEW_COUNT) {
            this.mMatPreview[i] = null;
            i++;
        }
        this.mMatPrint = new Mat[IMAGE_TYPE_PRINT_COUNT];
        int i2 = 0;
        while (i2 < IMAGE_TYPE_PRINT_COUNT) {
            this.mMatPrint[i2] = null;
            i2++;
        }
        this.mDensity = fDensity;
        this.mPointEditPts[0] = new PointF(0.0f, 0.0f);
        this.mPointEditPts[1] = new PointF(0.0f, 0.0f);
        this.mPointEditPts[2] = new PointF(0.0f, 0.0f);
        this.mPointEditPts[3] = new PointF(0.0f, 0.0f);
        // A copy is stored, so later changes to the caller's Size do not affect resolution
        // limiting.
        this.mCurrentPaperSize = paperSize.clone();
    }

    /**
     * Threshold changes do not mark a cached print crop stale; only crops recomputed after this
     * call use the new value.
     */
    public void SetResolutionThreshold(double dThreshold) {
        this.mResolutionThreshold = dThreshold;
    }

    public void SetSmallPreviewRate(float fRate) {
        this.mSmallPreviewRate = fRate;
    }

    /**
     * Resolves the user save folder and creates both folders if missing; mkdir creates only the
     * last path level, so parents must already exist.
     */
    public void SetPath(File cacheFolder, File userFolder, String UserSelectedFolder) {
        // From API 29 the selected folder is ignored and the user folder itself is the save
        // target.
        if (Build.VERSION.SDK_INT >= 29) {
            this.mUserSelectedFolder = ICPD_DEFAULT_SELECTED_FOLDER;
        } else if (UserSelectedFolder == null || UserSelectedFolder.isEmpty()) {
            this.mUserSelectedFolder = ICPD_USER_FOLDER;
        } else if (UserSelectedFolder.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + ICPD_USER_FOLDER)) {
            this.mUserSelectedFolder = ICPD_USER_FOLDER;
        } else {
            // Strips the user folder prefix so the remainder can be appended back in
            // mUserSaveName; e.g. user folder "/storage/x" and selection
            // "/storage/x/Pictures/Scan" give "/Pictures/Scan". replaceFirst treats the folder
            // path as a regular expression.
            this.mUserSelectedFolder = new String(UserSelectedFolder).replaceFirst(userFolder.getPath() + ICPD_PREFIX_SEPARATOR, ICPD_PREFIX_SEPARATOR);
        }
        this.mCacheFolder = cacheFolder;
        this.mCacheSaveName = this.mCacheFolder.getPath();
        this.mUserSaveName = userFolder.getPath() + this.mUserSelectedFolder;
        this.mUserFolder = new File(this.mUserSaveName);
        if (!this.mCacheFolder.exists()) {
            this.mCacheFolder.mkdir();
        }
        if (!this.mUserFolder.exists()) {
            this.mUserFolder.mkdir();
        }
    }

    /**
     * Removes every file in the cache folder whose name starts with ICPD_PREFIX_PRINT_DATA,
     * ignoring case; SetPath must have set mCacheFolder first.
     */
    public void DeleteCacheFile() {
        DeleteCacheFileAll(this.mCacheFolder, ICPD_PREFIX_PRINT_DATA);
    }

    /**
     * Returns how many files matched, not how many deletions succeeded; a missing or unreadable
     * folder makes listFiles return null and the result 0.
     */
    private int DeleteCacheFileAll(File targetFolder, String selectName) {
        File[] files = targetFolder.listFiles(new CacheFileFilter(selectName));
        if (files == null) {
            return 0;
        }
        int iDeletedCount = files.length;
        for (File delete : files) {
            delete.delete();
        }
        return iDeletedCount;
    }

    /**
     * Both values are null until SaveExecute succeeds and are reset at the start of each
     * SaveExecute call.
     */
    public String GetSavePath(boolean isFull) {
        if (isFull) {
            return this.mSaveFullPath;
        }
        return this.mSaveDisplayPath;
    }

    /**
     * Returns (0, 0) when no crop preview exists yet.
     */
    public Point GetMakedPreviewImageSize() {
        Point ret = new Point(0, 0);
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP] != null) {
            ret.x = this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP].cols();
            ret.y = this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP].rows();
        }
        return ret;
    }

    /**
     * Builds the full-resolution print image: crops the raw print slot with the preview corners
     * scaled up, then applies PWC and each BCSC parameter set. Returns null until both raw slots
     * exist; the returned Mat stays owned by a print slot.
     */
    public Mat MakeCropPrintSizeImage(PointF[] mPointEditRect, Size imageSize, int previewImageType, List<CropImageActivity.CorrectionParamSet> bcscList) {
        Mat BCSC_MAT;
        if (this.mMatPrint[IMAGE_TYPE_PRINT_RAW] == null || this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW] == null) {
            return null;
        }
        // The preview corners are scaled by the print/preview width ratio; e.g. print width 4000
        // and preview width 1000 give 4.0, mapping (250, 100) to (1000, 400).
        PointF[] detPtsCrop = GetCropPointsAdjustment(mPointEditRect, ((float) this.mMatPrint[IMAGE_TYPE_PRINT_RAW].width()) / ((float) this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW].width()));
        RectF detRectCrop = GetCropBoundRect(detPtsCrop);
        // Re-crop only when the crop points or paper size changed or no cropped image exists yet
        boolean isPaperChanged = imageSize == null ? this.mPrintPaperSize != null : !imageSize.equals(this.mPrintPaperSize);
        // On the first call the cached corners are zero and the crop slot is null, so this branch
        // runs; later calls reuse the stored crop when corners, bound rect and paper size are
        // unchanged.
        if (this.mPointEditPts[0].x != detPtsCrop[0].x || this.mPointEditPts[0].y != detPtsCrop[0].y || this.mPointEditPts[1].x != detPtsCrop[1].x || this.mPointEditPts[1].y != detPtsCrop[1].y || this.mPointEditPts[2].x != detPtsCrop[2].x || this.mPointEditPts[2].y != detPtsCrop[2].y || this.mPointEditPts[3].x != detPtsCrop[3].x || this.mPointEditPts[3].y != detPtsCrop[3].y || !this.mRectEditCrop.equals(detRectCrop) || this.mMatPrint[IMAGE_TYPE_PRINT_CROP] == null || isPaperChanged) {
            if (this.mMatPrint[IMAGE_TYPE_PRINT_CROP] != null) {
                this.mMatPrint[IMAGE_TYPE_PRINT_CROP].release();
                this.mMatPrint[IMAGE_TYPE_PRINT_CROP] = null;
            }
            this.mMatPrint[IMAGE_TYPE_PRINT_CROP] = GetCropImage(this.mMatPrint[IMAGE_TYPE_PRINT_RAW], detPtsCrop, detRectCrop, imageSize, null);
            // A copy is kept so later changes to the caller's Size cannot alter the comparison on
            // the next call.
            this.mPrintPaperSize = imageSize == null ? null : imageSize.clone();
            this.mRectEditCrop.set(detRectCrop);
            this.mPointEditPts[0].set(detPtsCrop[0]);
            this.mPointEditPts[1].set(detPtsCrop[1]);
            this.mPointEditPts[2].set(detPtsCrop[2]);
            this.mPointEditPts[3].set(detPtsCrop[3]);
        }
        // Type 1 returns the cached crop Mat itself, which a later re-crop or ReleaseImageCollect
        // releases.
        if (previewImageType == 1) {
            return this.mMatPrint[IMAGE_TYPE_PRINT_CROP];
        }
        Mat retMat = null;
        int previewImageType2 = previewImageType;
        int BcscSize = bcscList.size();
        if (BcscSize > 0) {
            // When BCSC sets exist, the first set's image type overrides previewImageType for
            // choosing the base image.
            previewImageType2 = bcscList.get(0).GetImageType();
        }
        // Type 2 recomputes PWC1 from the crop on every call; a nonzero return from SDIC_PWC
        // leaves that slot null and retMat null.
        if (previewImageType2 == 2) {
            Mat retMat2 = this.mMatPrint[IMAGE_TYPE_PRINT_PWC1];
            if (retMat2 != null) {
                retMat2.release();
                this.mMatPrint[IMAGE_TYPE_PRINT_PWC1] = null;
            }
            SDIC_MAT_PTR mat_ptr = new SDIC_MAT_PTR();
            if (SDIC_PWC.PaperWhiteCorrection(this.mMatPrint[IMAGE_TYPE_PRINT_CROP], mat_ptr) == 0) {
                this.mMatPrint[IMAGE_TYPE_PRINT_PWC1] = mat_ptr.getMat();
                retMat = this.mMatPrint[IMAGE_TYPE_PRINT_PWC1];
            }
        } else if (previewImageType2 == 3) {
            Mat retMat3 = this.mMatPrint[IMAGE_TYPE_PRINT_PWC2];
            if (retMat3 != null) {
                retMat3.release();
                this.mMatPrint[IMAGE_TYPE_PRINT_PWC2] = null;
            }
            SDIC_MAT_PTR mat_ptr2 = new SDIC_MAT_PTR();
            if (SDIC_PWC.PaperWhiteCorrection2(this.mMatPrint[IMAGE_TYPE_PRINT_CROP], mat_ptr2) == 0) {
                this.mMatPrint[IMAGE_TYPE_PRINT_PWC2] = mat_ptr2.getMat();
                retMat = this.mMatPrint[IMAGE_TYPE_PRINT_PWC2];
            }
        }
        // Without BCSC sets the PWC result is returned, or null for types other than 2 and 3.
        if (BcscSize <= 0) {
            return retMat;
        }
        // The base is cloned because MakeImageBCSC releases its input whenever a correction
        // succeeds, which would otherwise free the cached crop or PWC slot.
        if (previewImageType2 == 2) {
            BCSC_MAT = this.mMatPrint[IMAGE_TYPE_PRINT_PWC1].clone();
        } else if (previewImageType2 == 3) {
            BCSC_MAT = this.mMatPrint[IMAGE_TYPE_PRINT_PWC2].clone();
        } else {
            BCSC_MAT = this.mMatPrint[IMAGE_TYPE_PRINT_CROP].clone();
        }
        int idx = 0;
        while (idx < bcscList.size()) {
            CropImageActivity.CorrectionParamSet bcscSet = bcscList.get(idx);
            // Sets with no parameters are skipped entirely, including their after-PWC step.
            if (bcscSet.Size() > 0) {
                BCSC_MAT = MakeImageBCSC(BCSC_MAT, bcscSet);
                int bcscPwc = bcscSet.GetAfterPWC();
                // An after-PWC value of 1 selects PaperWhiteCorrection and any other positive
                // value PaperWhiteCorrection2; if the correction fails, the BCSC result is kept.
                if (bcscPwc > 0) {
                    SDIC_MAT_PTR bcscPwc_PTR = new SDIC_MAT_PTR();
                    if ((bcscPwc == 1 ? SDIC_PWC.PaperWhiteCorrection(BCSC_MAT, bcscPwc_PTR) : SDIC_PWC.PaperWhiteCorrection2(BCSC_MAT, bcscPwc_PTR)) == 0) {
                        if (BCSC_MAT != null) {
                            BCSC_MAT.release();
                        }
                        BCSC_MAT = bcscPwc_PTR.getMat();
                    }
                }
            }
            idx++;
        }
        // The previous BCSC print image is released unless it is the very object being stored
        // again.
        if (this.mMatPrint[IMAGE_TYPE_PRINT_BCSC] != null && this.mMatPrint[IMAGE_TYPE_PRINT_BCSC] != BCSC_MAT) {
            this.mMatPrint[IMAGE_TYPE_PRINT_BCSC].release();
        }
        this.mMatPrint[IMAGE_TYPE_PRINT_BCSC] = BCSC_MAT;
        return BCSC_MAT;
    }

    /**
     * Writes one print slot as a JPEG named by the current minute plus a counter. It returns after
     * the first unused name, whether or not writing succeeds, and returns false when the folder
     * cannot be created or all 100 names exist.
     */
    public boolean SaveExecute(boolean isTemporary, int imageType, Size docSize) {
        boolean bRet;
        File targetFolder;
        Mat matImage;
        Context context = IprintApplication.getInstance().getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        // Storage Access Framework tree folder chosen for saving; documentFile stays null when
        // none is set.
        Uri documentUri = SAFUtils.getSAFSaveDirectory(context, null);
        DocumentFile documentFile = null;
        if (documentUri != null) {
            documentFile = DocumentFile.fromTreeUri(context, documentUri);
        }
        DocumentFile targetFile = documentFile;
        boolean bRet2 = false;
        // Picks the print slot to write; any type other than BCSC, PWC1, PWC2 or CROP falls back
        // to the raw image.
        if (imageType == IMAGE_TYPE_PRINT_BCSC) {
            matImage = this.mMatPrint[IMAGE_TYPE_PRINT_BCSC];
        } else if (imageType == IMAGE_TYPE_PRINT_PWC1) {
            matImage = this.mMatPrint[IMAGE_TYPE_PRINT_PWC1];
        } else if (imageType == IMAGE_TYPE_PRINT_PWC2) {
            matImage = this.mMatPrint[IMAGE_TYPE_PRINT_PWC2];
        } else if (imageType == IMAGE_TYPE_PRINT_CROP) {
            matImage = this.mMatPrint[IMAGE_TYPE_PRINT_CROP];
        } else {
            matImage = this.mMatPrint[IMAGE_TYPE_PRINT_RAW];
        }
        this.mSaveDisplayPath = null;
        this.mSaveFullPath = null;
        // Timestamp prefix to the minute, so files saved within the same minute differ only in the
        // two-digit counter.
        String prefixFileName = (String) DateFormat.format(ICPD_FILE_NAME_FORMAT, new Date());
        if (isTemporary) {
            targetFolder = new File(this.mCacheSaveName);
        } else {
            targetFolder = new File(this.mUserSaveName);
        }
        // ensureDirectory returns true only when the folder is missing and cannot be created, so
        // true here means failure.
        if (ensureDirectory(targetFolder)) {
            return false;
        }
        // Counter 00 to 99 is appended; the first name free both locally and, from API 29, in the
        // SAF folder is used.
        for (int loopCount = 0; loopCount < 100; loopCount++) {
            String FileName = String.format("%s%02d.jpg", prefixFileName, Integer.valueOf(loopCount));
            // Temporary names get ICPD_PREFIX_PRINT_DATA so DeleteCacheFile can find them; e.g.
            // "<timestamp>_00.jpg" becomes "icpd_<timestamp>_00.jpg" in the cache folder.
            String targetName = !isTemporary ? this.mUserSaveName + ICPD_PREFIX_SEPARATOR + FileName : this.mCacheSaveName + ICPD_PREFIX_SEPARATOR + ICPD_PREFIX_PRINT_DATA + FileName;
            boolean targetDirExists = false;
            // From API 29 a name already present in the SAF folder also counts as taken, even if
            // no local file exists.
            if (!isTemporary && Build.VERSION.SDK_INT >= 29 && targetFile.findFile(FileName) != null) {
                targetDirExists = true;
            }
            File f = new File(targetName);
            if (!f.exists() && !targetDirExists) {
                // Imgcodecs flag 1 is IMWRITE_JPEG_QUALITY, here set to 100.
                MatOfInt params = new MatOfInt(1, 100);
                if (docSize == null || docSize.width <= 0.0d || docSize.height <= 0.0d) {
                    bRet = Imgcodecs.imwrite(targetName, matImage, params);
                } else {
                    bRet = Imgcodecs.imwrite(targetName, matImage, params);
                }
                params.release();
                // mSaveFullPath records the local path written by imwrite; from API 29 that local
                // file is deleted after copying.
                if (bRet) {
                    this.mSaveFullPath = targetName;
                    if (isTemporary) {
                        bRet2 = bRet;
                    } else if (Build.VERSION.SDK_INT >= 29) {
                        // Copy the written file into the SAF folder and drop the local copy
                        Uri uri = targetFile.createFile("image/jpeg", FileName).getUri();
                        try {
                            // The local JPEG is copied into the new document opened for writing;
                            // an IOException leaves the result false, but the display name is
                            // still set and the local file still deleted.
                            FileUtils.copy(f, contentResolver.openFileDescriptor(uri, FILE_ACCESS_MODE_WRITE).getFileDescriptor());
                            bRet2 = bRet;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        this.mSaveDisplayPath = targetFile.getName();
                        f.delete();
                    } else {
                        // Before API 29 the display path is only the name of the containing
                        // folder, not a full path.
                        this.mSaveDisplayPath = f.getParentFile().getName();
                        bRet2 = bRet;
                    }
                }
                // Returns on the first free name, so a failed write does not try the next counter
                // value.
                return bRet2;
            }
        }
        return false;
    }

    /**
     * Returns true only when the folder does not exist and mkdirs fails; an existing folder or a
     * successful creation returns false.
     */
    private boolean ensureDirectory(File targetFile) {
        if (targetFile.exists()) {
            return false;
        }
        if (targetFile.mkdirs()) {
            return false;
        }
        return true;
    }

    /**
     * Runs PWC on one preview slot into another; PWCTYPE_1 selects PaperWhiteCorrection and any
     * other type PaperWhiteCorrection2. The destination is released and replaced only when the
     * call returns 0, so a failure keeps the old image.
     */
    private void ExecPwc(int srcImageType, int dstImageType, int Type) {
        SDIC_MAT_PTR mat_ptr = new SDIC_MAT_PTR();
        if ((Type == PWCTYPE_1 ? SDIC_PWC.PaperWhiteCorrection(this.mMatPreview[srcImageType], mat_ptr) : SDIC_PWC.PaperWhiteCorrection2(this.mMatPreview[srcImageType], mat_ptr)) == 0) {
            if (this.mMatPreview[dstImageType] != null) {
                this.mMatPreview[dstImageType].release();
                this.mMatPreview[dstImageType] = null;
            }
            this.mMatPreview[dstImageType] = mat_ptr.getMat();
        }
    }

    /**
     * Scales the corner points, derives the averaged bounding size and warps orgMat; returns null
     * when the points are not an array of four.
     */
    private Mat MakeCropImage(Mat orgMat, PointF[] mPointEditRect, float fScale, Size paperSize, Size resizeSize) {
        PointF[] detCrop = GetCropPointsAdjustment(mPointEditRect, fScale);
        return GetCropImage(orgMat, detCrop, GetCropBoundRect(detCrop), paperSize, resizeSize);
    }

    /**
     * Multiplies each corner by fScale into new PointF objects, leaving the caller's array
     * unchanged; returns null unless exactly four points are given.
     */
    private PointF[] GetCropPointsAdjustment(PointF[] mPointEditRect, float fScale) {
        if (mPointEditRect == null || mPointEditRect.length != 4) {
            return null;
        }
        PointF[] crop = new PointF[4];
        for (int loopCount = 0; loopCount < 4; loopCount++) {
            crop[loopCount] = new PointF();
            crop[loopCount].x = fScale * mPointEditRect[loopCount].x;
            crop[loopCount].y = mPointEditRect[loopCount].y * fScale;
        }
        return crop;
    }

    /**
     * Averages the two horizontal and the two vertical edge lengths, assuming corners ordered
     * top-left, bottom-left, bottom-right, top-right; e.g. (10,20), (12,220), (310,230), (300,15)
     * give width (290+298)/2 = 294 and height (200+215)/2 = 207.5.
     */
    private RectF GetCropBoundRect(PointF[] cropPoint) {
        if (cropPoint == null || cropPoint.length != 4) {
            return null;
        }
        return new RectF(0.0f, 0.0f, ((cropPoint[3].x - cropPoint[0].x) + (cropPoint[2].x - cropPoint[1].x)) / 2.0f, ((cropPoint[1].y - cropPoint[0].y) + (cropPoint[2].y - cropPoint[3].y)) / 2.0f);
    }

    /**
     * Warps the quadrilateral cropPoint of orgMat onto an axis-aligned rectangle whose size comes
     * from the paper size, resizeSize or resolution limit, filling uncovered areas with white.
     */
    private Mat GetCropImage(Mat orgMat, PointF[] cropPoint, RectF cropRect, Size paperSize, Size resizeSize) {
        if (cropPoint == null || cropPoint.length != 4) {
            return null;
        }
        // Two 4x2 single-channel float matrices (type 5 is CV_32FC1) hold the source and
        // destination corners as getPerspectiveTransform expects.
        Mat mCropPointMat = new Mat(4, 2, 5);
        Mat matDstDocCorner = new Mat(4, 2, 5);
        float[] fpoints = new float[8];
        // Rotate the corner order when the paper and crop orientations differ
        if (paperSize != null && paperSize.width > 0.0d && paperSize.height > 0.0d && ((paperSize.width > paperSize.height && cropRect.width() < cropRect.height()) || (paperSize.width < paperSize.height && !(cropRect.width() < cropRect.height())))) {
            // Starting at cropPoint[1] maps the bottom-left corner to the output's top-left,
            // turning the content a quarter turn; e.g. portrait paper 2100x2970 with a 400x300
            // crop rect takes this branch.
            fpoints[0] = cropPoint[1].x;
            fpoints[1] = cropPoint[1].y;
            fpoints[2] = cropPoint[2].x;
            fpoints[3] = cropPoint[2].y;
            fpoints[4] = cropPoint[3].x;
            fpoints[5] = cropPoint[3].y;
            fpoints[6] = cropPoint[0].x;
            fpoints[7] = cropPoint[0].y;
        } else {
            fpoints[0] = cropPoint[0].x;
            fpoints[1] = cropPoint[0].y;
            fpoints[2] = cropPoint[1].x;
            fpoints[3] = cropPoint[1].y;
            fpoints[4] = cropPoint[2].x;
            fpoints[5] = cropPoint[2].y;
            fpoints[6] = cropPoint[3].x;
            fpoints[7] = cropPoint[3].y;
        }
        mCropPointMat.put(0, 0, fpoints);
        RectF documentSizeAdjustment = cropRect;
        // With resizeSize the output fits the paper's aspect ratio inside resizeSize; without a
        // valid paper size the crop's own size is kept.
        if (resizeSize != null) {
            if (paperSize != null && paperSize.width > 0.0d && paperSize.height > 0.0d) {
                // Fitting uses the smaller ratio; e.g. paper 2100x2970 into 1000x1000 gives ratio
                // 1000/2970, about 707x1000.
                Size resizeDocSize = CalcResizeSize(paperSize.width, paperSize.height, resizeSize.width, resizeSize.height, true);
                documentSizeAdjustment = new RectF(0.0f, 0.0f, (float) resizeDocSize.width, (float) resizeDocSize.height);
            }
        } else if (paperSize == null || paperSize.width <= 0.0d || paperSize.height <= 0.0d) {
            // Without paper, the crop size is shrunk so that neither width*360/paperWidth nor
            // height*360/paperHeight of mCurrentPaperSize exceeds the threshold; e.g. paper
            // 3600x7200 and crop 3000x4000 give 300 and 200, so scale 240/300 = 0.8 yields
            // 2400x3200.
            double w2 = cropRect.width();
            double h2 = cropRect.height();
            double unitW = this.mCurrentPaperSize.width / 360.0d;
            double unitH = this.mCurrentPaperSize.height / 360.0d;
            double adjustW = w2 / unitW;
            double adjustH = h2 / unitH;
            if (!(adjustW > adjustH)) {
                adjustW = adjustH;
            }
            if (adjustW > this.mResolutionThreshold) {
                double adjustScale = this.mResolutionThreshold / adjustW;
                documentSizeAdjustment = new RectF(0.0f, 0.0f, (float) (w2 * adjustScale), (float) (h2 * adjustScale));
            }
        } else {
            // With paper, the paper shape is first scaled to cover the crop using the larger
            // ratio; e.g. paper 3600x7200 and crop 3000x4000 give ratio 0.833 and 3000x6000.
            double w3 = cropRect.width();
            double h3 = cropRect.height();
            Size resizeDocSize2 = CalcResizeSize(paperSize.width, paperSize.height, w3, h3, false);
            double unitW2 = paperSize.width / 360.0d;
            double unitH2 = paperSize.height / 360.0d;
            double adjustW2 = resizeDocSize2.width / unitW2;
            double adjustH2 = resizeDocSize2.height / unitH2;
            if (!(adjustW2 > adjustH2)) {
                adjustW2 = adjustH2;
            }
            // Above the threshold the result becomes the paper size times threshold/360; in the
            // example 300 exceeds 240, giving 2400x4800.
            if (adjustW2 > this.mResolutionThreshold) {
                resizeDocSize2 = CalcResizeSize(paperSize.width, paperSize.height, unitW2 * this.mResolutionThreshold, unitH2 * this.mResolutionThreshold, false);
            }
            documentSizeAdjustment = new RectF(0.0f, 0.0f, (float) resizeDocSize2.width, (float) resizeDocSize2.height);
        }
        // Destination corners are top-left, bottom-left, bottom-right, top-right, matching the
        // order expected of cropPoint.
        float[] fpoints2 = {0.0f, 0.0f, 0.0f, documentSizeAdjustment.height(), documentSizeAdjustment.width(), documentSizeAdjustment.height(), documentSizeAdjustment.width(), 0.0f};
        matDstDocCorner.put(0, 0, fpoints2);
        Mat mAffineTxMat = Imgproc.getPerspectiveTransform(mCropPointMat, matDstDocCorner);
        // Width and height are truncated to whole pixels, so a 294.6-wide rect gives 294 columns.
        Mat matDst = new Mat((int) documentSizeAdjustment.height(), (int) documentSizeAdjustment.width(), orgMat.type());
        // Linear interpolation with a constant white border, so parts of the quadrilateral outside
        // the source come out white.
        Imgproc.warpPerspective(orgMat, matDst, mAffineTxMat, matDst.size(), 1, 0, new Scalar(255.0d, 255.0d, 255.0d));
        mCropPointMat.release();
        matDstDocCorner.release();
        mAffineTxMat.release();
        return matDst;
    }

    /**
     * Does nothing once a raw preview exists; otherwise decodes the file through GetMat and fits
     * it inside dWidth x dHeight, e.g. 4000x3000 into 1000x1000 gives 1000x750. A failed decode
     * leaves the slot null.
     */
    public void MakePreviewImageRAW(double dWidth, double dHeight) {
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW] != null) {
            return;
        }
        GetMat();
        if (this.mMatPrint[IMAGE_TYPE_PRINT_RAW] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW] = ResizeMat(this.mMatPrint[IMAGE_TYPE_PRINT_RAW], dWidth, dHeight);
        }
    }

    /**
     * Rebuilds the crop preview from the raw preview with scale 1.0, because the points are
     * already in preview coordinates; without a raw preview nothing changes.
     */
    public void MakePreviewImageCROP(PointF[] mPointEditRect, Size paperSize, Size resizeSize) {
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW] == null) {
            return;
        }
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP] = null;
        }
        this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP] = MakeCropImage(this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW], mPointEditRect, 1.0f, paperSize, resizeSize);
    }

    /**
     * Types 1 and 2 correct the BCSC preview in place; PWCTYPE_w builds both PWC previews from the
     * crop, or from the raw preview when no crop exists.
     */
    public void MakePreviewImagePWC(int PWCType) {
        if (PWCType == PWCTYPE_1 || PWCType == PWCTYPE_2) {
            ExecPwc(IMAGE_TYPE_PREVIEW_BCSC, IMAGE_TYPE_PREVIEW_BCSC, PWCType);
        } else if (PWCType == PWCTYPE_w) {
            if (this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP] != null) {
                ExecPwc(IMAGE_TYPE_PREVIEW_CROP, IMAGE_TYPE_PREVIEW_PWC1, PWCTYPE_1);
                ExecPwc(IMAGE_TYPE_PREVIEW_CROP, IMAGE_TYPE_PREVIEW_PWC2, PWCTYPE_2);
            } else if (this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW] != null) {
                ExecPwc(IMAGE_TYPE_PREVIEW_RAW, IMAGE_TYPE_PREVIEW_PWC1, PWCTYPE_1);
                ExecPwc(IMAGE_TYPE_PREVIEW_RAW, IMAGE_TYPE_PREVIEW_PWC2, PWCTYPE_2);
            }
        }
    }

    /**
     * Drops the BCSC source, small result and part mask; the all-white mask, processed part mask
     * and full BCSC result are kept.
     */
    public void ResetPreviewImageBCSC() {
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] = null;
        }
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST] = null;
        }
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] = null;
        }
    }

    /**
     * When a small BCSC result exists, it becomes the new source so further adjustments build on
     * it; otherwise imageType is the source, and it is only rebuilt if absent. The part mask is
     * dropped either way.
     */
    public void SiwtchPreviewImageBCSC(int imageType) {
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST] != null) {
            if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] != null) {
                this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].release();
                this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] = null;
            }
            MakePreviewImageBCSC_Init(6, true);
        } else {
            MakePreviewImageBCSC_Init(imageType, true);
        }
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] = null;
        }
    }

    /**
     * Applies one parameter set to a copy of the slot named by its image type and stores the
     * result in the BCSC preview slot; that slot must be filled.
     */
    public void MakePreviewBCSC(CropImageActivity.CorrectionParamSet bcscPset) {
        // Cloned because MakeImageBCSC releases its input on success, which would free the source
        // slot.
        Mat bcMat = this.mMatPreview[bcscPset.GetImageType()].clone();
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC] = null;
        }
        this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC] = MakeImageBCSC(bcMat, bcscPset);
    }

    /**
     * Applies each parameter of the set in turn with SDIC_BCSC.BCSCorrection, masked either by an
     * all-white mask or by the user's drawn strokes. The input Mat is released whenever a
     * correction succeeds, so callers pass a copy they own.
     */
    private Mat MakeImageBCSC(Mat bcscMat, CropImageActivity.CorrectionParamSet bcscPset) {
        Mat retMat = bcscMat;
        if (bcscPset == null || bcscPset.Size() <= 0) {
            return retMat;
        }
        Mat bcscPwc_BCSC_MASK = null;
        for (int loopCount = 0; loopCount < bcscPset.Size(); loopCount++) {
            CropImageActivity.CorrectionParam bcscParam = bcscPset.GetParam(loopCount);
            if (bcscParam.GetMaskType()) {
                // An all-white single-channel mask (type 0 is CV_8UC1) the size of the current
                // image applies the correction everywhere.
                bcscPwc_BCSC_MASK = new Mat(retMat.rows(), retMat.cols(), 0);
                bcscPwc_BCSC_MASK.setTo(Scalar.all(255.0d));
            } else {
                List<List<PointF>> linePM = bcscParam.GetPointArray();
                if (linePM != null && linePM.size() > 0) {
                    Point previewSize = bcscParam.GetPreviewImageSize();
                    int orgImageWidth = previewSize.x;
                    int orgImageHeight = previewSize.y;
                    // The strokes are rendered at the preview size recorded with the parameter,
                    // then resized to the image below.
                    Bitmap bcscBitMask = Bitmap.createBitmap(orgImageWidth, orgImageHeight, Bitmap.Config.ARGB_8888);
                    if (bcscBitMask != null) {
                        // Draw the user's strokes into a bitmap and turn it into a mask
                        Canvas previewCanvas = new Canvas(bcscBitMask);
                        Path previewPath = new Path();
                        for (List<PointF> line : linePM) {
                            if (line.size() > 0) {
                                PointF point = line.get(0);
                                float scale = bcscParam.GetScale();
                                // Stroke coordinates are divided by the parameter's scale; e.g.
                                // scale 2 maps (400, 300) to (200, 150) on the mask bitmap.
                                previewPath.moveTo(point.x / scale, point.y / scale);
                                for (int pointCount = 1; pointCount < line.size(); pointCount++) {
                                    point = line.get(pointCount);
                                    previewPath.lineTo(point.x / scale, point.y / scale);
                                }
                            }
                        }
                        if (!previewPath.isEmpty()) {
                            Paint m_Paint = new Paint();
                            float strokeWidth = bcscParam.GetStrokeWidth();
                            m_Paint.setStyle(Paint.Style.STROKE);
                            // -1 is opaque white as an ARGB int, so stroked pixels become white in
                            // the mask.
                            m_Paint.setColor(-1);
                            m_Paint.setStrokeCap(Paint.Cap.ROUND);
                            m_Paint.setStrokeWidth(strokeWidth);
                            previewCanvas.drawPath(previewPath, m_Paint);
                            Mat bcscBitMask_MAT = new Mat();
                            // The RGBA bitmap is converted to a single-channel gray image and
                            // processed by SDIC_BCSC.MakeMask with width 12 before use.
                            Utils.bitmapToMat(bcscBitMask, bcscBitMask_MAT);
                            Imgproc.cvtColor(bcscBitMask_MAT, bcscBitMask_MAT, 6);
                            SDIC_MAT_PTR bcscBitMask_PTR = new SDIC_MAT_PTR();
                            SDIC_BCSC.MakeMask(bcscBitMask_MAT, bcscBitMask_PTR, 12);
                            bcscBitMask_MAT.release();
                            bcscPwc_BCSC_MASK = bcscBitMask_PTR.getMat();
                        }
                        bcscBitMask.recycle();
                        int bcscImageWidth = retMat.cols();
                        int bcscImageHeight = retMat.rows();
                        // The mask is resized with cubic interpolation when the image size
                        // differs, e.g. an 800x600 stroke mask for a 1600x1200 image.
                        if (bcscPwc_BCSC_MASK != null && (bcscImageWidth != orgImageWidth || bcscImageHeight != orgImageHeight)) {
                            Imgproc.resize(bcscPwc_BCSC_MASK, bcscPwc_BCSC_MASK, new Size((double) bcscImageWidth, (double) bcscImageHeight), 0.0d, 0.0d, 2);
                        }
                    }
                }
            }
            // A parameter whose strokes produced no path gets no mask and is skipped.
            if (bcscPwc_BCSC_MASK != null) {
                SDIC_MAT_PTR bcscPwc_BCSC_PTR = new SDIC_MAT_PTR();
                // On a zero return the previous image is released and replaced; on failure the
                // image stays unchanged for the next parameter.
                if (SDIC_BCSC.BCSCorrection(retMat, bcscPwc_BCSC_MASK, bcscPwc_BCSC_PTR, bcscParam.GetBcscBValue(), bcscParam.GetBcscCValue(), bcscParam.GetBcscSValue()) == 0) {
                    retMat.release();
                    retMat = bcscPwc_BCSC_PTR.getMat();
                }
                // The mask is freed after each parameter, so every parameter builds its own.
                bcscPwc_BCSC_MASK.release();
                bcscPwc_BCSC_MASK = null;
            }
        }
        return retMat;
    }

    /**
     * In small mode an existing BCSC source is reused; in full mode the source is always rebuilt
     * from previewImageType.
     */
    public void MakePreviewImageBCSC_Init(int previewImageType, boolean isSmallPreview) {
        if (isSmallPreview) {
            if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] == null) {
                MakePreviewImageBCSC_MakeSRC(previewImageType, true);
                return;
            }
            return;
        }
        MakePreviewImageBCSC_MakeSRC(previewImageType, false);
    }

    /**
     * Runs BCSC on the current source, masked by the part mask for Type 8 or the all-white mask
     * otherwise, and stores the result in BCSC_DST when small or PREVIEW_BCSC when full. Nothing
     * happens without a source.
     */
    public void MakePreviewImageBCSC_Exec(int Type, boolean isSmallBCSC, float fB, float fC, float fS, float fP) {
        int matPwc;
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] != null) {
            Mat matMask = null;
            if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST] != null) {
                this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST].release();
                this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST] = null;
            }
            // Type 8 needs a part mask from DetectEdge; without one no result is produced and
            // BCSC_DST stays empty.
            if (Type == 8) {
                if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] != null) {
                    if (isSmallBCSC) {
                        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM] == null) {
                            // In small mode the processed mask is built once from the part mask
                            // downscaled by mSmallPreviewRate and then reused until DetectEdge or
                            // a full run clears it.
                            matMask = ResizeMatSmallPreviewSize(8);
                        }
                    } else {
                        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM] != null) {
                            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM].release();
                            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM] = null;
                        }
                        // In full mode the processed mask is always rebuilt from a full-size copy
                        // of the part mask.
                        matMask = this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].clone();
                    }
                    if (matMask != null) {
                        SDIC_MAT_PTR bcscPwc2 = new SDIC_MAT_PTR();
                        // The mask width scales inversely with density; e.g. density 2.0 gives
                        // (int)(12/2.0) = 6, density 3.0 gives 4.
                        SDIC_BCSC.MakeMask(matMask, bcscPwc2, (int) (12.0f / this.mDensity));
                        matMask.release();
                        this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM] = bcscPwc2.getMat();
                    }
                    SDIC_MAT_PTR bcscPwc_PTR2 = new SDIC_MAT_PTR();
                    if (SDIC_BCSC.BCSCorrection(this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC], this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM], bcscPwc_PTR2, fB, fC, fS) == 0) {
                        if (isSmallBCSC) {
                            matPwc = 6;
                        } else {
                            matPwc = 4;
                        }
                        // The small result goes to BCSC_DST (6) and the full result to
                        // PREVIEW_BCSC (4).
                        this.mMatPreview[matPwc] = bcscPwc_PTR2.getMat();
                    }
                }
            } else {
                SDIC_MAT_PTR bcscPwc_PTR = new SDIC_MAT_PTR();
                if (SDIC_BCSC.BCSCorrection(this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC], this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_ALL], bcscPwc_PTR, fB, fC, fS) == 0) {
                    if (isSmallBCSC) {
                        matPwc = 6;
                    } else {
                        matPwc = 4;
                    }
                    this.mMatPreview[matPwc] = bcscPwc_PTR.getMat();
                }
            }
        }
    }

    /**
     * Replaces the BCSC source with a downscaled or full copy of targetType, then rebuilds the
     * all-white mask to the source size; targetType's slot must be filled.
     */
    private void MakePreviewImageBCSC_MakeSRC(int targetType, boolean isSmallPreview) {
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].release();
        }
        if (isSmallPreview) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] = ResizeMatSmallPreviewSize(targetType);
        } else {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC] = this.mMatPreview[targetType].clone();
        }
        // The all-white mask is rebuilt after the source so its size always matches the source.
        MakePreviewImageBCSC_MakeMSK(7);
        if (isSmallPreview) {
            // In small mode the part mask is discarded, so a masked small run needs a new
            // DetectEdge call.
            if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] != null) {
                this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].release();
                this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] = null;
                return;
            }
            return;
        }
        // In full mode the existing part mask is resized to the new source size.
        MakePreviewImageBCSC_PartMSK();
    }

    /**
     * Returns a new Mat of the slot divided by mSmallPreviewRate per side using area interpolation
     * (3); e.g. rate 2 turns 1000x800 into 500x400.
     */
    private Mat ResizeMatSmallPreviewSize(int targetType) {
        Mat previewResize = new Mat();
        Imgproc.resize(this.mMatPreview[targetType], previewResize, new Size(this.mMatPreview[targetType].width() / this.mSmallPreviewRate, this.mMatPreview[targetType].height() / this.mSmallPreviewRate), 0.0d, 0.0d, 3);
        return previewResize;
    }

    /**
     * Releases any old mask in the slot and allocates a single-channel mask the size of the BCSC
     * source, which must already exist.
     */
    private void MakePreviewImageBCSC_MakeMSK(int maskType) {
        if (this.mMatPreview[maskType] != null) {
            this.mMatPreview[maskType].release();
        }
        this.mMatPreview[maskType] = new Mat(this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].rows(), this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].cols(), 0);
        MakePreviewImageBCSC_InitMSK(maskType);
    }

    /**
     * Sets every pixel to 255 so the mask selects the whole image.
     */
    private void MakePreviewImageBCSC_InitMSK(int maskType) {
        if (this.mMatPreview[maskType] != null) {
            this.mMatPreview[maskType].setTo(Scalar.all(255.0d));
        }
    }

    /**
     * Resizes the part mask with cubic interpolation to the BCSC source size when they differ;
     * nothing happens without a part mask.
     */
    private void MakePreviewImageBCSC_PartMSK() {
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] != null && (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].width() != this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].width() || this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].height() != this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].height())) {
            Mat orgMatBCSC_PWC_Copy = new Mat();
            Imgproc.resize(this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT], orgMatBCSC_PWC_Copy, new Size((double) this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].width(), (double) this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_SRC].height()), 0.0d, 0.0d, 2);
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] = orgMatBCSC_PWC_Copy;
        }
    }

    /**
     * Returns null for an empty slot. A BCSC_DST that differs from the crop preview size is first
     * enlarged in place to that size, so the crop preview must exist when BCSC_DST is requested.
     */
    public Bitmap GetPreviewImage(int imageType) {
        if (this.mMatPreview[imageType] == null) {
            return null;
        }
        if (imageType == IMAGE_TYPE_PREVIEW_BCSC_DST && (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST].width() != this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP].width() || this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST].height() != this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP].height())) {
            Mat orgMatBCSC_PWC_Copy = new Mat();
            Imgproc.resize(this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST], orgMatBCSC_PWC_Copy, new Size((double) this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP].width(), (double) this.mMatPreview[IMAGE_TYPE_PREVIEW_CROP].height()), 0.0d, 0.0d, 2);
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_DST] = orgMatBCSC_PWC_Copy;
        }
        // A new Bitmap is returned each time; the slot's Mat keeps its own data.
        return ConvertMatToBitmap(this.mMatPreview[imageType]);
    }

    /**
     * Converts the drawn bitmap to a gray image that becomes the new part mask, and returns all
     * its contours as point lists in bitmap coordinates. The processed mask is dropped because it
     * derives from the replaced part mask.
     */
    public List<List<PointF>> DetectEdge(Bitmap edgeSourceBitmap) {
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT].release();
        }
        Mat matSrc = new Mat();
        Utils.bitmapToMat(edgeSourceBitmap, matSrc);
        Mat matGray = new Mat();
        // Code 6 converts the bitmap's color image to single-channel gray.
        Imgproc.cvtColor(matSrc, matGray, 6);
        Mat hearachy_mat = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        Mat edge_mat = new Mat();
        // Contours are found on a copy so matGray stays intact for use as the mask.
        Mat contours_mat = matGray.clone();
        // Mode 1 lists every contour without hierarchy nesting; method 3 compresses each contour
        // to fewer points.
        Imgproc.findContours(contours_mat, contours, hearachy_mat, 1, 3);
        contours_mat.release();
        List<List<PointF>> edgePointsList = new ArrayList<>();
        for (int loopCount = 0; loopCount < contours.size(); loopCount++) {
            List<org.opencv.core.Point> points = contours.get(loopCount).toList();
            List<PointF> pointsArray = new ArrayList<>();
            for (org.opencv.core.Point point : points) {
                pointsArray.add(new PointF((float) point.x, (float) point.y));
            }
            edgePointsList.add(pointsArray);
        }
        this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PRT] = matGray;
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM] != null) {
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM].release();
            this.mMatPreview[IMAGE_TYPE_PREVIEW_BCSC_MSK_PSM] = null;
        }
        matSrc.release();
        return edgePointsList;
    }

    /**
     * Finds the document's four corners on the raw preview and returns them ordered top-left,
     * bottom-left, bottom-right, top-right in raw-preview coordinates, or null when no raw preview
     * or quadrilateral is found.
     */
    public PointF[] GetCornerPoints() {
        PointF[] PTS = null;
        if (this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW] == null) {
            return null;
        }
        // Detection runs on a copy fitted inside 640x640; e.g. a 1280x960 preview becomes 640x480.
        Mat DGE_mat = ResizeMat(this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW], 640.0d, 640.0d);
        if (DGE_mat != null) {
            MatOfPoint2f approx = null;
            // The Canny upper threshold starts at 200 and drops by 10 down to 50, giving at most
            // 16 attempts.
            int detect_value = 200;
            // Lower the Canny threshold step by step until a large enough quadrilateral is found
            while (true) {
                if (detect_value < 50) {
                    break;
                }
                approx = DetectEdge(DGE_mat, detect_value);
                if (approx != null) {
                    int minY = DGE_mat.rows();
                    int maxY = 0;
                    // Only polygons with more than three points are considered; anything smaller
                    // moves on to the next threshold.
                    if (3 < approx.rows()) {
                        boolean isSmallContour = false;
                        // Polygons with more than four points are replaced by the corners of their
                        // minimum-area rotated rectangle.
                        if (4 != approx.rows()) {
                            RotatedRect rotateRect = Imgproc.minAreaRect(approx);
                            org.opencv.core.Point[] fourPointF = new org.opencv.core.Point[4];
                            rotateRect.points(fourPointF);
                            List<org.opencv.core.Point> lPts = approx.toList();
                            int loopCount = 0;
                            while (loopCount < 4) {
                                // A rectangle corner on or beyond the image border rejects the
                                // candidate and stops copying corners early.
                                if (fourPointF[loopCount].x <= 0.0d || fourPointF[loopCount].y <= 0.0d || fourPointF[loopCount].x >= ((double) DGE_mat.cols()) || fourPointF[loopCount].y >= ((double) DGE_mat.rows())) {
                                    isSmallContour = true;
                                    break;
                                }
                                lPts.set(loopCount, fourPointF[loopCount]);
                                minY = (int) (minY < lPts.get(loopCount).y ? minY : lPts.get(loopCount).y);
                                maxY = (int) (maxY > lPts.get(loopCount).y ? maxY : lPts.get(loopCount).y);
                                loopCount++;
                            }
                            // After an early stop fewer than four points remain, which the area
                            // check treats as a rejected candidate.
                            List<org.opencv.core.Point> PtsBelow4 = new ArrayList<>();
                            approx.release();
                            approx = new MatOfPoint2f();
                            for (int loopCount2 = 0; loopCount2 < loopCount; loopCount2++) {
                                PtsBelow4.add(lPts.get(loopCount2));
                            }
                            approx.fromList(PtsBelow4);
                        } else {
                            org.opencv.core.Point[] PTS_temp = approx.toArray();
                            for (int loopCount3 = 0; loopCount3 < 4; loopCount3++) {
                                minY = (int) (minY < PTS_temp[loopCount3].y ? minY : PTS_temp[loopCount3].y);
                                maxY = (int) (maxY > PTS_temp[loopCount3].y ? maxY : PTS_temp[loopCount3].y);
                            }
                        }
                        if (!isSmallContour) {
                            // The candidate is accepted only if its vertical span is more than
                            // DETECT_AREA_RATIO of the height; with 480 rows a span from 40 to 440
                            // (400 > 384) passes.
                            isSmallContour = !(DETECT_AREA_RATIO < ((float) (maxY - minY)) / ((float) DGE_mat.rows()));
                        }
                        if (!isSmallContour) {
                            break;
                        }
                    }
                }
                // When all 16 thresholds fail, approx keeps the last attempt's polygon, which is
                // still used below if it has at least four points.
                detect_value -= 10;
            }
            if (approx != null) {
                if (approx.rows() >= 4) {
                    PTS = new PointF[]{new PointF(), new PointF(), new PointF(), new PointF()};
                    List<org.opencv.core.Point> list = approx.toList();
                    // Sorting by y puts the two upper points first; within each pair the smaller x
                    // becomes the left corner.
                    Collections.sort(list, new SortPoints());
                    if (list.get(0).x < list.get(1).x) {
                        PTS[0].x = (float) list.get(0).x;
                        PTS[0].y = (float) list.get(0).y;
                        PTS[3].x = (float) list.get(1).x;
                        PTS[3].y = (float) list.get(1).y;
                    } else {
                        PTS[0].x = (float) list.get(1).x;
                        PTS[0].y = (float) list.get(1).y;
                        PTS[3].x = (float) list.get(0).x;
                        PTS[3].y = (float) list.get(0).y;
                    }
                    if (list.get(2).x < list.get(3).x) {
                        PTS[1].x = (float) list.get(2).x;
                        PTS[1].y = (float) list.get(2).y;
                        PTS[2].x = (float) list.get(3).x;
                        PTS[2].y = (float) list.get(3).y;
                    } else {
                        PTS[1].x = (float) list.get(3).x;
                        PTS[1].y = (float) list.get(3).y;
                        PTS[2].x = (float) list.get(2).x;
                        PTS[2].y = (float) list.get(2).y;
                    }
                    // The points are scaled back by the height ratio; e.g. 960 preview rows over
                    // 480 detection rows give 2.0.
                    float fScale = ((float) this.mMatPreview[IMAGE_TYPE_PREVIEW_RAW].rows()) / ((float) DGE_mat.rows());
                    for (int loopCount2 = 0; loopCount2 < 4; loopCount2++) {
                        PTS[loopCount2].x *= fScale;
                        PTS[loopCount2].y *= fScale;
                    }
                }
                approx.release();
            }
            DGE_mat.release();
        }
        return PTS;
    }

    /**
     * Finds edges with Canny using thresholds 1 and detect_value, thickens them, and returns the
     * simplified outline of the largest contour, or null when no contour is found.
     */
    private MatOfPoint2f DetectEdge(Mat detectMat, int detect_value) {
        Mat DGE_mat = new Mat(detectMat.rows(), detectMat.cols(), detectMat.type());
        Imgproc.Canny(detectMat, DGE_mat, 1.0d, (double) detect_value);
        Mat UE_kernel = new Mat(3, 3, 0, Scalar.all(255.0d));
        // Operation 4 is a morphological gradient with a 3x3 kernel, which widens edges so small
        // gaps in the outline close.
        Imgproc.morphologyEx(DGE_mat, DGE_mat, 4, UE_kernel, new org.opencv.core.Point(-1.0d, -1.0d), 1);
        Mat m_hierarchy = new Mat();
        List<MatOfPoint> m_contours = new ArrayList<>();
        Imgproc.findContours(DGE_mat, m_contours, m_hierarchy, 1, 3);
        MatOfPoint2f approx = null;
        if (m_contours.size() > 0) {
            approx = DetectPoints(m_contours, m_hierarchy);
        }
        m_hierarchy.release();
        UE_kernel.release();
        DGE_mat.release();
        return approx;
    }

    /**
     * Picks the largest-area contour with at least four points and simplifies it with
     * approxPolyDP; contour 0 is used when none qualifies.
     */
    private MatOfPoint2f DetectPoints(List<MatOfPoint> m_contours, Mat m_hierarchy) {
        double maxArea = 0.0d;
        int maxIndex = 0;
        int[][] mHierarchyData = new int[m_hierarchy.cols()][4];
        for (int loopCount = 0; loopCount < m_hierarchy.cols(); loopCount++) {
            m_hierarchy.get(0, loopCount, mHierarchyData[loopCount]);
        }
        // Walk the top-level contours via the "next" link and keep the largest one
        for (int j = 0; j >= 0; j = mHierarchyData[j][0]) {
            // Each hierarchy row holds next, previous, first child and parent indices; following
            // "next" from 0 until it is -1 visits the contours at that level, which with list mode
            // is all of them.
            MatOfPoint contour = m_contours.get(j);
            if (contour.rows() >= 4) {
                double area = Imgproc.contourArea(contour);
                if (maxArea < area) {
                    maxArea = area;
                    maxIndex = j;
                }
            }
        }
        MatOfPoint2f approx_MatOfPoint2f = new MatOfPoint2f(m_contours.get(maxIndex).toArray());
        MatOfPoint2f approx_MatOfPoint2f2 = new MatOfPoint2f();
        int epsilon = 400;
        // The tolerance starts at 400 and drops by 50 until the outline has at least four points;
        // if even 50 gives fewer, that last result is returned.
        while (epsilon >= 50) {
            Imgproc.approxPolyDP(approx_MatOfPoint2f, approx_MatOfPoint2f2, (double) epsilon, true);
            if (approx_MatOfPoint2f2.rows() >= 4) {
                break;
            }
            epsilon -= 50;
        }
        return approx_MatOfPoint2f2;
    }

    /**
     * Releases and clears every slot; the source file is decoded again the next time GetMat runs.
     */
    public void ReleaseImageCollect() {
        int loopCount = 0;
        while (loopCount < IMAGE_TYPE_PREVIEW_COUNT) {
            if (this.mMatPreview[loopCount] != null) {
                this.mMatPreview[loopCount].release();
                this.mMatPreview[loopCount] = null;
            }
            loopCount++;
        }
        int loopCount2 = 0;
        while (loopCount2 < IMAGE_TYPE_PRINT_COUNT) {
            if (this.mMatPrint[loopCount2] != null) {
                this.mMatPrint[loopCount2].release();
                this.mMatPrint[loopCount2] = null;
            }
            loopCount2++;
        }
    }

    /**
     * Returns the cached raw print image or decodes mLoadPath, converts it to three 8-bit channels
     * and applies the EXIF orientation; returns null when decoding yields an empty image.
     */
    private Mat GetMat() {
        Mat ret_mat;
        if (this.mMatPrint[IMAGE_TYPE_PRINT_RAW] != null) {
            return this.mMatPrint[IMAGE_TYPE_PRINT_RAW];
        }
        // Flag 1 requests a color decode.
        Mat orgMat = Imgcodecs.imread(this.mLoadPath, 1);
        if (orgMat.empty()) {
            orgMat.release();
            return null;
        }
        int mChannel = orgMat.channels();
        if (mChannel == 4) {
            // Premultiply the color channels by alpha
            List<Mat> listMat = new ArrayList<>();
            Core.split(orgMat, listMat);
            orgMat.release();
            Mat alpha_mat = new Mat();
            // Alpha is scaled to 0..1 and multiplied into each color channel; e.g. a value of 200
            // with alpha 128 becomes 200*0.502, stored as 100.
            listMat.get(3).convertTo(alpha_mat, CvType.CV_32FC1, 1.0d / 255.0d);
            listMat.get(3).release();
            listMat.remove(3);
            List<Mat> list_alpha_mat = new ArrayList<>();
            for (int loopCount = 0; loopCount < 3; loopCount++) {
                list_alpha_mat.add(alpha_mat);
            }
            Mat alpha_3channel_mat = new Mat();
            Core.merge(list_alpha_mat, alpha_3channel_mat);
            alpha_mat.release();
            Mat merge_mat = new Mat();
            Mat converted_mat = new Mat();
            Core.merge(listMat, merge_mat);
            listMat.get(0).release();
            listMat.get(1).release();
            listMat.get(2).release();
            merge_mat.convertTo(converted_mat, CvType.CV_32FC1);
            merge_mat.release();
            Mat multiplied_mat = converted_mat.mul(alpha_3channel_mat);
            converted_mat.release();
            this.mMatPrint[IMAGE_TYPE_PRINT_RAW] = new Mat();
            multiplied_mat.convertTo(this.mMatPrint[IMAGE_TYPE_PRINT_RAW], CvType.CV_8UC3);
            multiplied_mat.release();
            ret_mat = this.mMatPrint[IMAGE_TYPE_PRINT_RAW];
        } else if (mChannel == 1) {
            Mat rgbMat = new Mat(orgMat.rows(), orgMat.cols(), CvType.CV_8UC3);
            // Code 8 expands gray to three identical channels so later steps get the same layout
            // as color input.
            Imgproc.cvtColor(orgMat, rgbMat, 8);
            orgMat.release();
            ret_mat = rgbMat;
        } else {
            ret_mat = orgMat;
        }
        this.mMatPrint[IMAGE_TYPE_PRINT_RAW] = ret_mat;
        if (this.mMatPrint[IMAGE_TYPE_PRINT_RAW] == null) {
            return this.mMatPrint[IMAGE_TYPE_PRINT_RAW];
        }
        int orientation = 0;
        // When OpenCvHelper.doseImreadRotateWithExifTag() returns false the orientation tag is
        // read from the file; otherwise, or when reading fails, it stays 0 and no rotation is
        // applied here.
        if (!OpenCvHelper.doseImreadRotateWithExifTag()) {
            try {
                orientation = new ExifInterface(this.mLoadPath).getAttributeInt("Orientation", 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        double rotate = 0.0d;
        // EXIF orientations 6, 3 and 8 mean the image must be turned 90, 180 and 270 degrees
        // clockwise to display upright; other values leave it unchanged.
        if (orientation == 6) {
            rotate = 90.0d;
        } else if (orientation == 3) {
            rotate = 180.0d;
        } else if (orientation == 8) {
            rotate = 270.0d;
        }
        // Transposing then flipping around the vertical axis turns the image 90 degrees clockwise,
        // swapping width and height.
        if (rotate == 90.0d) {
            Size mRotateSize = new Size((double) this.mMatPrint[IMAGE_TYPE_PRINT_RAW].rows(), (double) this.mMatPrint[IMAGE_TYPE_PRINT_RAW].cols());
            Mat mRotate_mat = new Mat(mRotateSize, CvType.CV_8UC3);
            Core.transpose(this.mMatPrint[IMAGE_TYPE_PRINT_RAW], mRotate_mat);
            this.mMatPrint[IMAGE_TYPE_PRINT_RAW].release();
            this.mMatPrint[IMAGE_TYPE_PRINT_RAW] = null;
            this.mMatPrint[IMAGE_TYPE_PRINT_RAW] = new Mat(mRotateSize, CvType.CV_8UC3);
            Core.flip(mRotate_mat, this.mMatPrint[IMAGE_TYPE_PRINT_RAW], 1);
            mRotate_mat.release();
        } else if (rotate == 180.0d) {
            // Flipping both axes in place turns the image 180 degrees.
            Core.flip(this.mMatPrint[IMAGE_TYPE_PRINT_RAW], this.mMatPrint[IMAGE_TYPE_PRINT_RAW], -1);
        } else if (rotate == 270.0d) {
            // Transposing then flipping around the horizontal axis turns the image 90 degrees
            // counterclockwise.
            Size mRotateSize2 = new Size((double) this.mMatPrint[IMAGE_TYPE_PRINT_RAW].rows(), (double) this.mMatPrint[IMAGE_TYPE_PRINT_RAW].cols());
            Mat mRotate_mat2 = new Mat(mRotateSize2, CvType.CV_8UC3);
            Core.transpose(this.mMatPrint[IMAGE_TYPE_PRINT_RAW], mRotate_mat2);
            this.mMatPrint[IMAGE_TYPE_PRINT_RAW].release();
            this.mMatPrint[IMAGE_TYPE_PRINT_RAW] = null;
            this.mMatPrint[IMAGE_TYPE_PRINT_RAW] = new Mat(mRotateSize2, CvType.CV_8UC3);
            Core.flip(mRotate_mat2, this.mMatPrint[IMAGE_TYPE_PRINT_RAW], 0);
            mRotate_mat2.release();
        }
        return this.mMatPrint[IMAGE_TYPE_PRINT_RAW];
    }

    /**
     * Fits orgMat inside dWidth x dHeight keeping its aspect ratio, with area interpolation; e.g.
     * 4000x3000 into 1000x1000 gives 1000x750.
     */
    private Mat ResizeMat(Mat orgMat, double dWidth, double dHeight) {
        Size targetSize = CalcResizeSize((double) orgMat.cols(), (double) orgMat.rows(), dWidth, dHeight, true);
        Mat retMat = new Mat();
        Imgproc.resize(orgMat, retMat, targetSize, 0.0d, 0.0d, 3);
        return retMat;
    }

    /**
     * With paperCover true the smaller scale ratio is used so the result fits inside the target;
     * with false the larger one, so it covers the target. E.g. 3600x7200 toward 3000x4000 gives
     * ratios 0.833 and 0.556: 2000x4000 when true, 3000x6000 when false.
     */
    private Size CalcResizeSize(double dWidth, double dHeight, double dTargetWidth, double dTargetHeight, boolean paperCover) {
        double dTargetRatio;
        double w_rate = dTargetWidth / dWidth;
        double h_rate = dTargetHeight / dHeight;
        if (paperCover) {
            if (w_rate < h_rate) {
                dTargetRatio = w_rate;
            } else {
                dTargetRatio = h_rate;
            }
        } else if (w_rate > h_rate) {
            dTargetRatio = w_rate;
        } else {
            dTargetRatio = h_rate;
        }
        return new Size(dWidth * dTargetRatio, dHeight * dTargetRatio);
    }

    /**
     * Returns null for a null or empty Mat; otherwise swaps the channel order with code 4 and
     * copies into a new ARGB_8888 bitmap, expecting a three-channel image.
     */
    private Bitmap ConvertMatToBitmap(Mat orgMat) {
        if (orgMat == null || orgMat.empty()) {
            return null;
        }
        Mat dstMat = new Mat(orgMat.rows(), orgMat.cols(), orgMat.type());
        Imgproc.cvtColor(orgMat, dstMat, 4);
        Bitmap bit = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dstMat, bit);
        dstMat.release();
        return bit;
    }

    /**
     * Accepts files whose names start with the prefix, ignoring case; names shorter than the
     * prefix never match.
     */
    private class CacheFileFilter implements FileFilter {
        private String mPrefix;

        CacheFileFilter(String prefix) {
            this.mPrefix = prefix;
        }

        @Override
        public boolean accept(File fileList) {
            if (fileList.getName().regionMatches(true, 0, this.mPrefix, 0, this.mPrefix.length())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Writes a non-empty Mat as "ic_prn_<filename>.png" in the external storage root.
     */
    private void DEBUG_SAVE(Mat srcMat, String filename) {
        if (srcMat != null) {
            int t_ColWidth = srcMat.width();
            int t_RowHeight = srcMat.height();
            if (t_ColWidth > 0 && t_RowHeight > 0) {
                Imgcodecs.imwrite(new File(Environment.getExternalStorageDirectory().getPath(), String.format("ic_prn_%s.png", filename)).getPath(), srcMat);
            }
        }
    }

    /**
     * Debug always logs; the other levels log only while a debugger is attached.
     */
    static class EPxLog {
        public static final void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static final void e(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.e(tag, msg);
            }
        }

        public static final void i(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.i(tag, msg);
            }
        }

        public static final void v(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.v(tag, msg);
            }
        }

        public static final void w(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.w(tag, msg);
            }
        }
    }

    /**
     * Logs heap limits in megabytes (1048576 bytes each), with used memory computed as total minus
     * free.
     */
    private static void LogMemory(String str_info) {
        Runtime memInfo = Runtime.getRuntime();
        float maxMemory = (float) memInfo.maxMemory();
        float totalMemory = (float) memInfo.totalMemory();
        float freeMemory = (float) memInfo.freeMemory();
        EPxLog.d("LogMemory", String.format("max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s", Float.valueOf(maxMemory / 1048576.0f), Float.valueOf(totalMemory / 1048576.0f), Float.valueOf(freeMemory / 1048576.0f), Float.valueOf((totalMemory - freeMemory) / 1048576.0f), str_info));
    }
}
