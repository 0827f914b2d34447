package epson.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The type Ep image list.
 */
public class EPImageList implements Parcelable {


    private int mSharpness;

    private int mClearlyVivid;

    private int mRenderingMode;

    /**
     * The Image list.
     */
    public ArrayList<EPImage> imageList;

    public int apfModeInPrinting;

    public int getSharpness() {
        return mSharpness;
    }

    public void setSharpness(int sharpness) {
        mSharpness = sharpness;
    }

    public int getClearlyVivid() {
        return mClearlyVivid;
    }

    public void setClearlyVivid(int clearlyVivid) {
        mClearlyVivid = clearlyVivid;
    }

    /**
     * Instantiates a new Ep image list.
     */
    public EPImageList() {
        this.imageList = new ArrayList<EPImage>();
        this.paperWidth = 0;
        this.paperHeight = 0;
        mMultiFileMode = false;
        apfModeInPrinting = 0;
        mSharpness = 0;
        mClearlyVivid = 0;
        mRenderingMode = 0;
    }

    /**
     * Instantiates a new Ep image list.
     *
     * @param imgList the img list
     * @param dummy   the dummy
     */
    public EPImageList(ArrayList<EPImage> imgList, int dummy) {
        // Uses the given list itself, so later changes through either reference affect both. The
        // print settings keep their Java defaults of 0.
        this.imageList = imgList;
        this.paperWidth = 0;
        this.paperHeight = 0;
        mMultiFileMode = false;
    }

    /**
     * Adds the new EPImage.
     *
     * @param e the path of the image
     * @return the boolean
     */
    public boolean add(String e) {
        // The new image's index is the list size before adding, which matches its position because
        // it is appended.
        return this.imageList.add(new EPImage(e, this.imageList.size()));
    }

    /**
     * Adds the EPImage.
     *
     * @param e the EPImage
     * @return the boolean
     */
    public boolean add(EPImage e) {
        return this.imageList.add(e);
    }

    /**
     * Adds the EPImage.
     *
     * @param index the index
     * @param e     the EPImage
     * @return the boolean
     */
    public boolean add(int index, EPImage e) {
        // An index at or past the end appends. Indices stored in the images are not renumbered
        // after an insert.
        if (index >= this.imageList.size()) {
            return this.imageList.add(e);
        } else {
            this.imageList.add(index, e);
            return true;
        }
    }

    /**
     * Set new EPImage to the index position.
     *
     * @param index the index
     * @param path  the file path of the image
     * @return the previous EPImage
     */
    public EPImage set(int index, String path) {
        if (index >= 0 && index < this.imageList.size()) {
            // Out-of-range indices return null instead of throwing. The replacement image is built
            // with the target index.
            return this.imageList.set(index, new EPImage(path, index));
        }

        return null;
    }

    /**
     * Set the EPImage to the index position.
     *
     * @param index the index
     * @param img   the EPImage
     * @return the previous EPImage
     */
    public EPImage set(int index, EPImage img) {
        if (index >= 0 && index < this.imageList.size()) {
            return this.imageList.set(index, img);
        }

        return null;
    }

    /**
     * Remove the EPImage at the index position.
     *
     * @param index the index
     * @return the removed EPImage
     */
    public EPImage remove(int index) {
        if (index >= 0 && index < this.imageList.size()) {
            return this.imageList.remove(index);
        }

        return null;
    }

    /**
     * Remove the Object.
     *
     * @param path the file path of the image
     * @return the removed EPImage
     */
    public EPImage remove(String path) {
        for (int i = 0; i < this.imageList.size(); i++) {
            // Compares paths ignoring case, and only the first match is removed.
            if (this.imageList.get(i).loadImageFileName.equalsIgnoreCase(path)) {
                return this.imageList.remove(i);
            }
        }

        return null;
    }

    /**
     * Remove all of the elements from this list.
     */
    public void clear() {
        this.imageList.clear();
    }

