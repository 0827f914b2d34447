/*
 * Shows a grid of the device folders that hold JPEG images, lets the user open a folder in
 * LocalImageGridView to pick images, and passes the collected paths to ConfirmWriteMemcard. A
 * background thread (LoadPhoto) queries MediaStore and groups JPEG rows by parent folder. It
 * appends each folder to ListFolder, which the adapter also reads, and posts messages to
 * LoadPhotoHandler, which refreshes the grid and draws up to four thumbnails per folder.
 * stopThread must run before ListFolder is cleared or rebuilt. onResume relaunches thumbnail
 * loading for folders that still lack bitmaps once the first loader has ended.
 */
package com.epson.memcardacc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import epson.print.CommonDefine;
import epson.print.R;
import epson.print.ThumbnailCache;
import epson.print.Util.EPLog;
import epson.print.Util.FolderPhoto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalFolderView extends Activity implements CommonDefine {
	protected static final String TAG = "LocalFolderView";
	private static final int ACTIVITY_TYPE_CONFIRM_COPY = 2;
	GridView gvFolderPhoto;
	/**
	 * Shared between the loader thread, which appends folders, and the adapter on the UI thread;
	 * stopThread recycles its bitmaps and empties it.
	 */
	List<FolderPhoto> ListFolder = new ArrayList<FolderPhoto>();
	private static final int TYPE_IMAGE_GRID = 1;
	ListAlbumAdapter listAlbumAdapter;
	/**
	 * Current background loader; the loops check its interrupt flag, stopThread joins it, and
	 * onResume replaces it with a reload thread.
	 */
	Thread LoadPhoto;
	ProgressDialog mdialog;

	public static final String PREFS_NAME_PATH = "path_photo";
	/**
	 * What codes for LoadPhotoHandler; FINISH is received but does nothing.
	 */
	public static final int UPDATE_DATA = 0;
	public static final int FINISH = 1;
	public static final int NOIMAGE = 2;
	public static final int UPDATE_THUMBNAIL = 3;
	ProgressBar dialog;
	/**
	 * Paths selected so far: sent to LocalImageGridView, replaced by the list it returns, and
	 * handed to ConfirmWriteMemcard under the key "imagelist".
	 */
	ArrayList<String> imageList = new ArrayList<String>();
	private TextView mTextSelectImageNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memcard_folder);

		dialog = (ProgressBar) findViewById(R.id.progress);
		mdialog = new ProgressDialog(this);
		gvFolderPhoto = (GridView) findViewById(R.id.grv_list_album);
		mTextSelectImageNum = (TextView) findViewById(R.id.textSelectedNum);
		listAlbumAdapter = new ListAlbumAdapter(this, ListFolder);
		gvFolderPhoto.setAdapter(listAlbumAdapter);

		gvFolderPhoto.setOnItemClickListener(new OnGridItemClick());
		updateSelectedImageNumText();

		// Must run before startThread, because loadImageThumbnail builds bitmaps through
		// ThumbnailCache.createThumbnail.
		ThumbnailCache.initThumbnailCache(this);
		startThread();

	}

	void startThread() {
		// Without mounted media no loader starts; error_message(1) shows a non-cancelable dialog
		// whose button closes the activity.
		if (CommonDefine.IS_MEDIAMOUNTED) {

			EPLog.v("sdcard"," "+CommonDefine.DEFAULT_DIR);
			try {
				// A SecurityException from broadcasting this system action is only logged, so
				// loading still begins.
				sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
								.parse("file://" + DEFAULT_DIR)));
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			LoadPhoto = new Thread(new Runnable() {
				public void run() {
					EPLog.v("run","thread");
					try {
						// Any of these failures ends the activity by calling finish from the
						// worker thread.
						getListFolder();
					} catch (NullPointerException e) {
						e.printStackTrace();
						finish();
					} catch (FileNotFoundException exx) {
						exx.printStackTrace();
						finish();
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
						finish();
					}
				}
			});
			try {
				LoadPhoto.start();
			} catch (IllegalThreadStateException e) {
				LoadPhoto.interrupt();
			}

		} else {
			// show message if sdcard no mount
			error_message(1);

		}

	}

	/**
	 * Interrupts and joins the loader, recycles every thumbnail bitmap, then empties the list and
	 * refreshes the grid. It runs on destroy and around the thumbnail-source toggle.
	 */
	void stopThread() {
		if (LoadPhoto != null) {

			try {
				LoadPhoto.interrupt();
				// Blocks the UI thread until the loader exits; the loops check the interrupt flag
				// only between rows or folders, so one running thumbnail load is allowed to finish
				// first.
				LoadPhoto.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LoadPhoto = null;
		}
		for (FolderPhoto imageItem : ListFolder) {

			Bitmap[] bmpArray = imageItem.getMb();

			if (bmpArray != null) {
				for (Bitmap bmp : bmpArray) {
					if (bmp != null) {
						bmp.recycle();
					}
				}
			}
		}
		ListFolder.clear();
		listAlbumAdapter.notifyDataSetChanged();
		System.gc();
	}

	/* init error message box */
	private void error_message(int messageType) {
		// Type 1 means no storage and type 3 means no photos; both dialogs close the activity from
		// their button, and any other value shows nothing.
		switch (messageType) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.str_no_sdcard))
					.setTitle(R.string.unknow_error_title)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.str_btn_close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									LocalFolderView.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case 3:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(getString(R.string.str_no_photo));
			builder2.setTitle(R.string.unknow_error_title);
			builder2.setPositiveButton(getString(R.string.str_btn_close),
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							LocalFolderView.this.finish();
						}
					});
			AlertDialog dia = builder2.create();
			dia.show();
			break;

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		EPLog.d(TAG, "onDestroy in");
		stopThread();
		super.onDestroy();
	}

	/**
	 * load up to 4 image thumbnails of the folder of mfb into mfb
	 * 
	 * @param mfb
	 * @throws IllegalStateException
	 * @throws FileNotFoundException
	 * @throws NullPointerException
	 * @throws CursorIndexOutOfBoundsException
	 */
	private void loadImageThumbnail(FolderPhoto mfb) throws NullPointerException,
			FileNotFoundException, IllegalStateException, CursorIndexOutOfBoundsException,
			StaleDataException {
		// Both queries are capped at 4 and read as parallel lists, so index i pairs a file path
		// with its media id.
		ArrayList<String> stringImage = MemcardUtil.getStringJpegImage(mfb.getFolPath(), 4);
		ArrayList<Long> idImage = MemcardUtil.getIdJpegImage(mfb.getFolPath(), this, 4);

		// Always four slots; a slot stays null when the folder has fewer images or a thumbnail
		// fails, e.g. two JPEGs leave mbm[2] and mbm[3] null.
		Bitmap[] mbm = new Bitmap[4];
		Bitmap bitmap;

		for (int i = 0; i < idImage.size(); i++) {
			bitmap = null;
			try {
				bitmap = ThumbnailCache.createThumbnail(stringImage.get(i), getContentResolver(),
						idImage.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				mbm[i] = bitmap;
			}

		}

		/* save mbm[] to mfb */
		mfb.setMb(mbm);
		/* update thumbnail to UI */
		Message msg = LoadPhotoHandler.obtainMessage(UPDATE_THUMBNAIL, mfb);
		// Bitmaps are created on the worker thread, but the view is updated only on the UI thread
		// through the handler.
		LoadPhotoHandler.sendMessage(msg);
	}

	/* update thumbnail to UI */
	Handler LoadPhotoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			View v;
			switch (msg.what) {
			case NOIMAGE:
				error_message(3);
				break;
			case UPDATE_DATA:
				listAlbumAdapter.notifyDataSetChanged();
				// 8 is View.GONE, so the spinner hides as soon as the first folder is listed.
				showProgressBar(8);
				break;
			case UPDATE_THUMBNAIL:
				FolderPhoto mfb = (FolderPhoto) msg.obj;
				// Finds the grid cell tagged with this FolderPhoto; when that cell is not
				// currently shown, nothing is drawn, but the bitmaps stay stored in mfb.
				v = gvFolderPhoto.findViewWithTag(mfb);
				if (v != null) {
					listAlbumAdapter.updateBitmap(v, mfb);
				}
				break;
			case FINISH:
				break;
			}

		}
	};

	/* create thumbnail for all folders */
	private void getListFolder() throws NullPointerException, FileNotFoundException,
			IllegalStateException {
		// A null list from a failed query makes size() throw NullPointerException, which run()
		// catches before ending the activity.
		List<FolderPhoto> listFl = getJpegFolderList();
		if (listFl.size() <= 0) {
			LoadPhotoHandler.sendEmptyMessage(NOIMAGE);
			return;
		}
		for (int i = 0; i < listFl.size(); i++) {
			// Stop is honoured only between folders.
			if (LoadPhoto.isInterrupted()) {
				break;
			}

			try {

				FolderPhoto fp = listFl.get(i);
				if (fp != null) {
					LoadPhotoHandler.sendEmptyMessage(FINISH);
					if (fp.getCount() > 0) {
						// The folder is added and the grid refreshed before its thumbnails load,
						// so names appear first and images fill in later through UPDATE_THUMBNAIL.
						ListFolder.add(fp);
						LoadPhotoHandler.sendEmptyMessage(UPDATE_DATA);
						try {
							loadImageThumbnail(fp);
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (CursorIndexOutOfBoundsException e) {
							EPLog.v("CursorIndexOutOfBoundsException", "CursorIndexOutOfBoundsException");
						} catch (StaleDataException dex) {
							dex.printStackTrace();
							dex.printStackTrace();
							// On stale cursor data the activity relaunches itself with the same
							// intent and no transition animation.
							Intent intent = getIntent();

							overridePendingTransition(0, 0);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							finish();
							overridePendingTransition(0, 0);

							startActivity(intent);
						}
					}
				}
			} catch (StringIndexOutOfBoundsException ex) {
				ex.printStackTrace();
				try {
					// Setting the interrupt flag makes the check at the top of the next pass leave
					// the loop.
					LoadPhoto.interrupt();
				} catch (NullPointerException npe) {
					npe.printStackTrace();
					finish();
				} catch (SecurityException se) {
					se.printStackTrace();
					finish();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EPLog.v("call", "onResume");
		try {
			if (LoadPhoto != null) {
				EPLog.v("call", "onResume" + LoadPhoto.getState());
				// Runs only after the first loader has ended. It retries folders whose getMb() is
				// still null, meaning loadImageThumbnail failed before setMb, and stores the new
				// thread in LoadPhoto so stopThread can join it.
				if (LoadPhoto.getState().equals(Thread.State.TERMINATED)) {
					Runnable r = new Runnable() {
						public void run() {
							for (int i = 0; i < ListFolder.size(); i++) {
								if (ListFolder.get(i).getMb() == null) {
									try {
										loadImageThumbnail(ListFolder.get(i));
									} catch (CursorIndexOutOfBoundsException e) {
										e.printStackTrace();
									} catch (NullPointerException e) {
										e.printStackTrace();
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (StaleDataException dex) {
										dex.printStackTrace();
										Intent intent = getIntent();

										overridePendingTransition(0, 0);
										intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										finish();
										overridePendingTransition(0, 0);

										startActivity(intent);
									}
								}
							}

						}
					};
					Thread reLoadThread = new Thread(r);
					LoadPhoto = reLoadThread;
					reLoadThread.start();
				}
			}
		} catch (NullPointerException e) {
			finish();
		}

	}

	public void showProgressBar(int value) {
		dialog.setVisibility(value);
	}

	private void updateSelectedImageNumText() {
		// Shows the "no image selected" text for an empty list, otherwise the count formatted into
		// the photo_selected string.
		if (imageList.size() <= 0) {
			mTextSelectImageNum.setText(getResources().getString(
					R.string.memcard_no_image_selected_error_title));
		} else {
			mTextSelectImageNum.setText(String.format(getResources().getString(
					R.string.photo_selected), imageList.size()));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * create the list of folders that hold jpeg images,
	 * each FolderPhoto has the folder name and its image count
	 * @return folder list, or null if the media query fails
	 * @throws IllegalStateException
	 * @throws NullPointerException
	 * @throws FileNotFoundException
	 */
	private List<FolderPhoto> getJpegFolderList() throws IllegalStateException,
		NullPointerException, FileNotFoundException {

		// Stays null when the query returns no cursor; otherwise it becomes lf, which may be
		// empty.
		List<FolderPhoto> list = null;
		List<FolderPhoto> lf = new ArrayList<FolderPhoto>();
		// Each JPEG builds a new FolderPhoto with count 1. When indexOf finds an equal entry
		// already in lf, the new object replaces it carrying the old count plus one, so three
		// JPEGs in one folder end with a count of 3.
		int count = 1;
		String namefile, nameFolder;
		FolderPhoto fob;

		Cursor cc = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
				null, null);

		if (cc != null) {

			// An empty cursor has getCount 0, so the do-while never reads a row.
			cc.moveToFirst();

			if (cc.getCount() > 0) {
				do {
					if (LoadPhoto.isInterrupted()) {
						break;
					}

					namefile = cc.getString(cc
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

					// Rows whose file no longer exists on disk are skipped, so folder counts
					// reflect only files that exist.
					if (MemcardUtil.isJpegFile(namefile)
							&& new File(namefile).exists()) {

						// For "/sdcard/DCIM/Camera/a.jpg" this yields the folder path
						// "/sdcard/DCIM/Camera" and, below, the display name "Camera".
						nameFolder = namefile.substring(0, namefile
								.lastIndexOf("/"));

						fob = new FolderPhoto(count, nameFolder, nameFolder
								.substring(nameFolder.lastIndexOf("/") + 1));
						if (lf.indexOf(fob) != -1) {
							fob.setCount(lf.get(lf.indexOf(fob)).getCount() + 1);
							lf.set(lf.indexOf(fob), fob);
						} else {
							lf.add(fob);
						}

					}
				} while (cc.moveToNext());
			}
			cc.close();
			list = lf;

		}
		return list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is swallowed, and back is routed through onBackPressed; other keys return
		// false so the system handles them.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_SEARCH) {
			EPLog.e("key search", "diable");
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 1 from either child closes this screen too. Any other image-grid result with
		// data replaces imageList with the returned "imageList" extra and updates the count text.
		switch (requestCode) {
		case TYPE_IMAGE_GRID:
			switch (resultCode) {
			case 1:
				finish();
				break;
			default:
				if(data!=null)
				{
					imageList = data.getStringArrayListExtra("imageList");
					updateSelectedImageNumText();
				}
			}

			break;
		case ACTIVITY_TYPE_CONFIRM_COPY:
			switch (resultCode) {
			case 1:
				finish();
				break;
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.thumbnail_settings_menu, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps the checkbox in step with the current thumbnail-source setting each time the menu
		// opens.
		MenuItem item = menu.findItem(R.id.id_toggle_use_mediastorage_thumbnail);
		item.setChecked(ThumbnailCache.isUseMediaStoreThumbnail());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.id_toggle_use_mediastorage_thumbnail) {
			// The old thumbnails are discarded and reloaded, so every folder is redrawn from the
			// newly chosen thumbnail source.
			stopThread();
			ThumbnailCache.toggleUseMediaStoreThumbnail(this);
			startThread();
		}

		return true;
	}


	// =================Dialog==================
	private static final int DIALOG_NO_IMAGE_SELECTED = 4;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_IMAGE_SELECTED:
			dialog = MemcardDialog.createDialog(this,
					R.string.memcard_no_image_selected_error_title,
					R.string.memcard_no_image_selected_error_message);
			break;
		}
		return dialog;
	}
	
	void localShowDialog(int dialogNumber) {
		// onCreateDialog builds the dialog for an id on first show; showDialog reuses it after
		// that.
		showDialog(dialogNumber);
	}

	public void cancel_button_clicked(View view) {
		this.finish();
	}

	public void next_button_clicked(View view) {
		// Moving on requires at least one selected image; otherwise the no-image dialog is shown.
		if (imageList.size() <= 0) {
			localShowDialog(DIALOG_NO_IMAGE_SELECTED);
		} else {
			Intent intent = new Intent(this,
					ConfirmWriteMemcard.class);
			intent.putStringArrayListExtra("imagelist", imageList);
			startActivityForResult(intent, ACTIVITY_TYPE_CONFIRM_COPY);
		}
	}
	

	// ===========IMAGE_GRID================
	class OnGridItemClick implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// The grid position indexes ListFolder, the same list the adapter displays.
			String albumView = ListFolder.get(position).getFolPath();
			Intent intent = new Intent(LocalFolderView.this,
					LocalImageGridView.class);
			intent.putExtra("album", albumView);
			intent.putStringArrayListExtra("imageList", imageList);
			intent.setAction("android.intent.action.VIEW");
			startActivityForResult(intent, TYPE_IMAGE_GRID);
		}

	}

}
