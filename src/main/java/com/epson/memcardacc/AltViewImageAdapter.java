/*
 * Adapter that draws a list of ImageItem thumbnails in fixed-size grid cells and lays a shared
 * selection-mark bitmap over items whose selected value is nonzero. Callers fill the list with
 * add, set the cell size with setImageSize before cells are created, and call recycleBitmap when
 * the bitmaps are done with. Each cell is a RelativeLayout whose child 0 is the thumbnail and
 * whose child 1 is the selection overlay, created on first need. Reused cells keep both children,
 * and the overlay is only shown or hidden.
 */
package com.epson.memcardacc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import epson.print.CommonDefine;
import epson.print.ImageItem;
import epson.print.R;
import epson.print.Util.EPLog;

import java.util.ArrayList;
import java.util.List;

public class AltViewImageAdapter extends BaseAdapter implements CommonDefine {
    private static final String TAG = "ViewImageAdapter";
    private final Context mContext;
    private List <ImageItem> mImageItemList = new ArrayList<>();
    /**
     * Cell size in pixels, 0 until setImageSize is called, which gives zero-size cells. It is
     * applied only when a new cell is built, so later changes do not resize reused cells.
     */
    int itmH;
    int itmW;
    /**
     * Decoded once and shared by every overlay view. It stays null if decoding runs out of memory,
     * and overlays then show nothing.
     */
    Bitmap mSelectPictureBitmap = null;

    public AltViewImageAdapter(Context context) {
        mContext = context;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Keeps the resource at its stored pixel size instead of scaling it for screen density.
        o.inScaled = false;
        try {
            mSelectPictureBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.select_picture, o);
        } catch (OutOfMemoryError e) {
            EPLog.e(TAG, "BitmapFactory.decodeResource Error " + e.getMessage());
        }
    }

    public void setImageSize(int itW, int itH){
        this.itmH = itH;
        this.itmW = itW;
    }

    public View getView(int pos, View view, ViewGroup parent) {
        RelativeLayout layout;
        if (view == null) {
            layout = new RelativeLayout(mContext);

            AbsListView.LayoutParams params;
            params = new AbsListView.LayoutParams(itmW, itmH);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER);
        } else {
            layout = (RelativeLayout) view;
        }
        // A reused cell already holds its thumbnail at index 0. A new cell has no children, so
        // getChildAt returns null and the ImageView is created here.
        ImageView iv = (ImageView) layout.getChildAt(0);
        if (iv == null) {
            iv = new ImageView(mContext);
            iv.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            iv.setScaleType(ScaleType.CENTER_CROP);
            layout.addView(iv,0);
        }

        ImageItem Img = null;
        // A position past the end of the list leaves Img null, so the cell is returned showing
        // whatever it held before.
        if (mImageItemList.size() >= 0
                && mImageItemList.size() > pos) {
            try {
                Img = mImageItemList.get(pos);
            } catch (NullPointerException e) {
                EPLog.v( "null pointer Exception","line 46 <> View Image Adapter");
                e.printStackTrace();
                return layout;
            }
        }
        // Draw Bitmap
        if (Img != null) {
            try {
                if (Img .getBitmap() != null) {
                    iv.setImageBitmap(Img.getBitmap());
                } else {
                    // With no bitmap, any image left from a reused cell is cleared and a light
                    // gray background is shown instead.
                    iv.setImageBitmap(null);
                    iv.setBackgroundColor(Color.LTGRAY);
                    EPLog.v( "null" ,"bitmap is null");
                }
            } catch (NullPointerException e) {
                EPLog.v( "null pointer Exception","line 61 <> View Image Adapter");
                e.printStackTrace();
            }
            try {

                // The overlay sits at index 1 so it is drawn above the thumbnail.
                ImageView iv_State = (ImageView) layout.getChildAt(1);
                if (Img .getSelected() != 0) {
                    if (iv_State == null) {
                        iv_State = new ImageView(mContext);
                        try {
                            iv_State.setLayoutParams(new LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            iv_State.setScaleType(ScaleType.FIT_XY);

                            iv_State.setImageDrawable(null);
                            iv_State.setBackground(null);
                            iv_State.setImageBitmap(mSelectPictureBitmap);
                        } catch (OutOfMemoryError e) {
                            EPLog.e(TAG, "setImageBitmap Error" + e.getMessage());
                            System.runFinalization();
                            System.gc();
                        }
                        // The overlay is added even if setting its bitmap ran out of memory, so
                        // later reuse only toggles its visibility.
                        layout.addView(iv_State,1);
                    } else {
                        iv_State.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iv_State != null) {
                        // INVISIBLE hides the mark but keeps the view in place for the next reuse.
                        iv_State.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (NullPointerException e) {
                EPLog.v( "null pointer Exception","line 73 <> View Image Adapter");
                e.printStackTrace();
            }
        }
        return layout;
    }

    @Override
    public int getCount() {
        return mImageItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageItemList .get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Typed form of getItem. It throws IndexOutOfBoundsException for positions outside the list.
     */
    public ImageItem getImageItem(int position) {
        return mImageItemList .get(position);
    }

    public void add(ImageItem item) {
        mImageItemList .add(item);
    }

    /**
     * Only the references are dropped and the bitmaps are not recycled, so call recycleBitmap
     * first if they should be freed.
     */
    public void clearImageItem(){
        mImageItemList .clear();
    }

    // Bitmap recycle
    public void recycleBitmap() {
        // Items stay in the list holding recycled bitmaps, so the list should be cleared or
        // refilled before the grid draws again.
        for(ImageItem item: mImageItemList) {
            Bitmap bmp = item.getBitmap();
            if(bmp != null)
                bmp.recycle();
        }
    }
}
