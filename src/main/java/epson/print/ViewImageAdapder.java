/*
 * Supplies grid cells for a list of ImageItem entries. Each cell is a RelativeLayout whose child 0
 * is an ImageView showing the item's bitmap. Once the item has been selected, child 1 is an
 * overlay ImageView showing the select_picture resource. The constructor decodes that resource
 * once, and every overlay shares the result. setImageSize should be called before cells are built,
 * because new cells take their size from it. Cells recycled through convertView keep the size they
 * were built with. The adapter keeps the caller's list object itself, so later changes to that
 * list appear on the next getView.
 */
package epson.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import epson.print.Util.EPLog;

import java.util.ArrayList;
import java.util.List;

public class ViewImageAdapder extends BaseAdapter implements CommonDefine {
    private static final String TAG = "ViewImageAdapder";
    private Context mContext;
    private List<ImageItem> myBmList = new ArrayList<ImageItem>();
    int itmW;
    int itmH;

    Bitmap selectPicture = null;

    public ViewImageAdapder(Context c,List<ImageItem> bmList) {
        mContext = c;
        myBmList = bmList;
        // inScaled false keeps the overlay at its resource pixel size whatever the screen density.
        // If decoding runs out of memory, selectPicture stays null and overlays show no image.
        BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
        bmfOptions.inPurgeable = true;
        bmfOptions.inScaled = false;
        try {
            selectPicture = BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.select_picture,
                    bmfOptions);
        } catch (OutOfMemoryError e) {
            EPLog.e(TAG, "BitmapFactory.decodeResource Error " + e.getMessage());
        }
    }

    /**
     * These pixel sizes apply only to cells created after this call; they are zero until it is
     * made.
     */
    public void setImageSize(int w, int h) {
        itmW = w;
        itmH = h;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // an Image View to Show Image
        ImageView myImageView;
        RelativeLayout myRL;

        if (convertView == null) {
            myRL = new RelativeLayout(mContext);
            myRL.setLayoutParams(new AbsListView.LayoutParams(itmW, itmH));
            myRL.setGravity(Gravity.CENTER);
        } else {
            myRL = (RelativeLayout) convertView;
        }
        // A recycled cell already holds the picture view at index 0; a fresh cell gets one added
        // here, so each cell has exactly one.
        myImageView = (ImageView) myRL.getChildAt(0);
        if (myImageView == null) {
            myImageView = new ImageView(mContext);
            myImageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            myImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            myRL.addView(myImageView, 0);
        }
        // If position is not below the list size, myBitmap stays null. The getBitmap and
        // getSelected calls below then throw NullPointerException, which is caught and logged, and
        // the cell is returned without its picture or overlay being updated.
        ImageItem myBitmap = null;
        if (myBmList.size() >= 0)
            if ( myBmList.size() > position)
                try {
                    myBitmap = myBmList.get(position);
                } catch (NullPointerException ex) {
                    EPLog.v("null pointer Exception","line 46 <> View Image Adapter");
                    ex.printStackTrace();
                    return myRL;
                }

        try {
            if (myBitmap.getBitmap() != null) {
                myImageView.setImageBitmap(myBitmap.getBitmap());
            } else
            {
                // Clearing the image and painting light gray marks an item whose thumbnail is not
                // loaded.
                myImageView.setImageBitmap(null);
                myImageView.setBackgroundColor(Color.LTGRAY);
                EPLog.v("nulll","bitmap is null");
            }
        } catch (NullPointerException ex) {
            EPLog.v("null pointer Exception","line 61 <> View Image Adapter");
            ex.printStackTrace();
        }
        try {
            ImageView imv_selector;
            // The overlay at index 1 is created only on the first selected bind. Later binds just
            // show or hide it, so a recycled cell never gains a second overlay.
            imv_selector = (ImageView) myRL.getChildAt(1);
            if (myBitmap.getSelected() != 0) {
                if (imv_selector == null) {
                    imv_selector = new ImageView(mContext);
                    try {
                        imv_selector
                                .setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                        imv_selector.setScaleType(ImageView.ScaleType.FIT_XY);
                        imv_selector.setImageDrawable(null);
                        imv_selector.setBackgroundDrawable(null);
                        imv_selector.setImageBitmap(selectPicture);
                    } catch (OutOfMemoryError e) {
                        // The overlay view is still added after an out-of-memory error, just
                        // without its image, once finalization and a collection have been
                        // requested.
                        EPLog.e(TAG, "setImageBitmap Error" + e.getMessage());
                        System.runFinalization();
                        System.gc();
                    }
                    myRL.addView(imv_selector, 1);
                } else {
                    imv_selector.setVisibility(View.VISIBLE);
                }
            } else if (myBitmap.getSelected() == 0) {
                if (imv_selector != null)
                    imv_selector.setVisibility(View.INVISIBLE);
            }
        } catch (NullPointerException ex) {
            EPLog.v("null pointer Exception","line 73 <> View Image Adapter");
            ex.printStackTrace();
        }
        return myRL;
    }

    public int getCount() {
        return myBmList.size();
    }

    public Object getItem(int position) {
        return myBmList.get(position);
    }

    public long getItemId(int position) {
        // Ids are list positions, so an item's id changes if the list is reordered.
        return position;
    }
}
