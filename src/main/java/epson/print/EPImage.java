/*
 * Describes one image in a print job: its source path and measured size, the decode, thumbnail,
 * preview and print file names, its layout rectangles on the preview paper, and its rotation and
 * scale. The path constructor may first rewrite the file as an upright temporary JPEG through
 * getTemporaryLoadImageFile. It then measures the file with BitmapFactory, falls back to the
 * native epsonImage size probe when no bounds are returned, and finally swaps width and height for
 * Exif quarter-turn orientations. mFileInfo records whether setOrgName or setType ran last, and
 * getExtention reads it to decide which name to parse. The copy constructor and the Parcel pair
 * carry the same fields so that instances can be duplicated or passed between Android components.
 */
package epson.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import epson.common.ExternalFileUtils;
import epson.image.epsonImage;
import epson.print.Util.EPLog;
import epson.print.Util.ImageFormatIdentifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * The type Ep image.
 */
public class EPImage  implements Parcelable {
    /**
     * The File type unknown.
     */
    public static final int FILE_TYPE_UNKNOWN = 0;
    /**
     * The File type bmp.
     */
    public static final int FILE_TYPE_BMP     = 1;
    /**
     * The File type jpeg.
     */
    public static final int FILE_TYPE_JPEG    = 2;
    /**
     * The File type png.
     */
    public static final int FILE_TYPE_PNG     = 3;
    /**
     * The File type tiff.
     */
    public static final int FILE_TYPE_TIFF    = 4;
    /**
     * The File type web.
     */
    public static final int FILE_TYPE_WEB     = 4097;
    public static final int FILE_TYPE_SCAN    = 4098;
    /**
     * These are the values of mFileInfo. NO_INFO makes getExtention parse loadImageFileName,
     * WITH_ORG_FILE_NAME makes it parse the name given to setOrgName, and WITH_FILE_TYPE makes it
     * return "" while getFileType carries the type instead.
     */
    public static final int FILE_INFO_NO_INFO = 0;
    public static final int FILE_INFO_WITH_ORG_FILE_NAME = 1;
    public static final int FILE_INFO_WITH_FILE_TYPE = 2;

    private static final String TAG="EPImage";

    /**
     * No rotation.
     */
    public static final int EPS_ROTATE_0 = 0;
    /**
     * 90 degrees rotation.
     */
    public static final int EPS_ROTATE_90 = 90;
    /**
     * 180 degrees rotation.
     */
    public static final int EPS_ROTATE_180 = 180;
    /**
     * 270 degrees rotation.
     */
    public static final int EPS_ROTATE_270 = 270;
    /**
     * Index in the image list.
     */
    public int index = 0;

    /**
     * Loaded image file path.
     */
    public volatile String loadImageFileName = null;

    /**
     * Source image width.
     */
    public volatile  int srcWidth = 0;

    /**
     * Source image height.
     */
    public volatile int srcHeight = 0;

    /**
     * Decoded image file path.
     */
    public volatile String decodeImageFileName = null;

    /**
     * Decoded image width.
     */
    public int decodeWidth = 0;

    /**
     * Decoded image height.
     */
    public int decodeHeight = 0;

    /**
     * Thumbnail image file path.
     */
    public String thumbnailImageFileName = null;

    /**
     * Preview image file path.
     */
    public String previewImageFileName = null;

    /**
     * Preview image width.
     */
    public volatile int previewWidth = 0;

    /**
     * Preview image height.
     */
    public volatile int previewHeight = 0;

    /**
     * Print-ready image file path.
     */
    public String printImageFileName = null;

    /**
     * {@code true} if paper is landscape.
     */
    public volatile boolean isPaperLandScape = false;

    public boolean isNotPhot = false;

    /**
     * Rotation angle.
     */
    public int rotate = EPS_ROTATE_0;
    /**
     * Paper rectangle coordinates.
     */
    public volatile int previewPaperRectLeft = 0, previewPaperRectTop = 0,
            previewPaperRectRight = 0, previewPaperRectBottom = 0;

    /**
     * Image rectangle coordinates on the paper.
     */
    public int previewImageRectCenterX = 0, previewImageRectCenterY = 0;
    public volatile float previewImageRectLeft = 0.0f, previewImageRectTop = 0.0f,
            previewImageRectRight = 0.0f, previewImageRectBottom = 0.0f;

    /**
     * Scale factor.
     */
    public float scaleFactor = 1.0f;

    /**
     * Image URL.
     */
    public String webUrl = null;

