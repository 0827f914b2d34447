/*
 * Shows the device's MediaStore images as a grid of folders, each with a count and up to four
 * thumbnails. A background thread groups existing image files by parent directory. For each folder
 * with images, it posts the folder to LoadPhotoHandler, then builds that folder's thumbnails and
 * posts again so the grid cell is redrawn. The handler runs on the main thread and is where new
 * folders are added to ListFolder. Reloading needs stopThread before startThread, as the menu
 * toggle does, so old bitmaps are recycled and the list starts empty.
 */
package epson.print.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import epson.print.ActivityViewImage;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.ThumbnailCache;
import epson.print.Util.EPLog;
import epson.print.Util.FolderPhoto;
import epson.print.Util.Photo;
import epson.print.ui.ListAlbumAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CommonDefine is implemented so IS_MEDIAMOUNTED and DEFAULT_DIR can be used unqualified.
 */
public class AFolderPhoto extends Activity implements CommonDefine{
	protected static final String TAG = "AFolderPhoto";
	public static final String PREFS_NAME_PATH = "path_photo"; // luu gia tri vi tri thuc muc anh
	/**
	 * These values travel as msg.what to LoadPhotoHandler.
	 */
	public static final int UPDATE_DATA = 0;
	public static final int FINISH = 1;
	public static final int NOIMAGE = 2;
	public static final int UPDATE_THUMBNAIL = 3;
	
