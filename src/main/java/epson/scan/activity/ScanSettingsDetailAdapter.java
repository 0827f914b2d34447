/*
 * Adapts a label-to-value map to a ListView, showing one row per entry in map order with a check
 * mark on the row whose value equals the selected value. Each row's holder, kept as the view's
 * tag, stores the row's label view and value, so click listeners can read the choice straight from
 * the tapped view.
 */
package epson.scan.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import epson.print.R;

import java.util.LinkedHashMap;

public class ScanSettingsDetailAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private int selectedValue;
    private LinkedHashMap<String, Integer> lhmListSettingsSupport;

    public ScanSettingsDetailAdapter(Context context, LinkedHashMap<String, Integer> lhmListSettingsSupport, int selectedValue) {
        mInflater = LayoutInflater.from(context);
        this.lhmListSettingsSupport = lhmListSettingsSupport;
        this.selectedValue = selectedValue;
    }

    @Override
    public int getCount() {
        return lhmListSettingsSupport.size();
    }

    @Override
    public Object getItem(int position) {
        // Looks up the map with the int position as the key.
        return lhmListSettingsSupport.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the value; the caller must call notifyDataSetChanged for the check mark to move.
     */
    public void setSelected(int value) {
        selectedValue = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DetailSettingHolder holder;
        // Recycled rows reuse the holder stored in their tag, so the inflate and lookups run only
        // for new rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.scan_settings_item, null);
            holder = new DetailSettingHolder();
            holder.text = (TextView) convertView.findViewById(R.id.tvSettingName);
            holder.img = (ImageView) convertView.findViewById(R.id.ivSettingSelected);
            holder.img.setBackgroundResource(R.drawable.selected);
            convertView.setTag(holder);
        } else {
            holder = (DetailSettingHolder) convertView.getTag();
        }

        int getValue;
        int i = 0;
        // The map has no index access, so the keys are walked in insertion order until the count
        // reaches position. For example, with keys {Color, Grayscale, Monochrome}, position 2
        // stops at Monochrome.
        for (String key : lhmListSettingsSupport.keySet()) {

            if (i == position) {
                getValue = lhmListSettingsSupport.get(key);
                holder.text.setText(key);

                if (getValue == selectedValue) {
                    holder.img.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the check mark's space, so the labels stay
                    // aligned.
                    holder.img.setVisibility(View.INVISIBLE);
                }

                // The value must be reset on every bind, because a recycled holder still carries
                // the previous row's value.
                holder.value = getValue;
                break;
            }
            i++;
        }
        return convertView;
    }

    static class DetailSettingHolder {
        TextView text;
        ImageView img;
        int value;
    }
}
