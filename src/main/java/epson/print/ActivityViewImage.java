/*
 * Shows the photos of one album folder as a grid of thumbnails the user can select, and collects
 * the chosen file paths. onCreate reads the album path and any already chosen paths from the
 * intent, sizes the grid cells by screen area, and starts a background loader. The loader walks
 * the media store newest first, builds a thumbnail for each photo that sits directly in the
 * folder, and posts it to LoadingHandler, which adds it to the grid on the UI thread. Grid taps
 * add or remove paths in imageList and count, up to 30 photos. The Next button passes imageList to
 * ActivityViewImageSelect under request 17, and the result from that screen either refreshes the
 * marks or sends the list back to this activity's caller.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import epson.image.epsonImage;
import epson.print.Util.EPLog;
import epson.print.Util.Photo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityViewImage extends Activity implements CommonDefine, OnClickListener {

    public static final int BACKONACTIVITY = 1;
    public static final String PATH_SAVE = "path_save";
    private static final String TAG = "ActivityViewImage";
    public static final int UPDATE = 0;
    /**
     * Grid items, one per loaded photo, in the order the loader found them. The adapter is built
     * over this same list, so a grid position indexes it directly in OnGridItamClick and
     * onActivityResult.
     */
    private List<ImageItem> listImage = new ArrayList<ImageItem>();
    private GridView grv_image;
    private ViewImageAdapder imageAdapter;
    private Button btn_next;
    private File album;
    private TextView tv_albumName;// title name album
    /**
     * Absolute paths of the selected photos. It starts as the intent's "imageList" extra, and it
     * is the list handed back to the caller or passed on to the next screen.
     */
    private ArrayList<String> imageList = new ArrayList<String>();
    /**
     * count follows imageList.size() as taps change the selection and is compared with the
     * 30-photo limit. imageInAlbum comes from the "Number_image" extra.
     */
    int count = 0, imageInAlbum = 0;
    ArrayList<String> restore = new ArrayList<String>();

    boolean runThread_loadImage = false;
    boolean is_mark_all = true, is_unMark_all = false;

    private Thread loadThread;

    private epsonImage mEpsonImage = new epsonImage();
    /**
     * Starts at -1 so that the first focus change always counts as a new orientation and the title
     * is fitted once at startup.
     */
    private int oldOrientation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_album_detail);
        // When IS_MEDIAMOUNTED is false, no grid or loader is set up. The activity only shows a
        // dialog whose button finishes it.
        if (IS_MEDIAMOUNTED) {
            Bundle mBundle = getIntent().getExtras();
            album = new File(mBundle.getString("album"));// get Data album
            imageList = getIntent().getExtras().getStringArrayList("imageList");
            tv_albumName = (TextView) this.findViewById(R.id.tv_title);
            tv_albumName.setText(album.getName());
            count = imageList.size();
            imageInAlbum = mBundle.getInt("Number_image");
            btn_next = (Button) this.findViewById(R.id.btn_next);
            // With no paths chosen beforehand, Next starts disabled and grey until the first tap
            // selects a photo.
            if (count == 0) {
                btn_next.setEnabled(false);
                btn_next.setTextColor(Color.GRAY);
            }
            btn_next.setOnClickListener(this);

            imageAdapter = new ViewImageAdapder(this, listImage);
            grv_image = (GridView) this.findViewById(R.id.grv_album_contain);

            Display dp = getWindowManager().getDefaultDisplay();
            EPLog.i("arai", "dp.w = " + dp.getWidth() + " / dp.h = " + dp.getHeight());
            // Cells are chosen by pixel area against 1024*600 = 614400. For example, 1280x800
            // gives 1024000 and 150 px cells, while 800x480 gives 384000 and 96 px cells.
            if (dp.getWidth() * dp.getHeight() >= (1024 * 600)) {
                imageAdapter.setImageSize(150, 150);
                grv_image.setColumnWidth(150); // larger screens
            } else {
                imageAdapter.setImageSize(96, 96);
                grv_image.setColumnWidth(96);
            }
            grv_image.setAdapter(imageAdapter);
            grv_image.setOnItemClickListener(new OnGridItamClick());

            // The cache is set up before startThread because the loader calls
            // ThumbnailCache.createThumbnail for every matching photo.
            ThumbnailCache.initThumbnailCache(this);
            startThread();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.str_no_sdcard))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.str_btn_close),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityViewImage.this.finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds the loader thread, assigns it to loadThread and only then starts it, because
     * LoadImage polls loadThread.isInterrupted(). Errors while starting the thread, and a
     * NullPointerException or FileNotFoundException inside it, finish the activity.
     */
    void startThread() {
        try {
            loadThread = new Thread() {
                public void run() {
                    runThread_loadImage = true;

                    try {
                        LoadImage();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        finish();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            };

            runThread_loadImage = true;
            loadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            finish();
        }
    }

    /**
     * Interrupts the loader and joins it before recycling, then drops the items it sent that are
     * not yet in listImage. Afterwards listImage is empty and no loader is running.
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
        LoadingHandler.removeMessages(UPDATE);

        for (ImageItem item : listImage) {
            Bitmap bmp = item.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
        }
        listImage.clear();

        System.gc();
    }

    /**
     * Runs on the loader thread. It queries every external image ordered by DATE_MODIFIED
     * descending and keeps rows whose parent directory equals the album path, ignoring case, so
     * only direct children count. With album /sdcard/DCIM/Camera, the file
     * /sdcard/DCIM/Camera/a.jpg is kept, but /sdcard/DCIM/Camera/sub/b.jpg has parent .../sub and
     * is skipped.
     */
    private void LoadImage() throws NullPointerException, FileNotFoundException {
        listImage.clear();

        String NameAlbum = album.getAbsolutePath();
        String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        Cursor cc1 = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, orderBy);

        // The cursor is moved to the first row before the count check. An empty result is handled
        // in the else branch below.
        cc1.moveToFirst();
        System.gc();
        if (cc1.getCount() > 0) {
            // The loop ends at the last row, or earlier once stopThread interrupts this thread.
            while (loadThread.isInterrupted() == false) {
                Bitmap bm = null;

                String nameImage = cc1.getString(cc1.getColumnIndexOrThrow(Media.DATA));

                if (nameImage != null) {
                    // A path with no slash has no directory to compare, so it is logged and
                    // skipped.
                    int lastSlashPos = nameImage.lastIndexOf("/");
                    if (lastSlashPos != -1) {
                        String subImage = nameImage.substring(0, lastSlashPos);
                        if (subImage.equalsIgnoreCase(NameAlbum)) {
                            if (Photo.IsFilePhoto(cc1.getString(cc1
                                    .getColumnIndexOrThrow(Media.DATA)))) {
                                // If createThumbnail throws IOException, bm stays null and the
                                // item is still posted, without a bitmap.
                                try {
                                    bm = ThumbnailCache.createThumbnail(nameImage,
                                            getContentResolver(),
                                            cc1.getLong(cc1.getColumnIndexOrThrow(Media._ID)));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // An item starts marked (1) when its path is already in imageList,
                                // so photos chosen earlier show as selected. The check is a linear
                                // scan of imageList for each photo.
                                int bSelected = 0;
                                for (int j = 0; j < imageList.size(); j++) {
                                    if (imageList.get(j).equals(nameImage)) {
                                        bSelected = 1;
                                        break;
                                    }
                                }
                                ImageItem ii = new ImageItem(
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
                        EPLog.w(TAG, "Illegal nameImage = " + nameImage);
                    }
                }
                if (cc1.moveToNext() == false) {
                    break;
                }
            }
            // This message carries no item, so it forces a refresh for the last items that did not
            // reach a multiple of 10. For example, with 23 photos the grid refreshes at 10 and 20,
            // and this message shows the last 3.
            LoadingHandler.sendEmptyMessage(0);
            runThread_loadImage = false;
            cc1.close();
        } else {
            // When the media store holds no images at all, the loader tries to stop itself and the
            // activity finishes without showing a grid.
            if (loadThread != null) {
                do {
                    try {
                        loadThread.stop();
                    } catch (Exception e) {
                    }
                } while (Thread.interrupted() == true);
            }

            finish();
        }

    }

    /**
     * Shows the limit message for message 4. Its OK listener is empty, so pressing it only
     * dismisses the dialog.
     */
    private void viewDiaglog() {
        AlertDialog.Builder alert_bulider = new AlertDialog.Builder(this);
        AlertDialog alertdialog = alert_bulider.setMessage(getString(R.string.max_image))
                .setNegativeButton(getString(R.string.str_ok),
                        Dialog_max_Image_Clicked).create();
        alertdialog.show();
    }

    DialogInterface.OnClickListener Dialog_max_Image_Clicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
    };

    /**
     * Created on the UI thread, so handleMessage runs there even when the loader sends the
     * message. 0 (UPDATE) adds the loaded item it carries, if any, and refreshes the grid, and 4
     * shows the 30-photo limit dialog.
     */
    Handler LoadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPDATE:
                    if (msg.obj != null) {
                        listImage.add((ImageItem) msg.obj);
                        // The grid is refreshed every 10 loaded items, not on each one, which
                        // limits UI work while loading.
                        if ((listImage.size() % 10) != 0) {
                            break;
                        }
                    }
                    try {
                        imageAdapter.notifyDataSetChanged();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        finish();
                    }

                    break;
                case 4:
                    // notice that the maximum number of images is selected
                    viewDiaglog();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // An UPDATE with no item just refreshes the grid, so selection marks changed while the
        // activity was hidden are redrawn.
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
        EPLog.d(TAG, "onDestroy in");
        stopThread();
        super.onDestroy();
    }

    /**
     * Returns the current selection to the caller under result code 18, whether or not it changed,
     * and closes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("imageList", imageList);
        setResult(18, intent);
        finish();
    }

    private int get_count_photo()// get number max of image in Shared
    // Preferences
    {
        SharedPreferences setting_to_new = getSharedPreferences("strSettingPhotoNumber",
                MODE_PRIVATE);
        int countphoto = setting_to_new.getInt("number_image", 0);
        return countphoto;
    }

    /**
     * Returns {width, height} in pixels. It first tries a bounds-only BitmapFactory decode, which
     * reads the header without allocating pixels. When the file is missing or BitmapFactory
     * reports no size, it asks epsonImage instead. For a null url it shows an error toast and
     * returns {0, 0}.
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
                // file does not exist, fall back to epsonImage
                opts.outHeight = 0;
                opts.outWidth = 0;
            }
            if ((opts.outWidth > 0) && (opts.outHeight > 0)) {
                size[0] = opts.outWidth;
                size[1] = opts.outHeight;
            } else { // Bitmap factory can not handle this image file
                if (mEpsonImage == null) {
                    mEpsonImage = new epsonImage();
                }
                if (mEpsonImage != null) {
                    mEpsonImage.epsmpGetImageSize2(url, size);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        return size;
    }

    private boolean is_photo_landscap(String url) {
        int[] size = getSizeImage(url);
        // Landscape only when width is strictly greater than height. A 1000x1000 photo counts as
        // not landscape.
        return (size[0] > size[1]) ? true : false;
    }

    /**
     * Greys Next and opens the selection screen with request code 17, the code onActivityResult
     * checks. With nothing selected it shows a toast instead.
     */
    private void nextActivity() {
        if (imageList.size() > 0) {
            btn_next.setTextColor(Color.GRAY);
            Intent intent = new Intent(this, ActivityViewImageSelect.class);
            intent.putStringArrayListExtra("imageList", imageList);
            System.gc();
            startActivityForResult(intent, 17);
        } else {
            Toast.makeText(this, getString(R.string.no_image), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 17 from nextActivity is handled. data is read without a null check.
        if ((requestCode == 17)) {
            imageList = data.getStringArrayListExtra("imageList");
            count = imageList.size();
            switch (resultCode) {
                // Result 18 keeps this screen open: marks are rebuilt from the returned list and
                // Next is set by count. The return statement skips the selection reset at the end
                // of the method.
                case 18:
                    try {
                        btn_next.setEnabled(true);
                        // All marks are cleared first, then each item whose path is in the
                        // returned list is marked again. For example, a returned list [a, c] over
                        // a grid of a, b, c marks the first and third items.
                        for (int i = 0; i < listImage.size(); i++) {
                            listImage.get(i).setSelected(0);
                        }
                        for (int i = 0; i < listImage.size(); i++) {
                            for (int j = 0; j < imageList.size(); j++) {
                                if (imageList.get(j).equals(listImage.get(i).getPath())) {
                                    listImage.get(i).setSelected(1);
                                    break;
                                }
                            }
                        }
                        if (count <= 0) {
                            btn_next.setEnabled(false);// case photos selected
                                                       // remove
                            btn_next.setTextColor(Color.GRAY);
                        } else {
                            btn_next.setEnabled(true);
                            btn_next.setTextColor(Color.WHITE);
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();

                        finish();

                        imageList.clear();
                        count = 0;
                        is_mark_all = true;
                        is_unMark_all = false;

                        for (int i = 0; i < listImage.size(); i++) {
                            listImage.get(i).setSelected(0);
                        }
                    }
                    return;
                // Result 22 passes the returned list straight to this activity's caller under code
                // 18 and finishes. Execution then continues to the reset below.
                case 22:
                    try {
                        count = imageList.size();
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("imageList", imageList);
                        setResult(18, intent);
                        finish();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();

                        imageList.clear();
                        count = 0;
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("imageList", imageList);
                        setResult(18, intent);
                        finish();

                        for (int i = 0; i < listImage.size(); i++) {
                            listImage.get(i).setSelected(0);
                        }
                    }
                    break;
            }
            // Reached after result 22 and for any other result code. The selection is emptied and
            // all grid marks are cleared.
            imageList.clear();
            count = 0;
            is_mark_all = true;
            is_unMark_all = false;

            for (int i = 0; i < listImage.size(); i++) {
                listImage.get(i).setSelected(0);
            }
        }
    }

    private void clear_savePath_settingPhoto() {
        SharedPreferences settings = getSharedPreferences("strSettingPhoto", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:

                // Next is disabled before the screen switch so that repeated taps are ignored.
                // onActivityResult enables it again for result 18.
                btn_next.setEnabled(false);
                nextActivity();
                break;
        }

    }

    /**
     * Below 30 selected photos, a tap toggles the item's mark and its path in imageList. At 30,
     * tapping an unmarked item posts message 4 to show the limit dialog and adds nothing, but
     * tapping a marked item still deselects it. For example, at count 30 a tap on a marked photo
     * brings count to 29, and the next unmarked tap is accepted.
     */
    class OnGridItamClick implements OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (count < 30) {

                if (listImage.get(position).getSelected() == 0) {
                    listImage.get(position).setSelected(1);

                    imageList.add(listImage.get(position).getPath());

                    count++;
                    btn_next.setEnabled(true);
                    btn_next.setTextColor(Color.WHITE);

                    EPLog.v("count ", "count  + " + count);
                } else {

                    listImage.get(position).setSelected(0);
                    // remove(Object) drops the first entry equal to this path.
                    imageList.remove(listImage.get(position).getPath());

                    count--;

                    if (count == 0) {
                        btn_next.setEnabled(false);
                        btn_next.setTextColor(Color.GRAY);
                    }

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

                    if (count == 0) {
                        btn_next.setEnabled(false);
                        btn_next.setTextColor(Color.GRAY);
                    }
                    imageList.remove(listImage.get(position).getPath());

                    is_mark_all = true;
                }
            }

            try {
                // Refreshes the grid so that the changed mark appears at once.
                LoadingHandler.sendEmptyMessage(UPDATE);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * True as soon as any loaded grid item is marked 1. Paths in imageList whose items are not
     * loaded yet are not seen.
     */
    public boolean isAnySelected() {
        for (Iterator<ImageItem> selectedItor = listImage.iterator(); selectedItor.hasNext();) {
            if (selectedItor.next().getSelected() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * On key down, the search key is swallowed and the back key goes through onBackPressed. Any
     * other key returns false without calling the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bDispatch = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // hard key
            switch (keyCode) {

                case KeyEvent.KEYCODE_SEARCH:
                    EPLog.e("press key search", "diable hard key search");
                    bDispatch = true;
                    break;

                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    bDispatch = true;
                    break;
            }

        }
        return bDispatch;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        float maxTextWidth = 0;
        float newTextSize = 0;

        Display display = getWindowManager().getDefaultDisplay();
        // The title is refitted only when the display rotation differs from the last one seen.
        // oldOrientation starting at -1 makes the first call always qualify.
        if (display.getOrientation() != oldOrientation) { // orientation change
                                                          // detected
            oldOrientation = display.getOrientation();

            TextView textView = (TextView) (this.findViewById(R.id.tv_title));
            // Width is estimated as character count times text size in pixels. For example, 20
            // characters at 30 px give 600. In a 400 px wide view the scale is about 0.667, giving
            // a new size of 20 px.
            float textWidth = textView.getText().length() * textView.getTextSize();
            EPLog.d("IprintHome", "photo text width = " + textWidth);
            if (textWidth > maxTextWidth)
                maxTextWidth = textWidth;

            int textViewWidth = textView.getWidth();
            EPLog.d("IprintHome", "maxTextWidth = " + maxTextWidth);
            EPLog.d("IprintHome", "TextViewWidth = " + textViewWidth);
            if (maxTextWidth > textViewWidth) {
                float scale = (float) textViewWidth / maxTextWidth;
                newTextSize = textView.getTextSize() * scale;
                EPLog.d("IprintHome", "width: scale = " + scale);
                EPLog.d("IprintHome", "width; newTextSize = " + newTextSize);
                ((TextView) findViewById(R.id.tv_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }

            // The height pass uses the view height minus 20 dp converted to pixels: with density
            // 2, a 60 px view leaves 60 - 40.5 = 19.5. Because newTextSize stays 0 unless the
            // width pass shrank the text, this pass only trims text already shrunk, for example
            // from 20 px down to 19.5 px.
            textView = (TextView) (this.findViewById(R.id.tv_title));
            float textViewHeight = textView.getHeight();
            float scale = getResources().getDisplayMetrics().density;
            textViewHeight -= (20 * scale + 0.5f); // 10dp padding top&bottom
            if (newTextSize > textViewHeight) {
                float scaleheight = textViewHeight / newTextSize;
                newTextSize = newTextSize * scaleheight;
                EPLog.d("IprintHome", "height: scale = " + scaleheight);
                EPLog.d("IprintHome", "height: newTextSize = " + newTextSize);
                ((TextView) findViewById(R.id.tv_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }

            System.gc();
        }
    }

    // Options menu to toggle whether thumbnails come from the media store
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thumbnail_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check mark is read from ThumbnailCache each time the menu opens, so it matches the
        // current setting.
        MenuItem item = menu.findItem(R.id.id_toggle_use_mediastorage_thumbnail);
        item.setChecked(ThumbnailCache.isUseMediaStoreThumbnail());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_toggle_use_mediastorage_thumbnail:
                // reload the thumbnails with the new setting
                stopThread();
                LoadingHandler.sendEmptyMessage(0);
                ThumbnailCache.toggleUseMediaStoreThumbnail(this);
                startThread();
                break;
        }
        return true;
    }
}