	/**
	 * Folders shown in the grid, in the order the media query first met them; OnGridItemClick
	 * indexes it directly by grid position.
	 */
	List<FolderPhoto> ListFolder = new ArrayList<FolderPhoto>(); // danh sach thong tin thumbnail anh
	ProgressBar dialog;
	/**
	 * The current worker thread; getListFolder and getAlbumImage poll its interrupted flag, so it
	 * must be assigned before the thread starts.
	 */
	Thread LoadPhoto;
	GridView gvFolderPhoto;
	ListAlbumAdapter listAlbumAdapter;
	/**
	 * Sent to ActivityViewImage on each tap and replaced by the list it returns.
	 */
	ArrayList<String> imageList = new ArrayList<String>();
	ProgressDialog mdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_album);
		// progress bar state Loading thumbnail
		dialog = (ProgressBar) findViewById(R.id.progress);
		// progress dialog state Loading images
		mdialog = new ProgressDialog(this);
		
		gvFolderPhoto = (GridView) findViewById(R.id.grv_list_album);
		
		listAlbumAdapter = new ListAlbumAdapter(this, ListFolder);
		
		gvFolderPhoto.setAdapter(listAlbumAdapter);
		
		gvFolderPhoto.setOnItemClickListener(new OnGridItemClick());
		
		// The cache is set up before startThread because the worker builds every thumbnail through
		// it.
		ThumbnailCache.initThumbnailCache(this);
		
		startThread();
		

	}

	/**
	 * Without mounted media no thread starts and the no-storage dialog is shown instead. A
	 * SecurityException from the media-mounted broadcast is logged and loading still goes ahead.
	 */
	void startThread() {
		if (IS_MEDIAMOUNTED) {
			EPLog.v("sdcard", " " + DEFAULT_DIR);
			try {
				this.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"+DEFAULT_DIR)));
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			// Any of these exceptions ends the activity. For example, a null cursor makes
			// getAlbumImage return null, and listFl.size() then throws NullPointerException here.
			LoadPhoto = new Thread(new Runnable() {
				@Override
				public void run() {
					EPLog.v("run", "thread");
					try {
						getListFolder(); //  lay ds thumbnail anh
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
				LoadPhoto.stop();
			}

		} else error_message(1);
	}
	
	/**
	 * Must run on the main thread, since it touches the adapter. join blocks until the worker
	 * notices the interrupt, which it checks only between folders and cursor rows. Queued
	 * UPDATE_DATA messages are dropped so no stale folder is added after the list is emptied.
	 */
	void stopThread()
	{
		if(LoadPhoto!=null)
		{
			try {
				LoadPhoto.interrupt();
				LoadPhoto.join();//service the interrupt by the target thread
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LoadPhoto = null;
		}
		LoadPhotoHandler.removeMessages(UPDATE_DATA);
		
		// Each non-null thumbnail is recycled before the list is cleared, so their memory is
		// released at once.
		for (FolderPhoto imageItem: ListFolder) {
    		Bitmap[] bmpArray = imageItem.getMb();
    		if (bmpArray != null) {
    			for (Bitmap bmp: bmpArray) {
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

	// Hien thi thong bao cho nguoi su dung
	private void error_message(int i) {
		// Code 1 means no storage and cannot be cancelled; code 3 means no photos. Both close the
		// activity from their button, and any other code shows nothing.
		switch (i) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.str_no_sdcard))
					.setTitle(R.string.unknow_error_title)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.str_btn_close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									AFolderPhoto.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case 3:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(getString(R.string.str_no_photo));
			builder2.setTitle(R.string.unknow_error_title);
			builder2.setPositiveButton(
					getString(R.string.str_btn_close),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AFolderPhoto.this.finish();
						}
					});
			AlertDialog dialog = builder2.create();
			dialog.show();
			break;
		}

	}
	
	//When Activity not visible, called in the order
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	//When App is killed, called in the order
	@Override
	protected void onDestroy() {
		EPLog.d(AFolderPhoto.TAG, "onDestroy in");
		stopThread();
		super.onDestroy();
	}

	// tao thumbnail anh
	private void loadImageThumbnail(FolderPhoto mfb) throws NullPointerException, FileNotFoundException, IllegalStateException, CursorIndexOutOfBoundsException, StaleDataException {
		
		// Both lookups are capped at four. Index i pairs a file name with its media id, so the two
		// lists are read in step.
		ArrayList<String> stringImage = Photo.getStringImage(mfb.getFolPath(), 4);//  luu list ten cua thumnail anh
		ArrayList<Long> idImage = Photo.getIdImage(mfb.getFolPath(), this, 4);// luu list id cua thumnail anh
		Bitmap[] mbm = new Bitmap[4];
		for (int i = 0; i < idImage.size(); i++) {
			Bitmap bitmap = null;
			try {
				// A thumbnail that fails with IOException or comes back null leaves its slot null,
				// so the adapter may receive an array with gaps.
				bitmap = ThumbnailCache.createThumbnail(stringImage.get(i), getContentResolver(), idImage.get(i));
			} catch (IOException e) {
				e.printStackTrace();				
			}
			if (bitmap != null) {
				mbm[i] = bitmap;
			}
		}
		mfb.setMb(mbm);
		// The result is posted rather than applied directly because views may only be changed on
		// the main thread.
		Message msg = LoadPhotoHandler.obtainMessage(UPDATE_THUMBNAIL, mfb);
		LoadPhotoHandler.sendMessage(msg);
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there too.
	 */
	Handler LoadPhotoHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATA:
				if (msg.obj != null) {
					ListFolder.add((FolderPhoto) msg.obj);
				}
				listAlbumAdapter.notifyDataSetChanged();
				showProgressBar(View.GONE);
				break;
			case UPDATE_THUMBNAIL:
				FolderPhoto mfb = (FolderPhoto) msg.obj;
				// The cell is found by its tag, the FolderPhoto itself. If the cell is not on
				// screen, nothing is drawn now and the adapter uses the stored bitmaps later.
				View target = (View) gvFolderPhoto.findViewWithTag(mfb);
				if(target!=null){
					listAlbumAdapter.updateBitmap (target,mfb);
				}
				break;
			case NOIMAGE:
				error_message(3);
				break;
			}
		}
	};

	private void getListFolder() throws NullPointerException, FileNotFoundException, IllegalStateException {
		
		List<FolderPhoto> listFl = getAlbumImage();
		if (listFl.size() > 0) {
			// An interrupt from stopThread ends the loop before the next folder.
			for (int i = 0; i < listFl.size() && !(LoadPhoto.isInterrupted()); i++) {
				
				try {
					FolderPhoto fp = listFl.get(i); // lay tung folder lebel
					if (fp != null) {
						LoadPhotoHandler.sendEmptyMessage(FINISH);
						if (fp.getCount() > 0) { // neu so luong anh trong folder >0 thi mới hiển thị
							// The entry is listed before its thumbnails load. UPDATE_DATA adds it
							// on the main thread, shows it at once and hides the progress bar.
							LoadPhotoHandler.sendMessage(LoadPhotoHandler.obtainMessage(UPDATE_DATA, fp));
							try{
								loadImageThumbnail(fp);
							} catch (NullPointerException ne) {
								ne.printStackTrace();
							} catch (FileNotFoundException ex) {
								ex.printStackTrace();
							} catch (IllegalStateException pex) {
								pex.printStackTrace();
							} catch (CursorIndexOutOfBoundsException ce) {
								EPLog.v("CursorIndexOutOfBoundsException","CursorIndexOutOfBoundsException");
							} catch (StaleDataException dex) {
								// A stale cursor restarts this activity with its own intent. The
								// animation is suppressed both before and after finish.
								dex.printStackTrace();
								// re create activity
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

				} catch (StringIndexOutOfBoundsException ex) {
					// A bad path substring stops the worker itself; if that call fails, the
					// activity is closed instead.
					ex.printStackTrace();
					try {
						LoadPhoto.stop();
					} catch (NullPointerException npe) {
						npe.printStackTrace();
						finish();
					} catch (SecurityException se) {
						se.printStackTrace();
						finish();
					}

				}
			}
		} else LoadPhotoHandler.sendEmptyMessage(NOIMAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EPLog.v("call", "onResume");
		// tai lai thumbnail con thieu khi thread load img da ket thuc
		try {
			// This only runs once the previous worker has ended, for example on returning from
			// ActivityViewImage. A new worker fills thumbnails for folders whose getMb is still
			// null and becomes LoadPhoto, so stopThread can interrupt it.
			if (LoadPhoto != null) {
				EPLog.v("call", "onResume" + LoadPhoto.getState());
				if (LoadPhoto.getState().equals(Thread.State.TERMINATED)) {
					Runnable r = new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i<ListFolder.size();i++) {
								if (ListFolder.get(i).getMb() == null) {
									try {
										loadImageThumbnail(ListFolder.get(i));
									} catch (CursorIndexOutOfBoundsException ce) {
										ce.printStackTrace();
									} catch (NullPointerException ne) {
										ne.printStackTrace();
									} catch (FileNotFoundException ex) {
										ex.printStackTrace();
									} catch (IllegalStateException ise) {
										ise.printStackTrace();
									} catch (StaleDataException stde){
										stde.printStackTrace();
				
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

	// show progress bar waiting load iamge
	public void showProgressBar(int value) {
		dialog.setVisibility(value);
	}

	/**
	 * Mode 0 is private mode; clear and commit empty the stored photo-path preferences
	 * synchronously.
	 */
	private void clear_shareference() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME_PATH, 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.clear();
		edit.commit();
	}
	
	private void clear_savePath_settingPhoto(){
		SharedPreferences settings = this.getSharedPreferences("strSettingPhoto", 0);	
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	
	// xóa sharference khi quay lại
	@Override
	public void onBackPressed() {
		// Both preference files are wiped before leaving, so the next visit starts without a saved
		// path or photo settings.
		clear_shareference();
		clear_savePath_settingPhoto();
		super.onBackPressed();
	}

	/**
	 * tra ve ds FolderPhoto gom cac doi tuong co thong tin ve tung thumbnail
	 * cua thumbnail anh
	 * 
	 * @throws NullPointerException 
	 * @throws IllegalStateException 
	 * @throws FileNotFoundException 
	 * **/
	private List<FolderPhoto> getAlbumImage() throws IllegalStateException, NullPointerException, FileNotFoundException {
		// Worked example: rows /sdcard/DCIM/a.jpg, /sdcard/DCIM/b.jpg and /sdcard/Pics/c.jpg give
		// DCIM with count 2 at index 0, then Pics with count 1. Rows whose file no longer exists,
		// or that Photo.IsFilePhoto rejects, are skipped.
		Cursor cc;
		FolderPhoto fob;//  luu thong tin folder, ten folder
		String[] colum = { MediaStore.Images.Media.DATA }; //  lay cot chua duong dan
		List<FolderPhoto> lf = new ArrayList<FolderPhoto>();
		int count = 1; // lưu biến thumnail của biến thumbnail 
		String folder;
		cc = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,null, null, null);
		
		if(cc== null)
			return null;
		
		// The getCount check guards the do-while, so getString is never called on an empty cursor.
		cc.moveToFirst();
		
		if(cc.getCount()>0)
		do {
			// Breaking out still reaches close, so the cursor is released when interrupted.
			if (LoadPhoto.isInterrupted()) 
				break;
			
			String namefile = cc.getString(cc.getColumnIndexOrThrow(colum[0]));
			
			if (Photo.IsFilePhoto(namefile) &&(new File(namefile)).exists()) {
				folder = namefile.substring(0, namefile.lastIndexOf("/"));
				
				// La ten thu muc
				fob = new FolderPhoto(count, folder, folder.substring(folder.lastIndexOf("/") + 1));
				
				//So sanh ten thu muc do voi ten thu muc trong danh sach hien co
				if (lf.indexOf(fob) != -1) {
					// Matching relies on FolderPhoto equality for the same folder. The new object
					// takes the old one's index with its count raised by one, so the first-seen
					// order is kept.
					fob.setCount(lf.get(lf.indexOf(fob)).getCount() + 1);
					lf.set(lf.indexOf(fob), fob);
				} else {
					lf.add(fob);
				}
			}
		} while (cc.moveToNext());
		cc.close();
		return lf;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Search is swallowed and only logged; Back goes through onBackPressed so preferences are
		// cleared. Any other key returns false.
		boolean iRet = true;

		// Touch KEYCODE_SEARCH
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_SEARCH)) {

			EPLog.e("key search", "diable");
		}
		// Touch KEYCODE_BACK
		else if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			onBackPressed();
		} else {
			iRet = false;
		}

		return iRet;
	}

	class OnGridItemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			 
			// Request code 17 ties this launch to the check in onActivityResult.
			String albumView = ListFolder.get(position).getFolPath();
			int numberImage  = ListFolder.get(position).getCount();
			Intent intent = new Intent(AFolderPhoto.this, ActivityViewImage.class);
			intent.putExtra("album", albumView );
			intent.putExtra("Number_image", numberImage );
			intent.putStringArrayListExtra("imageList", imageList);
			intent.setAction(Intent.ACTION_VIEW);
			startActivityForResult(intent,17);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// imageList is replaced only when the result carries an intent; if that intent lacks the
		// extra, imageList becomes null.
		if (requestCode == 17 && data != null) {
			imageList = data.getStringArrayListExtra("imageList");
		}	
	}
	
	//--------------------------------------------------------
	// Sub menu
	//--------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.thumbnail_settings_menu, menu);		
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.id_toggle_use_mediastorage_thumbnail);
		// The check mark mirrors the current ThumbnailCache setting each time the menu opens.
		item.setChecked(ThumbnailCache.isUseMediaStoreThumbnail());
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.id_toggle_use_mediastorage_thumbnail:
			// Stopping first recycles the old thumbnails. Restarting then rebuilds every folder
			// with the newly chosen thumbnail source.
			stopThread();
			ThumbnailCache.toggleUseMediaStoreThumbnail(this);
			startThread();
			break;
		}
		return true;
	}
}