    /**
     * Set file type.
     *
     * @param type the file type
     */
    public void setFileType(int type) {
        // Marks only the images present now. Images added later keep their own file info.
        for (int i = 0; i < this.imageList.size(); i++) {
            this.imageList.get(i).setType(type);
        }

        return;
    }

    private boolean mMultiFileMode;

    /**
     * Sets multi file mode.
     *
     * @param mode the mode
     */
    public void setMultifileMode(boolean mode) {
        mMultiFileMode = mode;
    }

    /**
     * Gets multi file mode.
     *
     * @return {@code true} if the mode is multifile
     */
    public boolean isMultifileMode() {
        return mMultiFileMode;
    }

    /**
     * Remove all except source file name information.
     */
    public void clearExceptSrcFileName() {
        // Rebuilds each image from its load path, so sizes are re-read and indices renumbered from
        // 0. An image loaded through a rotated copy now points at that copy and loses its original
        // name.
        ArrayList<EPImage> newImgList = new ArrayList<EPImage>();
        for (int i = 0; i < this.imageList.size(); i++) {
            newImgList.add(new EPImage(this.imageList.get(i).loadImageFileName, newImgList.size()));
        }

        this.imageList = null;
        System.gc();

        this.imageList = newImgList;
    }

    /**
     * Returns the number of image "path" in this list.
     *
     * @return the number of the image path
     */
    public int size() {
        return this.imageList.size();
    }

    /**
     * Returns the EPImage at the index position.
     *
     * @param location the location
     * @return the EPImage
     */
    public EPImage get(int location) {
        // Out-of-range locations return null instead of throwing.
        if (location >= 0 && location < this.imageList.size()) {
            return this.imageList.get(location);
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // The write order must match EPImageList(Parcel). Images are written through
        // EPImage.writeToParcel.
        destination.writeTypedList(this.imageList);
        destination.writeInt(this.getPaperWidth());
        destination.writeInt(this.getPaperHeight());
        destination.writeBooleanArray(new boolean[]{this.mMultiFileMode});
        destination.writeInt(this.apfModeInPrinting);
        destination.writeInt(this.mSharpness);
        destination.writeInt(this.mClearlyVivid);
        destination.writeInt(this.mRenderingMode);
    }

    private EPImageList(Parcel from) {
        this.imageList = new ArrayList<EPImage>();
        this.imageList = from.createTypedArrayList(EPImage.CREATOR);
        this.setPaperWidth(from.readInt());
        this.setPaperHeight(from.readInt());
        // Length 1 to match the array written by writeToParcel.
        boolean[] tmpBool = {false};
        from.readBooleanArray(tmpBool);
        mMultiFileMode = tmpBool[0];
        this.apfModeInPrinting = from.readInt();
        this.mSharpness = from.readInt();
        this.mClearlyVivid = from.readInt();
        this.mRenderingMode = from.readInt();
    }

    private int paperWidth = 0;

    /**
     * Gets paper width.
     *
     * @return the paper width
     */
    public int getPaperWidth() {
        return paperWidth;
    }

    /**
     * Sets paper width.
     *
     * @param paperWidth the paper width
     */
    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    private int paperHeight = 0;

    /**
     * Gets paper height.
     *
     * @return the paper height
     */
    public int getPaperHeight() {
        return paperHeight;
    }

    /**
     * Sets paper height.
     *
     * @param paperHeight the paper height
     */
    public void setPaperHeight(int paperHeight) {
        this.paperHeight = paperHeight;
    }

    public void setRenderingMode(int renderingMode) {
        this.mRenderingMode = renderingMode;
    }

    public int getRenderingMode() {
        return this.mRenderingMode;
    }

    /**
     * Describe contents.
     *
     * @return the int
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Required Parcelable creator field.
     */
    public static final Parcelable.Creator<EPImageList> CREATOR
            = new Parcelable.Creator<EPImageList>() {
        public EPImageList createFromParcel(Parcel in) {
            return new EPImageList(in);
        }

        public EPImageList[] newArray(int size) {
            return new EPImageList[size];
        }
    };

}
