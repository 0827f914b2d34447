/*
 * Lists one Drive folder in the background through GoogleDownloader.listFile, keeping only entries
 * whose isDisplayFile is true, and hands the list to a ListTaskCompleteListener when done. The
 * folder comes from the first parameter; with no parameters it lists from null.
 */
package com.epson.iprint.storage.gdrivev3;

import epson.common.RxAsynctask;

import java.util.ArrayList;

public class DriveListTask extends RxAsynctask<OnlineFile, Void, ArrayList<OnlineFile>> {
    private final GoogleDownloader mMyDrive;
    private Exception mException;
    private final ListTaskCompleteListener mListTaskCompleteListener;

    public interface ListTaskCompleteListener {
        void listComplete(ArrayList<OnlineFile> online_file_list);
    }

    DriveListTask(GoogleDownloader myDrive, ListTaskCompleteListener listTaskCompleteListener) {
        mMyDrive = myDrive;
        mListTaskCompleteListener = listTaskCompleteListener;
    }

    @Override
    protected ArrayList<OnlineFile> doInBackground(OnlineFile... params) {
        OnlineFile file;
        if (params != null) {
            file = params[0];
        } else {
            file = null;
        }
        try {
            ArrayList<OnlineFile> al = filterFiles(mMyDrive.listFile(file));
            return al;
        } catch (Exception e) {
            e.printStackTrace();
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<OnlineFile> onlineFileList) {
        // Called with whatever doInBackground returned, including null after an exception.
        mListTaskCompleteListener.listComplete(onlineFileList);
    }

    /**
     * A null listing becomes an empty list; otherwise entries keep their order and hidden ones
     * (trashed, or neither folder nor printable) are dropped.
     */
    private ArrayList<OnlineFile> filterFiles(ArrayList<OnlineFile> onlineFileList) {
        if (onlineFileList == null) {
            return new ArrayList<>();
        }

        ArrayList<OnlineFile> filtered_file_list = new ArrayList<>(onlineFileList.size());
        for (OnlineFile onlineFile : onlineFileList) {
            if (onlineFile.isDisplayFile()) {
                filtered_file_list.add(onlineFile);
            }
        }
        return filtered_file_list;
    }
}
