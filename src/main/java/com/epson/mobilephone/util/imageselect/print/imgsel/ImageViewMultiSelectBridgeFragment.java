/*
 * Multi-select image page that, after the base class starts the image load, colors the
 * imgsel_myToggleText label from the host activity's base color.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.epson.mobilephone.util.imageselect.R;

public class ImageViewMultiSelectBridgeFragment extends ImageViewBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageViewPagerActivity act = (ImageViewPagerActivity) getActivity();

        TextView selectText = (TextView) view.findViewById(R.id.imgsel_myToggleText);
        final int base = act.mBaseColor;
        // 713: 標準のベースカラー
        if(base == 713){
            // The standard base gets black text, and any other base uses the activity's border
            // color resource.
            selectText.setTextColor(getResources().getColor(R.color.all_black));
        } else {
            selectText.setTextColor(getResources().getColor(act.mBorderColorId));
        }
    }
}
