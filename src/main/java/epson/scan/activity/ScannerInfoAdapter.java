/*
 * Supplies list rows, one per ScannerInfo, each showing the model name and IP and marking the row
 * whose scanner id equals the stored used id. The list and used id are set from outside and read
 * again on each getView call, so changes appear only as rows are redrawn. Recycled rows keep their
 * views in a holder stored as the view tag.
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
import epson.scan.lib.ScannerInfo;

import java.util.ArrayList;
import java.util.List;

public class ScannerInfoAdapter extends BaseAdapter{
	private LayoutInflater mInflater = null;
	private List<ScannerInfo> scs = new ArrayList<>();
	private String usedScanId;
	
	public ScannerInfoAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.scs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the ScannerInfo; the entry itself is reached through
		// getScs().
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScannerInfoHolder holder = null;
		// Only a fresh row is inflated and has its views looked up; a recycled row reuses the
		// holder from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.scan_found_item, null);
			holder = new ScannerInfoHolder();
			holder.tvModelName = (TextView)convertView.findViewById(R.id.scanModelName);
			holder.tvLocation = (TextView)convertView.findViewById(R.id.scanLocation);
			holder.scanSelected = (ImageView)convertView.findViewById(R.id.scanSelected);
			convertView.setTag(holder);
		} else {
			holder = (ScannerInfoHolder)convertView.getTag();
		}
		
		String scanId = scs.get(position).getScannerId();
		holder.mScannerId = scanId;
		holder.tvModelName.setText(scs.get(position).getModelName());
		holder.tvLocation.setText(scs.get(position).getIp());
		
		// Calling equals on the row's id means a null usedScanId leaves the mark hidden on every
		// row.
		if (scanId.equals(this.usedScanId)) {
			holder.scanSelected.setVisibility(View.VISIBLE);
		} else {
			holder.scanSelected.setVisibility(View.GONE);
		}
		return convertView;
	}

    public List<ScannerInfo> getScs() {
		return scs;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later edits to that list change what
	 * getCount and getView see.
	 */
	public void setScs(List<ScannerInfo> scs) {
		this.scs = scs;
	}

	public String getUsedScanId() {
		return usedScanId;
	}

	public void setUsedScanId(String usedScanId) {
		this.usedScanId = usedScanId;
	}

	static class ScannerInfoHolder {
		TextView tvModelName;
		TextView tvLocation;
		ImageView scanSelected;
		String mScannerId;
	}
}
