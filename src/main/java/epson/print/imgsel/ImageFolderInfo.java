/*
 * Collects the images found in one folder. It counts every image added but keeps ids and file
 * names only for the first IMAGE_ID_MAX of them, and it remembers the order value of the first
 * addition. DatabaseOrderComparator sorts folders by that stored order, so folders come out in the
 * order their first image was met.
 */
package epson.print.imgsel;

import java.util.ArrayList;
import java.util.Comparator;

class ImageFolderInfo {
    public static final int IMAGE_ID_MAX = 4;
    public String mCanonicalName;
    private ArrayList<Long> mImageIdList = new ArrayList<Long>();  //最大IMAGE_ID_MAXまで保持する
    private ArrayList<String> mImageNameList = new ArrayList<String>();
    private int mImageCount; //画像個数
    /**
     * Stays -1 until the first add; after that it never changes, even if later orders are smaller.
     */
    private int mMiniDatabaseOrder;

    public ImageFolderInfo(String canonicalName) {
        mCanonicalName = canonicalName;
        mMiniDatabaseOrder = -1;
    }

    /**
     * 最大数を越えた場合は無視しています。
     * 最大数より下の場合は最終に追加。
     * @param imageID
     * @return 追加できたかどうか
     */
    public boolean addImageLastIfPossible(long imageID, String fileName, int order) {
        if(mMiniDatabaseOrder < 0) {
            mMiniDatabaseOrder = order;
        }
        // Counted before the limit check, so a folder with 10 images reports 10 while keeping only
        // 4 ids and names.
        ++mImageCount;
        if( mImageIdList.size() >= IMAGE_ID_MAX ) {
            return false;
        } else {
            mImageIdList.add(Long.valueOf(imageID));
            mImageNameList.add(fileName);
            return true;
        }
    }

    public long getId(int index){
        if ((index >= mImageIdList.size()) || (index < 0))
        {
            return -1;
        }
        // The id and name lists grow together, so an index valid here is valid in getFileName too.
        return mImageIdList.get(index).longValue();
    }
    public String getFileName(int index)
    {
        if ((index >= mImageNameList.size()) || (index < 0))
        {
            return null;
        }
        return mImageNameList.get(index);
    }

    public int getFileIdCount(){
        return mImageIdList.size();
    }
    public int getImageCount(){
        return mImageCount;
    }
    public int getMiniDatabaseOrder(){
        return mMiniDatabaseOrder;
    }


    static class DatabaseOrderComparator implements Comparator<ImageFolderInfo>{
        @Override
        public int compare(ImageFolderInfo o1, ImageFolderInfo o2) {
            int a = o1.getMiniDatabaseOrder();
            int b = o2.getMiniDatabaseOrder();
            if( a > b ){
                return 1;
            } else if( a == b ){
                return 0;
            } else {
                return -1;
            }
        }
    }
}
