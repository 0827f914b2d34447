/*
 * Backs a grid of memory-card directory entries, wrapping each one with a check flag and an
 * optional thumbnail, and keeps image selections across directory changes. When the directory
 * changes, setFileList first hands the checked entries of the old directory to a
 * ReaderSelectedImage store. It then rebuilds the list, adding an up-folder entry unless at the
 * root "\", re-checks entries the store remembers, and calls deleteBaseDir on the store for the
 * new directory. Selection counts and path lists combine the checked entries in the current list
 * with the store's. setLayoutInflater must be called before getView can inflate a row.
 */
package com.epson.memcardacc;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import epson.print.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ImageFileListAdapter extends BaseAdapter implements Serializable {
    private static final long serialVersionUID = 1L;
    int mReqWidth, mReqHeight;
    /**
     * Holds selections from directories other than the one shown; getSelectedFileNum and
     * getAllSelectedFile add its entries to those of the current list.
     */
    ReaderSelectedImage mReaderSelectedImage;
    /**
     * Entries of the current directory in display order; outside the root, index 0 is the
     * parent-directory entry.
     */
    LinkedList<FileInfoWithCheck> mFileInfoWithCheck;
    /**
     * transient, so it is not restored after deserialization; setLayoutInflater must be called
     * again before getView inflates a row.
     */
    private transient LayoutInflater mLayoutInflator;
    private AbsListView.LayoutParams mLayoutParams;
    /**
     * Current directory with backslash separators, where "\" is the root; it starts empty, so the
     * first setFileList call always differs and builds the list.
     */
    private String mBaseDir;
    private String mUpFolderString;
    /**
     * Cap on checked entries here plus those held in mReaderSelectedImage; see itemSelected.
     */
    private static final int FILE_SELECT_NUMBER_LIMIT = 30;
    /**
     * One grid entry: either a parent-directory link (mParentDirectory set, mCifsFileInfo null) or
     * a card file or folder (mCifsFileInfo set).
     */
    public class FileInfoWithCheck {
        public Bitmap mThumbNail;
        /**
         * 0 means unchecked and any other value means checked; toggleCheck writes only 0 or 1.
         */
        public int mChecked;
        private CifsFileInfo mCifsFileInfo; //親ディレクトリの場合はnullとなる
        String mParentDirectory;  //フルパスが入る上位ディレクトリのパス

        /**
         * A parent entry returns its stored path; other entries join the adapter's current
         * directory and the file name with one backslash, e.g. \DCIM and A.JPG give \DCIM\A.JPG,
         * while the root \ gives \A.JPG.
         */
        public String getFullPath(){
            if(mParentDirectory != null){
                return mParentDirectory;
            }
            String targetDirName =  getTargetDirectoryName();
            if(targetDirName.endsWith("\\")){
                return targetDirName + mCifsFileInfo.mFileName;
            } else {
                return targetDirName + "\\" + mCifsFileInfo.mFileName;
            }
        }

        /**
         * For a parent entry this returns the full parent path, not a short name; an entry with
         * neither field set throws.
         */
        public String getFileName(){
            if(mParentDirectory != null){
                return mParentDirectory;
            }
            if(mCifsFileInfo != null){
                return mCifsFileInfo.mFileName;
            }
            throw new RuntimeException("item don't have CifsFileInfo");
        }

        //CifsFileInfoを持つとき用
        public FileInfoWithCheck(CifsFileInfo cifsFileInfo){
            mCifsFileInfo = cifsFileInfo;
        }


        public boolean isParentDirectory(){
            return mParentDirectory != null;
        }

        /**
         * Returns null for a plain file, so callers of getDirectoryName(int) must check before
         * navigating; folder paths are joined the same way as in getFullPath.
         */
        public String getDirectoryName(){
            if(mParentDirectory != null){
                return mParentDirectory;
            }
            if(mCifsFileInfo.isDirectory()){
                String targetDirName =  getTargetDirectoryName();
                if(targetDirName.endsWith("\\")){
                    return targetDirName + mCifsFileInfo.mFileName;
                } else {
                    return targetDirName + "\\" + mCifsFileInfo.mFileName;
                }
            }
            return null;
        }

        public void toggleCheck(){
            if(mChecked == 0){
                mChecked = 1;
            } else {
                mChecked = 0;
            }
        }

        public Bitmap getThumNail() {
            return mThumbNail;
        }
        public void setThumbNail(Bitmap thumbNail) {
            mThumbNail = thumbNail;
        }
        /**
         * True while no thumbnail has been set; setting null makes it true again.
         */
        public boolean needThumbNail(){
            return mThumbNail == null;
        }

        public boolean isDirectory() {
            if(mParentDirectory != null){
                return true; //親ディレクトリ
            }
            return mCifsFileInfo.isDirectory();
        }

        //親ディレクトリ用
        public FileInfoWithCheck(String parentDirectory) {
            mParentDirectory = parentDirectory;
        }
    }

    /**
     * Empties only the current list; selections already held in mReaderSelectedImage remain and
     * still count.
     */
    public void clear(){
        mFileInfoWithCheck.clear();
        notifyDataSetChanged();
    }

    public Iterator<FileInfoWithCheck> getFileInfoIterator(){
        return mFileInfoWithCheck.iterator();
    }

    public String getDirectoryName(int position){
        FileInfoWithCheck fileInfoWithCheck = (FileInfoWithCheck) getItem(position);
        return fileInfoWithCheck.getDirectoryName();
    }

    /**
     * Counts checked entries in the current list and adds the store's getFileSize; itemSelected
     * compares this total against the limit.
     */
    public int getSelectedFileNum(){
        int ret = 0;
        Iterator<FileInfoWithCheck> iterator = mFileInfoWithCheck.iterator();
        while(iterator.hasNext()){
            FileInfoWithCheck fileInfoWithCheck = iterator.next();
            if(fileInfoWithCheck.mChecked != 0){
                ret ++;
            }
        }
        return ret + mReaderSelectedImage.getFileSize();
    }

    /**
     * Full paths of the checked entries here, in list order, followed by the store's paths for
     * other directories.
     */
    public ArrayList<String> getAllSelectedFile(){
        ArrayList<String> ret = new ArrayList<>();
        Iterator<FileInfoWithCheck> iterator = mFileInfoWithCheck.iterator();
        while(iterator.hasNext()){
            FileInfoWithCheck fileInfoWithCheck = iterator.next();
            if(fileInfoWithCheck.mChecked != 0){
                ret.add(fileInfoWithCheck.getFullPath());
            }
        }
        ret.addAll(mReaderSelectedImage.getAllFileFullPath());
        return ret;
    }

    public void setImageSize(int width, int height){
        mReqWidth = width;
        mReqHeight = height;
    }


    @Override
    public int getCount() {
        return mFileInfoWithCheck.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileInfoWithCheck.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given, so every widget state is set on each call: a thumbnail
     * hides the label, a parent entry shows mUpFolderString, a folder shows its name, and a file
     * without a thumbnail shows a generic image.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View myLocalView;
        if (null == convertView) {
            int resource = R.layout.memcard_card_grid_view_elem;
            myLocalView = mLayoutInflator.inflate(resource, parent, false);
        } else {
            myLocalView = convertView;
        }
        ImageView imageView = (ImageView) myLocalView.findViewById(R.id.thumbNail);
        FileInfoWithCheck fileInfoWithCheck = mFileInfoWithCheck.get(position);
        Bitmap thumNail = fileInfoWithCheck.getThumNail();
        TextView textView = (TextView) myLocalView.findViewById(R.id.baseDirText);
        if(thumNail != null){
            imageView.setImageBitmap(thumNail);
            textView.setVisibility(View.INVISIBLE);
        } else {
            if(fileInfoWithCheck.isDirectory()){
                if(fileInfoWithCheck.isParentDirectory()){
                    imageView.setImageResource(R.drawable.parent_folder);
                    if(mUpFolderString != null){
                        textView.setText(mUpFolderString);
                    }
                } else {
                    imageView.setImageResource(R.drawable.folder);
                    textView.setText(fileInfoWithCheck.getFileName());
                }
                textView.setVisibility(View.VISIBLE);
            } else {
                imageView.setImageResource(R.drawable.image);
                textView.setVisibility(View.INVISIBLE);
            }
        }
        ImageView checkImageView = (ImageView) myLocalView.findViewById(R.id.checkImage);
        if(fileInfoWithCheck.mChecked == 0){
            checkImageView.setVisibility(View.GONE);
        } else {
            checkImageView.setVisibility(View.VISIBLE);
        }
        return myLocalView;
    }

    /**
     * The empty mBaseDir matches no real directory, so the first setFileList call always loads the
     * list.
     */
    public ImageFileListAdapter() {
        mReaderSelectedImage = new ReaderSelectedImage();
        mFileInfoWithCheck = new LinkedList<>();
        mBaseDir = "";
        mUpFolderString = "";
    }

    public void setLayoutInflater(LayoutInflater layoutInflater){
        mLayoutInflator = layoutInflater;
    }

    /**
     * Does nothing when the normalized directory equals the current one, so repeating a call for
     * the same directory keeps existing checks and thumbnails; an empty directory string maps to
     * the root.
     */
    public void setFileList(String directory, LinkedList<CifsFileInfo> list) {
        String targetBasedir;
        if(directory.length() <= 0){
            targetBasedir = "\\";
        } else {
            targetBasedir = directory;
        }
        //現在のディレクトリと異なる場合のみ
        if(mBaseDir.equals(targetBasedir) == false){
            //セレクトイメージを保持する
            LinkedList<CifsFileInfo> selectedFileList = getSelectedFileList();
            mReaderSelectedImage.setFileList(mBaseDir, selectedFileList);

            mBaseDir = targetBasedir;
            mFileInfoWithCheck.clear();
            // Only a non-root directory gets an up entry at index 0, built from the raw directory
            // argument.
            if("\\".equals(mBaseDir) == false){
                String parentDir = CifsAccess.getParentDirectory(directory);
                FileInfoWithCheck parentFileInfo = new FileInfoWithCheck(parentDir);
                mFileInfoWithCheck.add(parentFileInfo);
            }
            Iterator<CifsFileInfo> iterator = list.iterator();
            while(iterator.hasNext()){
                CifsFileInfo cifsFileInfo = iterator.next();
                // Unreadable entries are left out of the grid.
                if(cifsFileInfo.isReadable()){
                    FileInfoWithCheck fileInfoWithCheck = new FileInfoWithCheck(cifsFileInfo);
                    // Restores a check remembered from an earlier visit to this directory.
                    if(mReaderSelectedImage.contains(mBaseDir, cifsFileInfo)){
                        fileInfoWithCheck.mChecked = 1;
                    }
                    mFileInfoWithCheck.add(fileInfoWithCheck);
                }
            }
            mReaderSelectedImage.deleteBaseDir(mBaseDir);
        }
    }

    /**
     * Collects the CifsFileInfo of each checked entry so it can be handed to the store.
     */
    private LinkedList<CifsFileInfo> getSelectedFileList() {
        LinkedList<CifsFileInfo> ret = new LinkedList<>();
        Iterator<FileInfoWithCheck> iterator = mFileInfoWithCheck.iterator();
        while(iterator.hasNext()){
            FileInfoWithCheck fileInfoWithCheck = iterator.next();
            if(fileInfoWithCheck.mChecked != 0){
                ret.add(fileInfoWithCheck.mCifsFileInfo);
            }
        }
        return ret;
    }

    /**
     * Refuses to check a new item once the total selection, including other directories, has
     * reached 30, and returns false; unchecking is never refused. For example, with 28 checked
     * here and 2 stored, one more check returns false.
     */
    public boolean itemSelected(int position) {
        FileInfoWithCheck fileInfoWithCheck = (FileInfoWithCheck) getItem(position);
        if(fileInfoWithCheck.mChecked == 0 && getSelectedFileNum() >= FILE_SELECT_NUMBER_LIMIT){
            return false; // これ以上選択できない
        }
        fileInfoWithCheck.toggleCheck();
        notifyDataSetChanged();
        return true;
    }

    /**
     * Entries build their paths from this value, so a path always reflects the adapter's current
     * directory.
     */
    public String getTargetDirectoryName() {
        return mBaseDir;
    }

    public void setUpFolderString(String upFolderString) {
        mUpFolderString = upFolderString;
    }
}