    /**
     * setOrgName sets this to WITH_ORG_FILE_NAME and setType sets it to WITH_FILE_TYPE; whichever
     * ran last decides getExtention and isExtentionAvailable.
     */
    private int mFileInfo = FILE_INFO_NO_INFO;
    private int mFileType = FILE_TYPE_UNKNOWN;
    /**
     * Set by setOrgName, which the path constructor calls when a temporary copy replaced the
     * caller's path. getOriginalFileName prefers this name over loadImageFileName.
     */
    private String mOrgFileNameForLogger = null;

    /**
     * Created only on the fallback path of the path constructor. It is not written to the Parcel,
     * so an unparcelled instance never has one.
     */
    private epsonImage mEpsonImage;

    /**
     * Default constructor.
     */
    public EPImage() {

    }

    /**
     * Instantiates a new Ep image.
     *
     * @param another another
     */
    public EPImage(EPImage another) {
        // mEpsonImage is not copied. The file info, file type and original name are carried over.
        this.index                        = another.index;
        // Only string references are copied, so both objects name the same temporary, preview and
        // print files on disk.
        this.loadImageFileName            = another.loadImageFileName;
        this.srcWidth                     = another.srcWidth;
        this.srcHeight                    = another.srcHeight;
        this.decodeImageFileName          = another.decodeImageFileName;
        this.decodeWidth                  = another.decodeWidth;
        this.decodeHeight                 = another.decodeHeight;
        this.thumbnailImageFileName       = another.thumbnailImageFileName;
        this.previewImageFileName         = another.previewImageFileName;
        this.previewWidth                 = another.previewWidth;
        this.previewHeight                = another.previewHeight;
        this.printImageFileName           = another.printImageFileName;
        this.isPaperLandScape             = another.isPaperLandScape;
        this.isNotPhot                    = another.isNotPhot;
        this.rotate                       = another.rotate;
        this.previewPaperRectLeft         = another.previewPaperRectLeft;
        this.previewPaperRectTop          = another.previewPaperRectTop;
        this.previewPaperRectRight        = another.previewPaperRectRight;
        this.previewPaperRectBottom       = another.previewPaperRectBottom;
        this.previewImageRectCenterX      = another.previewImageRectCenterX;
        this.previewImageRectCenterY      = another.previewImageRectCenterY;
        this.previewImageRectLeft         = another.previewImageRectLeft;
        this.previewImageRectTop          = another.previewImageRectTop;
        this.previewImageRectRight        = another.previewImageRectRight;
        this.previewImageRectBottom       = another.previewImageRectBottom;
        this.scaleFactor                  = another.scaleFactor;
        this.webUrl                       = another.webUrl;
        // The file-info state travels together with the type and the original name, so
        // getExtention and getFileType on the copy answer exactly as on the source.
        this.mOrgFileNameForLogger = another.mOrgFileNameForLogger;
        this.mFileInfo = another.mFileInfo;
        this.mFileType = another.mFileType;
    }

