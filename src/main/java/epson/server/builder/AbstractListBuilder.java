/*
 * Drives a file and folder list screen: build() sets the title, inflates folder_listview into the
 * parent and attaches a MyAdapter bound to this builder. refresh() starts BuildData, which shows
 * the progress view and disables the buttons on the UI thread, then runs the subclass's
 * buildData() on a worker thread while holding mData's lock, and finally shows the list, toggles
 * the empty view and notifies the adapter. mData is a StorageItemVector, which accepts folders and
 * files passing the Utils photo or convert checks or the PDF MIME check.
 */
package epson.server.builder;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import epson.common.Utils;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.server.utils.MyAdapter;
import epson.server.utils.MyFileObj;

import java.util.Vector;

public abstract class AbstractListBuilder extends AbstractBuilder {
    public static final String TAG = "AbstractListBuilder";
    
    protected BaseAdapter mAdapter;
    protected Context mContext;
    protected StorageItemVector mData;
    protected boolean mIsActivityDestroyed = false;
    protected boolean mIsUserCanceled = false;
    protected boolean mIsBackPress = false;
    protected boolean mIsRefresh = false;
    public boolean isDownloadSpreadsheets;
    
    /**
     * Reads mLayout, so it must run after buildLayout; the empty view is shown only when mData
     * holds no items.
     */
    protected void triggerEmptyView() {
        TextView emptyView = (TextView) mLayout.findViewById(android.R.id.empty);
        if (mData.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Only add(Object) filters; other Vector insert methods are not overridden and bypass the
     * check. Each element passed to add must be a MyFileObj, or the cast throws
     * ClassCastException.
     */
    public class StorageItemVector extends Vector<Object> {

        private static final long serialVersionUID = -6810761474705245083L;

        @Override
        public synchronized boolean add(Object object) {
            String fileName = ((MyFileObj)object).getName();
            boolean isFolder = ((MyFileObj)object).getIsDirectory();
            if (isFolder || Utils.isPhotoFile(fileName) || Utils.isGConvertFile(fileName) || Utils.checkMimeType(fileName, "application/pdf")) {
                return super.add(object);
            }
            
            EPLog.i(TAG, "Not suported format. filename = " + fileName);
            // A rejected item is dropped without an exception, leaving only this log entry.
            return false;
        }
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and touch views, while doInBackground
     * runs on a worker thread.
     */
    private class BuildData extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While true, refresh() starts no new task; onPostExecute clears it at its end.
            mIsRefresh = true;
            EPLog.i("onPreExecute()", "================== start =====================");
            try {
                // Stays false while the list loads and is set true in onPostExecute.
                mIsBackPress = false;
                mLayout.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                mLayout.findViewById(android.R.id.empty).setVisibility(View.GONE);
                mLayout.findViewById(android.R.id.list).setVisibility(View.GONE);
                
                mLayout.findViewById(R.id.title_right_button).setEnabled(false);
                ((Button)mLayout.findViewById(R.id.title_right_button)).setTextColor(Color.GRAY);
                // In save mode (mBrowseForGet false) the save button is also greyed and disabled
                // until the rebuild finishes.
                if (mBrowseForGet == false){
                    ((Button)mLayout.findViewById(R.id.save_button)).setTextColor(Color.GRAY);
                    ((Button)mLayout.findViewById(R.id.save_button)).setEnabled(false);
                    EPLog.i("BuildData onPreExecute()","=================Browse for SAVE ==================");
                }else{
                    EPLog.i("BuildData onPreExecute()","=================Browse for GET ==================");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            EPLog.i("onPreExecute()", "================== stop =====================");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Other threads calling mData's synchronized Vector methods, such as size(), block
            // until buildData returns.
            synchronized (mData) {
                EPLog.i("doInBackground()", "================== buildData =====================");
                buildData();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mIsBackPress = true;
            EPLog.i("onPostExecute()", "================== start =====================");
            try {
                // enable button
                mLayout.findViewById(R.id.title_right_button).setEnabled(true);
                ((Button)mLayout.findViewById(R.id.title_right_button)).setTextColor(Color.WHITE);
                
                mLayout.findViewById(android.R.id.progress).setVisibility(View.GONE);
                mLayout.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                mLayout.postInvalidate();

                EPLog.i("onPostExecute()", "================== triggerEmptyView s");
                // The empty view is decided from mData.size() before the adapter is told the data
                // changed.
                triggerEmptyView();
                EPLog.i("onPostExecute()", "================== triggerEmptyView e");

                EPLog.i("onPostExecute()", "================== notifyDataSetChanged s");
                mAdapter.notifyDataSetChanged();
                EPLog.i("onPostExecute()", "================== notifyDataSetChanged e");
                if (mBrowseForGet == false){
                    ((Button)mLayout.findViewById(R.id.save_button)).setTextColor(Color.WHITE);
                    ((Button)mLayout.findViewById(R.id.save_button)).setEnabled(true);
                    EPLog.i("BuildData onPostExecute()","=================Browse for SAVE ==================");
                }else{
                    EPLog.i("BuildData onPostExecute()","=================Browse for GET ==================");
                }

            } catch (Exception e) {
                EPLog.e("onPostExecute()", "Exception::" + e);
                e.printStackTrace();
            }
            EPLog.i("onPostExecute()", "================== stop =====================");
            // Cleared outside the try, so an exception while restoring views does not block later
            // refreshes.
            mIsRefresh = false;
        }
    }
    
    
    
    public AbstractListBuilder(Context context, ViewGroup parent) {
        super(context, parent);
        mContext = context;
        mData = new StorageItemVector();
    }
    
    public BaseAdapter getAdapter() {
        return mAdapter;
    }
    
    @Override
    public void build() {
        buildTitle();
        buildLayout(mParentView);
    }
    
    @Override
    public void refresh() {
        // A request made while a load is running is ignored rather than queued.
        if (!mIsRefresh) {
            // execute() returns at once, so Global.lock guards only the start of the task, not the
            // load itself.
            synchronized (Global.lock) {
                new BuildData().execute();
            }
        }
    }
    
    public Vector<Object> getData() {
        return mData;
    }

    @Override
    protected void buildLayout(ViewGroup parent) {
        // inflate() with a non-null parent attaches the layout and returns the parent, so mLayout
        // is the parent group itself.
        mLayout = (ViewGroup)mLayoutInflater.inflate(R.layout.folder_listview, parent);
        ListView listView = (ListView)mLayout.findViewById(android.R.id.list);
        mAdapter = new MyAdapter(this);
        listView.setAdapter(mAdapter);
    }
    
    /**
     * Only empties mData; a running BuildData task is not cancelled.
     */
    public void destructor() {
        mData.clear();
    }
    
    public void notifyDestroyed() {
        // Neither this flag nor mIsUserCanceled is reset anywhere in this class.
        mIsActivityDestroyed = true;
        EPLog.i("notifyDestroyed", "Activity is destroyed.............................");
    }
    
    public void notifyCanceledByUser() {
        mIsUserCanceled = true;
    }
    
    public abstract void buildTitle();

    public abstract View buildViewHolder();

    public abstract Vector<View> buildViewHolderContent(final View container);

    public abstract void buildViewHolderContentData(final int index, final Vector<View> viewList, final Vector<Object> data);
    
    /**
     * Runs on the worker thread while mData's lock is held, and fills mData through its filtering
     * add.
     */
    protected abstract void buildData();
}
