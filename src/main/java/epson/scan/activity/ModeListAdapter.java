/*
 * Adapts a list of setting choices given as string resource ids, optionally with a left icon per
 * row, and marks one current row with a check image. The Builder creates the text-only form from a
 * Context. setPosition moves the mark, clamped to the rows, and redraws the list.
 */
package epson.scan.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import epson.print.R;

public class ModeListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private int[] mStringIdArray;
    private int[] mLeftImageId;
    private int mCurrentPosition = -1;

    /**
     * Keeps the ids and start position until a Context is available, then builds an adapter
     * without icons.
     */
    public static class Builder implements LocalListAdapterBuilder {
        private int[] mStringIdArray;
        private int mCurrentPosition = -1;

        public Builder(int array[], int currentPosition) {
            this.mStringIdArray = array;
            this.mCurrentPosition = currentPosition;
        }

        public ListAdapter build(Context context) {
            return new ModeListAdapter(context, mStringIdArray, mCurrentPosition);
        }
    }

    public ModeListAdapter(Context context, int stringIdArray[], int currentPosition) {
        mLayoutInflater = LayoutInflater.from(context);
        mStringIdArray = stringIdArray;
        mCurrentPosition = currentPosition;
        // With no icon array, getView leaves the left image untouched.
        mLeftImageId = null;
    }

    public ModeListAdapter(Context context, int stringIdArray[] , int leftImageId[], int currentPosition) {
        mLayoutInflater = LayoutInflater.from(context);
        // With no strings, a zero-filled array the length of the icons is created. Its first entry
        // is 0, so getView skips the labels and the rows show icons only.
        if(stringIdArray==null){
            mStringIdArray = new int[leftImageId.length];
        } else{
            mStringIdArray = stringIdArray;
        }
        mCurrentPosition = currentPosition;
        mLeftImageId = leftImageId;
    }

    public int getCount() {
        return mStringIdArray.length;
    }

    public Object getItem(int position) {
        // Items are not looked up by position: every row returns 0, and callers use the position
        // itself.
        return 0;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The position is clamped to the rows: with 3 rows, 5 becomes 2 and -1 becomes 0. The
     * constructors do not clamp, so a starting position of -1 shows no check mark.
     */
    public void setPosition(int position) {
        mCurrentPosition = position;
        if (mCurrentPosition < 0) {
            mCurrentPosition = 0;
        } else if (mCurrentPosition >= getCount()) {
            mCurrentPosition = getCount() - 1;
        }
        notifyDataSetChanged();
    }

    public int getPosition() {
        return mCurrentPosition;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled row views are reused, and a new row is inflated only when none is passed in.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.i2_scan_setting_item, parent, false);
        }

        if (mLeftImageId != null) {
            ImageView ivLeftImage = (ImageView) convertView.findViewById(R.id.leftImageView);
            ivLeftImage.setImageResource(mLeftImageId[position]);
            ivLeftImage.setVisibility(View.VISIBLE);
        }
        // ボタン側にあってテキスト側にない場合
        if (mStringIdArray[0] != 0) {
            TextView tvSettingName = (TextView) convertView.findViewById(R.id.tvSettingName);
            tvSettingName.setText(mStringIdArray[position]);
        }

        // 選択状態のチェック表示
        ImageView ivSettingSelected = (ImageView) convertView.findViewById(R.id.ivSettingSelected);
        // Only the row at the current position shows the check image.
        ivSettingSelected.setVisibility(position == mCurrentPosition ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
