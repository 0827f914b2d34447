/*
 * Shows a single-choice dialog of the camera's picture sizes, with an "Auto" row at position 0 and
 * the sizes, sorted with AreaComparator, below it. The mode and an optional size travel through
 * the fragment arguments from newInstance to onCreateDialog, which uses them to pick the row to
 * highlight. The sorted list stays in mSizeList so the click handler can turn a row position back
 * into a size. The choice goes to the host activity, which must implement OnItemSelectedListener,
 * and the dialog then dismisses itself.
 */
package com.epson.cameracopy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.epson.cameracopy.device.CameraPreviewControl;

import epson.print.R;

import java.util.Collections;
import java.util.List;

public class PictureResolutionDialogFragment extends DialogFragment {
    /**
     * manual is false only when the camera gave no size list (mode -1); otherwise mode is 0 for
     * Auto with a null size, or 1 with the chosen size.
     */
    interface OnItemSelectedListener {
        void onItemSelected(boolean manual, int mode, Point size);
    }

    private static final String KEY_CAMERA_PICTURE_RESOLUTION_MODE = "picture_resolution_mode";
    private static final String KEY_CAMERA_PICTURE_SIZE = "picture_size";
    /**
     * Row offset between list positions and mSizeList indexes, because row 0 is the Auto entry.
     */
    private static final int MANUAL_SIZE_START_INDEX = 1;
    /**
     * Shared between onCreateDialog and the click handler, and null when the camera reports no
     * sizes.
     */
    private List<Point> mSizeList;

    public static PictureResolutionDialogFragment newInstance(int mode, Point size) {
        PictureResolutionDialogFragment fragment = new PictureResolutionDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_CAMERA_PICTURE_RESOLUTION_MODE, mode);
        // Without a size, only the mode is stored, and onCreateDialog then highlights Auto.
        if(size != null) {
            arguments.putIntArray(KEY_CAMERA_PICTURE_SIZE, new int[]{size.x, size.y});
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        int mode = arguments.getInt(KEY_CAMERA_PICTURE_RESOLUTION_MODE);
        Point size = null;
        // mode 1: manual size
        if(mode == 1) {
            int[] sizeArray = arguments.getIntArray(KEY_CAMERA_PICTURE_SIZE);
            if(sizeArray != null && sizeArray.length >= 2) {
                size = new Point(sizeArray[0], sizeArray[1]);
            }
        }

        mSizeList = getPictureSizeList();
        CharSequence[] listItems = getPictureSizeStrList(mSizeList);
        // getPictureSizeStrList always builds at least the Auto entry.
        if(listItems == null) {
            // dummy return
            return null;
        }

        // The same position drives both the adapter's check mark and the dialog's initial checked
        // row.
        int selectNumber = getListPoisition(mode, size, mSizeList);

        MyAdapter adapter = new MyAdapter(getActivity(),
                R.layout.select_list_row,
                listItems,
                selectNumber);

        AlertDialog.Builder pictureSizeDialog = new AlertDialog.Builder(getActivity());
        pictureSizeDialog.setTitle(R.string.picture_size)
                .setSingleChoiceItems(adapter, selectNumber, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectListItem(which);
                        PictureResolutionDialogFragment.this.dismiss();
                    }
                });
        AlertDialog dialog = pictureSizeDialog.create();
        // Only a row tap or cancel closes the dialog, so a stray touch outside does not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private List<Point> getPictureSizeList() {
        List<Point> sizeList = CameraPreviewControl.getInstance(getActivity()).getCameraPictureSizes();
        if(sizeList == null) {
            return null;
        }
        // Sorting in place fixes the row order that getListPoisition and selectListItem both rely
        // on.
        Collections.sort(sizeList, new AreaComparator());
        return sizeList;
    }

    /**
     * Falls back to 0 (Auto) unless mode is 1 and the size matches an entry by x and y. Example:
     * sorted sizes [A, B, C] with size equal to B gives index 1, so position 2.
     */
    private int getListPoisition(int mode, Point size, List<Point> sizeList) {
        int position = 0;
        if(mode == 1 && size != null && mSizeList != null) {
            int index = mSizeList.indexOf(size);
            if (index >= 0) {
                // 0番目が設定上はAuto選択で扱われるので１インクリメント.
                index += MANUAL_SIZE_START_INDEX;
                position = index;
            }
        }
        return position;
    }

    private CharSequence[] getPictureSizeStrList(List<Point> sizeList) {
        // The array has one extra slot for Auto, and it holds only that slot when the list is
        // null.
        String[] temp = new String[(sizeList != null) ? sizeList.size() + MANUAL_SIZE_START_INDEX : MANUAL_SIZE_START_INDEX];
        int count = 0;
        temp[count++] = getActivity().getResources().getString(R.string.picture_size_auto);

        if(sizeList != null) {
            for (Point size : sizeList) {
                temp[count++] = CameraPreviewControl.getPictureSizeString(size.x, size.y);
            }
        }
        return temp;
    }

    private void selectListItem(int selectNumber) {
        // The host activity must implement OnItemSelectedListener, or this cast throws
        // ClassCastException.
        OnItemSelectedListener onItemSelectedListener = (OnItemSelectedListener)getActivity();
        if(mSizeList == null) {
            // With no list, only the Auto row exists, and the tap is reported as not manual with
            // mode -1.
            onItemSelectedListener.onItemSelected(false, -1, null);
        } else {
            if (selectNumber == 0) {
                // Auto
                onItemSelectedListener.onItemSelected(true, 0, null);
            } else {
                Point sizePoint;
                try {
                    // 0番目がAuto項目なのでマイナス１して扱う.
                    sizePoint = mSizeList.get(selectNumber - MANUAL_SIZE_START_INDEX);
                } catch (IndexOutOfBoundsException ignored) {
                    return;
                }
                onItemSelectedListener.onItemSelected(true, 1, sizePoint);
            }
        }
    }

    /**
     * Draws each row and shows the marker image only on the row preselected at construction; later
     * taps do not move it.
     */
    static class MyAdapter extends ArrayAdapter<CharSequence> {
        LayoutInflater mLayoutInflater;
        int mSelectNumber;

        public MyAdapter(Context context, int resource, CharSequence[] objects, int selectNumber) {
            super(context, resource, objects);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSelectNumber = selectNumber;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.select_list_row, parent, false);
            }

            TextView pictureSizeStr = (TextView)convertView.findViewById(R.id.docsize_name);
            pictureSizeStr.setText(getItem(position));

            ImageView iv = (ImageView)convertView.findViewById(R.id.current_docsize_image);
            // Both branches set visibility because a recycled row may still show the marker from
            // an earlier position.
            if (position != mSelectNumber) {
                iv.setVisibility(View.INVISIBLE);
            }
            else {
                iv.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

}
