/*
 * Shows the JPEG images of one album folder as a selectable thumbnail grid and passes the chosen
 * paths on to a copy-confirmation screen or back to the caller. onCreate reads the album path and
 * the already-selected paths from the intent, sizes the grid and starts a worker thread. The
 * worker scans the media store, builds an ImageItem per matching JPEG and posts each one to
 * LoadingHandler, which adds it to listImage on the UI thread and redraws in batches. Grid clicks
 * toggle selection in listImage, imageList and count together, with a limit of 30. stopThread must
 * run before the list is rebuilt or the activity is destroyed, so the worker is joined before its
 * bitmaps are recycled.
 */
package com.epson.memcardacc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import epson.image.epsonImage;
import epson.print.CommonDefine;
import epson.print.ImageItem;
import epson.print.R;
import epson.print.ThumbnailCache;
import epson.print.Util.EPLog;
import epson.print.ViewImageAdapder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalImageGridView extends Activity implements CommonDefine,
		View.OnClickListener {
	/**
	 * Id handled by onCreateDialog, shown by nextActivity when the Next button is pressed with
	 * nothing selected.
	 */
	private static final int DIALOG_NO_IMAGE_SELECTED = 1;

	// Activity type
	static final int ACTIVITY_TYPE_CONFIRM_COPY = 1;

	private File album;

	/**
	 * Grid items backing imageAdapter; only the UI thread changes it, through LoadingHandler, the
	 * click handler and stopThread.
	 */
	private List<ImageItem> listImage = new ArrayList<ImageItem>();
	private ViewImageAdapder imageAdapter;
	private GridView grv_image;
	private Button btn_next;
	private TextView tv_albumName;
	private Thread loadThread;
	/**
	 * Full paths of the selected images; it starts as the list passed in the intent and is
	 * returned under the same key by localSetResult.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();
	/**
	 * Number of selected images, kept equal to imageList.size(); the click handler stops new
	 * selections once it reaches 30.
	 */
	int count = 0;
	int imageInAlbum = 0;
	ArrayList<String> restore = new ArrayList<String>();
	boolean runThread_loadImage = false;
	boolean is_mark_all = true;
	boolean is_unMark_all = false;
	private epsonImage mEpsonImage = new epsonImage();
	private int oldOrientation = -1;

    private TextView mSelectImageNumText;
    private static final String TAG = "LocalImageGridView";

	public final static int BACKONACTIVITY = 1;
	public final static int UPDATE = 0;
	public final static int RESULT_BACK_TO_MEMCARD_TOP = 1;
	public final static String PATH_SAVE = "path_save";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memcard_gridview);
        mSelectImageNumText = (TextView)findViewById(R.id.textSelectedNum);

		if (CommonDefine.IS_MEDIAMOUNTED) {
			Bundle mBundle = this.getIntent().getExtras();
			// The extras must hold "album" and "imageList"; this code does not handle a missing
			// bundle.
			album = new File(mBundle.getString("album"));
			imageList = getIntent().getExtras().getStringArrayList("imageList");
			tv_albumName = (TextView) findViewById(R.id.tv_title);
			tv_albumName.setText(album.getName());
			count = imageList.size();
			imageInAlbum = mBundle.getInt("Number_image");
			btn_next = (Button) findViewById(R.id.btn_next);
			btn_next.setEnabled(true);
			btn_next.setTextColor(Color.WHITE);
			btn_next.setOnClickListener(this);
			imageAdapter = new ViewImageAdapder(this, listImage);
			grv_image = (GridView) findViewById(R.id.grv_album_contain);
			Display dp = getWindowManager().getDefaultDisplay();
			EPLog.i("GridDebug", "dp.w = " + dp.getWidth() + " / dp.h = " + dp.getHeight());

			// larger thumbnails on high-resolution displays
			if ( (dp.getWidth() * dp.getHeight()) >= (1024*600) ) {
				imageAdapter.setImageSize(150, 150);
				grv_image.setColumnWidth(150);
			} else {
				imageAdapter.setImageSize(96, 96);
				grv_image.setColumnWidth(96);
			}
			grv_image.setAdapter(imageAdapter);
			grv_image.setOnItemClickListener(new OnGridItamClick());
			// The thumbnail cache is set up before startThread, because the worker calls
			// ThumbnailCache.createThumbnail.
			ThumbnailCache.initThumbnailCache(this);
			updateSelectNumber();
			startThread();
		} else {
			// With no mounted media there is nothing to show, so the only action is a
			// non-cancelable dialog whose button closes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.str_no_sdcard))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.str_btn_close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									LocalImageGridView.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	void startThread() {
		try {
			// Any of the loader's NullPointerException or FileNotFoundException closes the
			// activity rather than leaving a partly filled grid.
			loadThread = new Thread() {
				public void run() {
					runThread_loadImage = true;
					try {
						LoadImage();
					} catch (NullPointerException e) {
						e.printStackTrace();
						LocalImageGridView.this.finish();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						LocalImageGridView.this.finish();
					}
				}
			};
			runThread_loadImage = true;
			loadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			LocalImageGridView.this.finish();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            LocalImageGridView.this.finish();
		}

	}

	/**
	 * Join before recycling, then drop the items the worker sent that are not yet in listImage.
	 */
	void stopThread() {
		if (loadThread != null) {
			try {
				loadThread.interrupt();
				loadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			loadThread = null;
		}
		// The worker has exited after the join, so this pending-message removal leaves no UPDATE
		// that could add an item after the clear below.
		LoadingHandler.removeMessages(UPDATE);
		for(ImageItem imageItem:listImage) {
			Bitmap bmp = imageItem.getBitmap();
			if (bmp != null) {
				bmp.recycle();
			}
		}
		listImage.clear();
		System.gc();
	}

	// get image (images) form folder
	private void LoadImage() throws NullPointerException, FileNotFoundException {
		Bitmap bm;
		listImage.clear();
		// The album's absolute path is compared, ignoring case, with each image's parent
		// directory; /sdcard/DCIM/Camera/a.jpg has parent /sdcard/DCIM/Camera.
		String NameAlbum = album.getAbsolutePath();
		String orderBy = android.provider.MediaStore.Images.Media.DATE_MODIFIED
				+ " DESC";
		// Queries every external image, newest modified first, so the grid fills in that order;
		// the album filter is applied row by row below.
		Cursor cc1 = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
				orderBy);
		cc1.moveToFirst();
		System.gc();
		if (cc1.getCount() > 0) {
			do {
				// Checked each row so that stopThread's interrupt ends the scan at the next row.
				if (!loadThread.isInterrupted()) {
					bm = null;
					ImageItem ii = null;
	       	        int bSelected = 0;

					String nameImage = cc1.getString(cc1
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					if( nameImage == null ) {
                        // In a do-while, continue goes on to moveToNext, so rows without a path or
                        // without a slash are skipped, not the end of the scan.
                        continue;
                    }
					int last_slach_pos = nameImage.lastIndexOf( "/" );
					if( last_slach_pos == -1 ) {
	       	            EPLog.w(TAG,"Illegal nameImage = " + nameImage);
	       	            continue;
					}
					String subImage = nameImage.substring(0,last_slach_pos);
					if (subImage.equalsIgnoreCase(NameAlbum)) {

							//Check image file .jpg only
							if(MemcardUtil.isJpegFile(cc1.getString(cc1.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))))
							{
								try {
									// On IOException bm stays null and the item is still added
									// with no thumbnail.
									bm = ThumbnailCache.createThumbnail(nameImage,
											getContentResolver(),
											cc1.getLong(cc1
													.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
								} catch (IOException e) {
									e.printStackTrace();
								}
								// get selected
								for (int j = 0; j < imageList.size(); j++) {
									if (imageList.get(j).equals(
											nameImage)) {
										bSelected = 1;
										break;
									}
								}

								ii = new ImageItem(
										bm,
										bSelected,
										cc1.getString(cc1
												.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
								// The item is added to listImage on the UI thread, which the
								// grid and the click handler read it from.
								LoadingHandler.obtainMessage(UPDATE, ii).sendToTarget();
								
							}

					}
				} else {
					break;
				}
			} while (cc1.moveToNext());
			// The empty UPDATE redraws the last batch; with 23 items the handler redraws at 10 and
			// 20, and this message shows the last 3.
			LoadingHandler.sendEmptyMessage(UPDATE);
			runThread_loadImage = false;
			cc1.close();
		} else // has no image
		{
			// With zero rows in the media store nothing can be shown, so the activity finishes.
			if (loadThread != null) {
				do {
					try {
						loadThread.stop();
					} catch (Exception e) {
					}
				} while (Thread.interrupted());
			}
			finish();
		}
	}

	/**
	 * Runs on the UI thread. UPDATE adds the loaded item it carries, if any, and redraws the grid,
	 * and message 4 shows the selection-limit dialog.
	 */
	Handler LoadingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A message carrying an item adds it, but redraws only when the list size is a
			// multiple of 10; an empty UPDATE always redraws.
			case UPDATE:
				if (msg.obj != null) {
					listImage.add((ImageItem) msg.obj);
					// show dynamic
					if (listImage.size() % 10 != 0) {
						break;
					}
				}
				try {
					imageAdapter.notifyDataSetChanged();
				} catch (NullPointerException e) {
					e.printStackTrace();
					LocalImageGridView.this.finish();
				}
				break;
			// Sent by the click handler when a new image is picked while 30 are already selected.
			case 4:
				viewDiaglog();
			
			}
		}
	};

	private void viewDiaglog() {

		new AlertDialog.Builder(this)

		.setMessage(getString(R.string.max_image))

		.setNegativeButton(getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the grid so that any selection change is shown when the activity returns to the
		// foreground.
		LoadingHandler.sendEmptyMessage(UPDATE);

	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
		runThread_loadImage = false;

	}

	@Override
	protected void onDestroy() {
		EPLog.d(TAG,"onDestroy in");

		// Runs stopThread first, so the worker is joined and the thumbnails are recycled before
		// the activity is torn down.
		stopThread();
		super.onDestroy();
	}

	/**
	 * Returns the current selection to the caller with result code 18.
	 */
	void localSetResult() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("imageList", imageList);
		setResult(18, intent);
	}

	public void onBackPressed() {
		localSetResult();
		finish();
	}

	/**
	 * Reads only the bounds of an existing file; if that gives no positive size, for example a
	 * missing or undecodable file, it asks mEpsonImage to fill the array. A null url shows an
	 * error toast and returns {0, 0}.
	 */
	private int[] getSizeImage(String url) {
		int[] size = new int[2];

		if (url != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			File fileChk = new File(url);
			if (fileChk.exists() && fileChk.isFile()) {
				BitmapFactory.decodeFile(url, opts);
			} else {
				opts.outHeight = 0;
				opts.outWidth = 0;
			}

			if (opts.outWidth > 0 && opts.outHeight > 0) {
				size[0] = opts.outWidth;
				size[1] = opts.outHeight;
			} else {
				if (mEpsonImage == null) {
					mEpsonImage = new epsonImage();
				}
				
				if (mEpsonImage != null) {
					mEpsonImage.epsmpGetImageSize2(url, size);
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.error),
					Toast.LENGTH_SHORT).show();
		}
		return size;
	}

	/**
	 * True only when the width is larger than the height, so a square or unreadable image, sized
	 * {0, 0}, counts as not landscape.
	 */
	private boolean is_photo_landscap(String url) {
		int[] size = getSizeImage(url);
		if (size[0] > size[1])
			return true;
		else
			return false;
	}

	private void nextActivity() {

		// The selection goes to ConfirmWriteMemcard under the key "imagelist", and its reply
		// arrives in onActivityResult.
		if( imageList.size() > 0 ) {
			Intent intent = new Intent(this, ConfirmWriteMemcard.class);
			intent.putStringArrayListExtra("imagelist", imageList);
			System.gc();
			startActivityForResult(intent, ACTIVITY_TYPE_CONFIRM_COPY);
		} else {
			showDialog(DIALOG_NO_IMAGE_SELECTED);
		}

	}

	private void updateSelectNumber() {
		// A count of zero shows the no-selection title; otherwise the photo_selected format string
		// gets the count.
		if (count <= 0) {
            mSelectImageNumText.setText(getResources().getString(R.string.memcard_no_image_selected_error_title));
        } else {
            mSelectImageNumText.setText(String.format(getResources().getString(R.string.photo_selected), count));
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result code of 1, the value of both ACTIVITY_TYPE_CONFIRM_COPY and
		// RESULT_BACK_TO_MEMCARD_TOP, is passed up and closes this screen too; other codes keep
		// the grid open.
		switch (resultCode) {
		case ACTIVITY_TYPE_CONFIRM_COPY:
			switch (resultCode) {
			case RESULT_BACK_TO_MEMCARD_TOP:
				setResult(RESULT_BACK_TO_MEMCARD_TOP);
				finish();
				break;
			default:
				break;
			}
			break;
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_next:
			nextActivity();
			break;
		}

	}

	class OnGridItamClick implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// Below the limit a click toggles the item; at the limit an unselected item only shows
			// the limit dialog, while a selected one can still be cleared.
			if (count < 30) {
				if (listImage.get(position).getSelected() == 0) {
					listImage.get(position).setSelected(1);
					// listImage, imageList and count change together so that the grid flag, the
					// returned paths and the counter stay in step.
					imageList.add(listImage.get(position).getPath());
					count++;
					btn_next.setEnabled(true);
					btn_next.setTextColor(Color.WHITE);
					EPLog.v("count ", "count  + " + count);
				} else {
					listImage.get(position).setSelected(0);
					imageList.remove(listImage.get(position).getPath());
					count--;
					is_mark_all = true;

				}

			} else {
				if (listImage.get(position).getSelected() == 0) {
					is_mark_all = false;
					is_unMark_all = true;
					LoadingHandler.sendEmptyMessage(4);
				} else {
					listImage.get(position).setSelected(0);
					count--;
					imageList.remove(listImage.get(position).getPath());
					is_mark_all = true;
				}

			}
            updateSelectNumber();
			try{
			// Redraws at once so the changed check mark shows, since this message has no item
			// attached.
			LoadingHandler.sendEmptyMessage(UPDATE);
			}
			catch (OutOfMemoryError ex)
			{
				ex.printStackTrace();
			}

		}

	}

	
	/**
	 * True when any loaded item has a selected flag of 1; an empty list gives false.
	 */
	public boolean isAnySelected(){
		Iterator<ImageItem> selectedItor = listImage.iterator(); 
		while ( selectedItor.hasNext() ){ 
			if( selectedItor.next().getSelected()==1){ 
				return true; 
			}
			
        }
		
		return false;
	}

	// disable hard key search; the back key returns the selection
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the search and back keys are reported as handled; all other keys return false.
		boolean bprocess = false;

		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_SEARCH)) {

			EPLog.e("press key search", "diable hard key search");
			bprocess = true;
		} else if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			onBackPressed();
			bprocess = true;
		}
		return bprocess;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		float maxTextWidth = 0;
		float newTextSize = 0;
		
		super.onWindowFocusChanged(hasFocus);
		Display display = this.getWindowManager().getDefaultDisplay();

		// The title is resized only on the first focus change and after the orientation changes,
		// not on every focus change.
		if (display.getOrientation() != oldOrientation) {
			oldOrientation = display.getOrientation();
			TextView textView = (TextView) this.findViewById(R.id.tv_title);
			// Estimates the title width as character count times text size; 20 characters at 30px
			// gives 600, and in a 400px view the scale is 0.667 and the new size 20px.
			float textWidth = textView.getText().length() * textView.getTextSize();
			EPLog.d("IprintHome", "photo text width = " + textWidth);
			maxTextWidth = (textWidth > maxTextWidth) ? textWidth : maxTextWidth;
			
			int TextViewWidth = textView.getWidth();
			float scale;
			EPLog.d("IprintHome", "maxTextWidth = " + maxTextWidth);
			EPLog.d("IprintHome", "TextViewWidth = " + TextViewWidth);
			if (maxTextWidth > TextViewWidth) {
				scale = (float) (TextViewWidth) / maxTextWidth;
				newTextSize = scale * textView.getTextSize();
				EPLog.d("IprintHome", "width: scale = " + scale);
				EPLog.d("IprintHome", "width; newTextSize = " + newTextSize);
				((TextView) this.findViewById(R.id.tv_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
			}
			
			// Limits the text size to the title height less a 20dp margin, with 0.5 added for
			// rounding; at density 2 and height 100px the limit is 59.5px.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			TextView btn_next_text = (TextView) this.findViewById(R.id.tv_title);
			float btnNextTextHeight = btn_next_text.getHeight()
					- (20f * dm.density + 0.5f);
			
			// newTextSize is still 0 unless the width step shrank the title, so this step normally
			// runs only after that one.
			if (newTextSize > btnNextTextHeight) {
				scale = (float) (btnNextTextHeight) / newTextSize;
				newTextSize = scale * newTextSize;
				EPLog.d("IprintHome", "height: scale = " + scale);
				EPLog.d("IprintHome", "height: newTextSize = " + newTextSize);
				((TextView) this.findViewById(R.id.tv_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
			}
			System.gc();
		}

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        //we must override this function and create menu to make onOptionsItemSelected work
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.thumbnail_settings_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem item = menu.findItem(R.id.id_toggle_use_mediastorage_thumbnail);
        // The check mark is set from the cache each time the menu opens, so it shows the current
        // thumbnail source.
        item.setChecked(ThumbnailCache.isUseMediaStoreThumbnail());
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.id_toggle_use_mediastorage_thumbnail){
            // The old worker is stopped and its bitmaps are freed first, then the empty grid is
            // redrawn; only after that does the thumbnail source switch and the load restart from
            // scratch.
            stopThread();
            LoadingHandler.sendEmptyMessage(UPDATE);
            ThumbnailCache.toggleUseMediaStoreThumbnail(this);
            startThread();
        }
        
        return true;
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id){
        // Only DIALOG_NO_IMAGE_SELECTED builds a dialog; any other id returns null.
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_NO_IMAGE_SELECTED:
                dialog = MemcardDialog.createDialog(this, R.string.memcard_no_image_selected_error_title, R.string.memcard_no_image_selected_error_message);
                break;
                
            default:    
        }
        return dialog;
    }    
    public void cancel_btn_clicked( View view )
    {
        // Result code 1 with no intent, the same value as RESULT_BACK_TO_MEMCARD_TOP, so no
        // selection is returned.
        setResult(1);
        this.finish();
    }

    public void back_button_clicked( View view )
    {
        // Returns the selection the same way as the back key before closing.
        this.localSetResult();
        this.finish();
    }
}
