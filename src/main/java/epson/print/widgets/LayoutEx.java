/*
 * Adds three multi-page layout codes, mapped to their string resources, to the inherited
 * sCodeTable each time an instance is built.
 */
package epson.print.widgets;

import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.print.R;

public class LayoutEx extends MediaInfo.Layout {
    public LayoutEx() {
        sCodeTable.put(0x10000, R.string.EPS_MLID_BORDERS_2in1);
        sCodeTable.put(0x20000, R.string.EPS_MLID_BORDERS_4in1_Z);
        sCodeTable.put(0x40000, R.string.EPS_MLID_BORDERS_4in1_N);
    }
}
