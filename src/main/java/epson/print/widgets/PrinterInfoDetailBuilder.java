/*
 * Lists int setting values as rows, each shown through the string id its lookup table returns,
 * with a check icon on the row equal to curValue. Values arrive through addPrinterInfo, and
 * destructor also releases the lookup table.
 */
package epson.print.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.print.R;

import java.util.Vector;

public class PrinterInfoDetailBuilder extends AbstractListBuilder {
	private final static int NAME = 0, ACTIVE = 1;
	/**
	 * -1 until setResource, so no row is marked unless a value is -1.
	 */
	int curValue = -1;
	private MediaInfo.AbstractInfo mLookupTable;

	public PrinterInfoDetailBuilder(Context context, ViewGroup parentView) {
		super(context, parentView);
	}

	@Override
	protected void buildData() {
		mData.clear();
	}

	@Override
	public void buildViewHolderContentData(int position, Vector<View> VHCs,
			Vector<Object> data) {
		int stringId;

        CommonDataKinds.PrinterInfo curData = (CommonDataKinds.PrinterInfo)data.elementAt(position);
        // A result of -1 leaves the name text untouched.
        stringId = mLookupTable.getStringId(curData.getValue());

		if(stringId != -1)
			((TextView)VHCs.elementAt(NAME)).setText(mContext.getString(stringId));
        VHCs.elementAt(ACTIVE).setVisibility(curData.getValue() == curValue ?View.VISIBLE:View.GONE);
	}

	@Override
    protected void notifyDataChange() {
    }


	@Override
    public void setResource(Object res) {
        // Unboxed from Integer: null throws NullPointerException and another type throws
        // ClassCastException.
        curValue = (Integer) res;
    }


    @Override
	public void addPrinter(String[] text) {
	}

    /**
     * Appends without clearing, so a second call adds rows after the first set, all read through
     * the newest table.
     */
    public void addPrinterInfo(int[] item, MediaInfo.AbstractInfo lookupTable) {
        mLookupTable = lookupTable;
        for(int i=0;i<item.length;i++) {
        	CommonDataKinds.PrinterInfo p = new CommonDataKinds.PrinterInfo(item[i]);
            mData.add(p);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only clears mData, with no adapter notify, unlike the base refresh.
     */
    public void refresh()
    {
    	buildData();
    }

	@Override
	public AlphabetIndexer getIndexer() {
		return null;
	}

	@Override
	public View buildViewHolder() {
		return mLayoutInflater.inflate(R.layout.printer_info_detail_item, null);
	}

	@Override
	public Vector<View> buildViewHolderContent(View holder) {
		Vector<View> viewHolderContent = new Vector<>();
		viewHolderContent.add(holder.findViewById(R.id.name));
		viewHolderContent.add(holder.findViewById(R.id.active_icon));
		return viewHolderContent;
	}

    @Override
    public void destructor() {
        super.destructor();
        // Also releases the table passed to addPrinterInfo, if one was set.
        if(mLookupTable!=null) mLookupTable.destructor();
    }


}
