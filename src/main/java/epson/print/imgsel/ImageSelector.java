package epson.print.imgsel;

import java.util.ArrayList;

/**
 * Image selection state.
 */
public class ImageSelector {

    /**
     * Max selected number
     */
    public static final int MAX_SELECT_NUMBER = 30;

    /**
     * Holds the caller's list itself, not a copy. add and toggleSelect keep it free of duplicates
     * and at most MAX_SELECT_NUMBER long.
     */
    private ArrayList<String> mImageFilenameList;

    /**
     * @param selectedList selected list
     */
    public ImageSelector(ArrayList<String> selectedList) {
        // A null list becomes an empty one, so later calls never see null.
        mImageFilenameList = selectedList;
        if (mImageFilenameList == null) {
            mImageFilenameList = new ArrayList<String>();
        }
    }

    /**
     * ImageSelector
     */
    public ImageSelector() {
        mImageFilenameList = new ArrayList<String>();
    }

    /**
     * @param target new file list
     */
    public void replaceFiles(ArrayList<String> target) {
        // Stores the given list as is. No size cap or duplicate check applies, so it can hold more
        // than MAX_SELECT_NUMBER entries.
        mImageFilenameList = target;
    }

    /**
     * @param filePath target
     * @return true when not max select file
     */
    public boolean toggleSelect(String filePath) {
        // Returns true only when the path becomes selected. Both deselecting and refusing because
        // the list is full return false.
        if (mImageFilenameList.contains(filePath)) {
            // image was selected;
            // unselect this.
            mImageFilenameList.remove(filePath);
            return false;
        } else {
            // image was not selected;
            if (selectedNumber() >= MAX_SELECT_NUMBER) {
                return false;
            }
            // then, select this.
            mImageFilenameList.add(filePath);
            return true;
        }
    }

    /**
     * @param filePath target
     * @return true is add file
     */
    public boolean add(String filePath) {
        // Fullness is checked before duplicates; both cases return false and leave the list
        // unchanged.
        if (selectedNumber() >= MAX_SELECT_NUMBER) {
            return false;
        }
        if (mImageFilenameList.contains(filePath)) {
            return false;
        }
        mImageFilenameList.add(filePath);
        return true;
    }

    /**
     * @param filePath target
     * @return true no error
     */
    public boolean remove(String filePath) {
        // Always returns true, even when the path was not selected.
        mImageFilenameList.remove(filePath);
        return true;
    }

    /**
     * clear
     */
    public void clear() {
        mImageFilenameList.clear();
    }

    /**
     * @param filePath image path
     * @return true selected
     */
    public boolean isSelected(String filePath) {
        return mImageFilenameList.contains(filePath);
    }

    /**
     * @return selected list
     */
    public ArrayList<String> getFileArrayList() {
        // Returns the live list, so changes made by the caller affect this selector.
        return mImageFilenameList;
    }

    /**
     * @return selected number
     */
    public int selectedNumber() {
        return mImageFilenameList.size();
    }

    /**
     * @return true can selected;false not selected
     */
    public boolean canAdd() {
        return mImageFilenameList.size() < MAX_SELECT_NUMBER;
    }
}