    /**
     * Instantiates a new Ep image.
     *
     * @param fileName the file name
     * @param index    the index
     */
    public EPImage(String fileName, int index) {
        // The index is stored as given; EPImageList.add(String) passes the list size at the time
        // of appending.
        this.index = index;
        // A non-null result means a re-oriented JPEG copy was written. That copy becomes the load
        // path, and the caller's path is kept through setOrgName so getOriginalFileName and
        // getExtention still use the original name.
        String tmpFileName = getTemporaryLoadImageFile(fileName);
        if (tmpFileName != null) {
            this.loadImageFileName = tmpFileName;
            setOrgName(fileName);
        } else {
            this.loadImageFileName = fileName;
        }
        // loadImageFileName can be null here only if fileName was null; the object then keeps zero
        // sizes and a portrait flag.
        if (this.loadImageFileName == null ) {
            EPLog.w(TAG,"loadImageFileName is null");
            return;
        }

        // A missing file leaves srcWidth and srcHeight at 0 and isPaperLandScape false.
        File file = new File(fileName);
        if(! file.exists()) {
            EPLog.w(TAG,fileName+" is not exists.");
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
        // no pixels. A format it cannot read leaves them at zero or below, which sends control to
        // the native probe.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.loadImageFileName, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            this.srcWidth = options.outWidth;
            this.srcHeight = options.outHeight;
            // Only a strictly wider image counts as landscape. For example, 4000x3000 gives
            // landscape, while 3000x3000 and 3000x4000 give portrait.
            if (this.srcWidth > this.srcHeight) {
                this.isPaperLandScape = true;
            } else {
                this.isPaperLandScape = false;
            }
        }else {
            EPLog.e(TAG,"BitmapFactory.decodeFile Failed");
            // The native helper is created only on this fallback path.
            if (mEpsonImage == null) {
                mEpsonImage = new epsonImage();
            }
            if (mEpsonImage != null) {
                // The array is pre-zeroed so that if the probe leaves it untouched, the size stays
                // 0x0 and the image is treated as portrait.
                int[] size = {0, 0};
                mEpsonImage.epsmpGetImageSize2(fileName, size);
                this.srcWidth = size[0];
                this.srcHeight = size[1];
                if (this.srcWidth > this.srcHeight) {
                    this.isPaperLandScape = true;
                } else {
                    this.isPaperLandScape = false;
                }
            }
        }

        try {
            // Orientation is read from the file actually loaded, which is the temporary copy when
            // one was made. A missing tag yields ORIENTATION_UNDEFINED, which causes no swap.
            ExifInterface exif = new ExifInterface(this.loadImageFileName);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            // Only the 90- and 270-degree tags swap the axes. For example, a 4000x3000 file tagged
            // ROTATE_90 becomes 3000x4000 and its landscape flag flips from true to false.
            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) ||
                    (orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                int w = this.srcWidth;
                this.srcWidth = this.srcHeight;
                this.srcHeight = w;
                this.isPaperLandScape = !this.isPaperLandScape;
            }
        } catch (IOException e) {
            // An unreadable Exif block leaves the measured dimensions and the landscape flag as
            // they were.
            e.printStackTrace();
        }
    }

    public String getLoadImageFileName() {
        return this.loadImageFileName;
    }

    /**
     * Writes an upright JPEG copy of file into the temporary image conversion directory and
     * returns its path. It returns null when nothing was written, which tells the constructor to
     * use the original path.
     */
    private String getTemporaryLoadImageFile(String file){
        Matrix matrix;
        Bitmap org_bmap;
        Bitmap rotated_bmap;
        FileOutputStream fOut;
        String returnString = null;
        int fileType = ImageFormatIdentifier.identifyImageFormat(file);
        // Only format code 3 from ImageFormatIdentifier is re-encoded; every other code returns
        // null immediately.
        if(fileType == 3) {
            try {
                matrix = EPImageUtil.getRotateMatrix(file);
                // getRotateMatrix returns null for a normal or missing orientation and on read
                // errors, so those files are used as they are.
                if (matrix == null)  return returnString;
                org_bmap = BitmapFactory.decodeFile(file);
                // The matrix is applied while copying, with filtering turned on. For a
                // quarter-turn matrix the new bitmap's width and height are swapped relative to
                // org_bmap.
                rotated_bmap = Bitmap.createBitmap(org_bmap, 0, 0, org_bmap.getWidth(), org_bmap.getHeight(), matrix, true);
                String[] entries = new File(ExternalFileUtils.getInstance(IprintApplication.getInstance().getApplicationContext()).getTempImageConversionDir()).list();
                // The prefix is one more than the number of entries already in the directory. For
                // example, 4 existing entries and a path ending in pic give "5_pic"; a null
                // listing counts as empty and gives the prefix "1_".
                String fileName = ((entries != null) ? (entries.length + 1) : 1) + "_" + Paths.get(file).getFileName().toString();
                File tmpfile = new File(ExternalFileUtils.getInstance(IprintApplication.getInstance().getApplicationContext()).getTempImageConversionDir(), fileName);
                fOut = new FileOutputStream(tmpfile);
                // Quality 100 is the highest JPEG setting, so the re-encoding loses as little
                // detail as the format allows.
                rotated_bmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();
                //copy exif info to new file
                EPImageUtil.copyDateExifInfo(file, tmpfile.getPath());
                returnString = tmpfile.getPath();
            } catch (Exception e){    //catch all exception.
                returnString = null;
            }
        }
        return returnString;
    }

    /**
     * Returns false only when setType ran last; both other info states let getExtention parse a
     * name.
     */
    public boolean isExtentionAvailable() {
        return mFileInfo != FILE_INFO_WITH_FILE_TYPE;
    }

    public String getExtention() {
        String name = "";

        switch (mFileInfo) {
            case FILE_INFO_NO_INFO:
                name = loadImageFileName;
                break;
            case FILE_INFO_WITH_ORG_FILE_NAME:
                name = mOrgFileNameForLogger;
                break;
            case FILE_INFO_WITH_FILE_TYPE:
            default:
                return "";
        }

        // The dot must come after the last slash so that a dot in a directory name is not taken as
        // the extension. For example, "/x.d/photo" gives "", "/x/photo.jpg" gives ".jpg", and
        // "photo.jpg" with no slash (last_slash is -1) also gives ".jpg".
        int last_slash = name.lastIndexOf('/');
        int last_dot = name.lastIndexOf('.');

        if( (last_dot >= 0) && (last_dot >= last_slash) ){
            return name.substring(last_dot);
        }else {
            return "";
        }
    }

    public int getFileType() {
        return mFileType;
    }

    /**
     * Overrides an earlier setType for getExtention; the stored file type is kept but is no longer
     * the active info.
     */
    public void setOrgName(String orgName) {
        mFileInfo = FILE_INFO_WITH_ORG_FILE_NAME;
        this.mOrgFileNameForLogger = orgName;
    }

    /**
     * Falls back to the load path when no original name was recorded, for example when no
     * temporary copy was made.
     */
    public String getOriginalFileName() {
        if (mOrgFileNameForLogger != null) {
            return mOrgFileNameForLogger;
        } else {
            return loadImageFileName;
        }
    }

    /**
     * Overrides an earlier setOrgName for getExtention, although getOriginalFileName still returns
     * that stored name.
     */
    public void setType(int type) {
        mFileInfo = FILE_INFO_WITH_FILE_TYPE;
        this.mFileType = type;
    }


    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The write order here must match the Parcel constructor exactly, because Parcel values
        // carry no names. Adding a field means inserting its write and its read at the same
        // position in both.
        dest.writeInt(this.index);

        dest.writeString(this.loadImageFileName);
        dest.writeInt(this.srcWidth);
        dest.writeInt(this.srcHeight);

        dest.writeString(this.decodeImageFileName);
        dest.writeInt(this.decodeWidth);
        dest.writeInt(this.decodeHeight);

        dest.writeString(this.thumbnailImageFileName);
        dest.writeString(this.previewImageFileName);
        dest.writeInt(this.previewWidth);
        dest.writeInt(this.previewHeight);

        dest.writeString(this.printImageFileName);
        // Each boolean travels as a one-element array, and the reader reads it back into a
        // one-element array of the same length.
        dest.writeBooleanArray(new boolean[]{this.isPaperLandScape});
        dest.writeBooleanArray(new boolean[]{this.isNotPhot});
        dest.writeInt(this.rotate);
        dest.writeInt(this.previewPaperRectLeft);
        dest.writeInt(this.previewPaperRectTop);
        dest.writeInt(this.previewPaperRectRight);
        dest.writeInt(this.previewPaperRectBottom);

        dest.writeInt(this.previewImageRectCenterX);
        dest.writeInt(this.previewImageRectCenterY);
        dest.writeFloat(this.previewImageRectLeft);
        dest.writeFloat(this.previewImageRectTop);
        dest.writeFloat(this.previewImageRectRight);
        dest.writeFloat(this.previewImageRectBottom);
        dest.writeFloat(this.scaleFactor);

        dest.writeString(this.webUrl);

        dest.writeInt(this.mFileInfo);
        dest.writeInt(this.mFileType);
        dest.writeString(this.mOrgFileNameForLogger);
    }

    private EPImage(Parcel src) {
        this.index                        = src.readInt();

        this.loadImageFileName            = src.readString();
        this.srcWidth                     = src.readInt();
        this.srcHeight                    = src.readInt();

        this.decodeImageFileName          = src.readString();
        this.decodeWidth                  = src.readInt();
        this.decodeHeight                 = src.readInt();

        this.thumbnailImageFileName       = src.readString();
        this.previewImageFileName         = src.readString();
        this.previewWidth                 = src.readInt();
        this.previewHeight                = src.readInt();

        this.printImageFileName           = src.readString();
        // One array serves both boolean reads; each value is copied out before the next read
        // overwrites it.
        boolean[] tmpBool                 = {false};
        src.readBooleanArray(tmpBool);
        this.isPaperLandScape             = tmpBool[0];
        src.readBooleanArray(tmpBool);
        this.isNotPhot                    = tmpBool[0];
        this.rotate                       = src.readInt();
        this.previewPaperRectLeft         = src.readInt();
        this.previewPaperRectTop          = src.readInt();
        this.previewPaperRectRight        = src.readInt();
        this.previewPaperRectBottom       = src.readInt();

        this.previewImageRectCenterX      = src.readInt();
        this.previewImageRectCenterY      = src.readInt();
        this.previewImageRectLeft         = src.readFloat();
        this.previewImageRectTop          = src.readFloat();
        this.previewImageRectRight        = src.readFloat();
        this.previewImageRectBottom       = src.readFloat();
        this.scaleFactor                  = src.readFloat();

        this.webUrl                       = src.readString();

        this.mFileInfo = src.readInt();
        this.mFileType = src.readInt();
        this.mOrgFileNameForLogger = src.readString();
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required creator field for Parcelable.
     */
    public static final Parcelable.Creator<EPImage> CREATOR
            = new Parcelable.Creator<EPImage>() {
        public EPImage createFromParcel(Parcel src) {
            return new EPImage(src);
        }

        public EPImage[] newArray(int size) {
            return new EPImage[size];
        }
    };
}
