/*
 * Shows the objects in mData in a ListView from the mylistview layout, with a MyAdapter built
 * around this builder and row views made by the subclass hooks. A content observer on mUri turns
 * each change into a handler message, which starts a BuildData task: it hides the list, runs the
 * subclass buildData while holding mData's lock, then shows the list and notifies the adapter and
 * notifyDataChange. build must run before any method that touches mLayout or mAdapter, and
 * registerObserver needs mUri set.
 */
package epson.print.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.R;

import java.util.Vector;

public abstract class AbstractListBuilder extends AbstractBuilder {
	protected BaseAdapter mAdapter;
	protected Vector<Object> mData;
	protected ContentResolver mContentResolver;
	protected Context mContext;
	protected Cursor mCursor;
	protected Uri mUri;
	protected FactoryContentObserver mObserver;
	protected String[] mProjection, mSelectionArgs;
	protected String mSelection, mSortOrder;

	// クエリ実行
	protected Cursor query() {
		// Any of mProjection, mSelection, mSelectionArgs and mSortOrder may stay null, which
		// ContentResolver reads as all columns, all rows and default order.
		return mContentResolver.query(mUri, mProjection, mSelection,
				mSelectionArgs, mSortOrder);
	}

	/**
	 * With mSelection null every row under mUri is deleted.
	 */
	protected void delete() {
		mContentResolver.delete(mUri, mSelection, mSelectionArgs);
	}

	/**
	 * Any message, whatever its what value, starts a new BuildData task; returning false also lets
	 * the Handler run its own handleMessage.
	 */
	private Handler mHandlerObserver = new Handler(
			Utils.getAppropriateLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					new BuildData().execute();
					return false;
				}
			});

	/**
	 * Forwards each change as an empty message instead of rebuilding itself, so the rebuild starts
	 * on the handler's looper.
	 */
	protected class FactoryContentObserver extends ContentObserver {

		Handler mHandler;

		public FactoryContentObserver(Handler handler) {
			super(handler);
			mHandler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mHandler.sendEmptyMessage(0);
		}
	}

	public AbstractListBuilder(Context context, ViewGroup parentView) {
		super(context, parentView);
		mContext = context;
		mData = new Vector<Object>();
		mContentResolver = mContext.getContentResolver();
		// Created here but not registered; registerObserver does that once mUri is set.
		mObserver = new FactoryContentObserver(mHandlerObserver);
	}

	private class BuildData extends RxAsynctask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// mLayout must already exist, so a change that arrives before build fails here.
			mLayout.findViewById(android.R.id.list).setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			mLayout.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			mLayout.postInvalidate();
			mAdapter.notifyDataSetChanged();
			notifyDataChange();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Locks mData so buildData does not interleave with other code that synchronizes on
			// the same vector.
			synchronized (mData) {
				buildData();
			}
			return null;
		}
	}

	/**
	 * Passing true also reports changes to URIs below mUri.
	 */
	protected void registerObserver() {
		mContext.getContentResolver().registerContentObserver(mUri, true,
				mObserver);
	}

	/**
	 * With no entries this shows the empty text and hides the list; with entries it hides the text
	 * and leaves the list as it is.
	 */
	protected void triggerEmptyView() {
		TextView tv = (TextView) mLayout.findViewById(android.R.id.empty);
		if (mData.size() > 0) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			mLayout.findViewById(android.R.id.list).setVisibility(View.GONE);
		}
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public abstract void addPrinter(String[] text);

	public abstract AlphabetIndexer getIndexer();

	protected abstract void buildData();

	protected abstract void notifyDataChange();

	@Override
	public void build() {
		buildLayout(mParentView);
	}

	@Override
	public void refresh() {
		// Rebuilds on the caller's thread, unlike the observer path, and does not call
		// notifyDataChange.
		buildData();
		mAdapter.notifyDataSetChanged();
	}

	public Vector<Object> getData() {
		return mData;
	}

	protected void buildLayout(ViewGroup parent) {
		// inflate with a non-null root attaches the layout to parent and returns parent, so
		// mLayout is the parent itself and findViewById searches all of it.
		mLayout = (ViewGroup) mLayoutInflater
				.inflate(R.layout.mylistview, parent);
		mAdapter = new MyAdapter(this);
		ListView list = (ListView) mLayout.findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		// This view is never added to the layout, so nothing shows in its place, but AdapterView
		// still hides the list while the adapter is empty.
		View emptyV = new LinearLayout(mLayout.getContext());
		emptyV.setVisibility(View.GONE);
		list.setEmptyView(emptyV);
	}

	public abstract View buildViewHolder();

	public abstract Vector<View> buildViewHolderContent(View holder);

	public abstract void buildViewHolderContentData(int position,
			Vector<View> VHCs, Vector<Object> data);

	public void destructor() {
		mData.clear();
	}

	public ListView getListView() {
		return (ListView) mLayout.findViewById(android.R.id.list);
	}
}
