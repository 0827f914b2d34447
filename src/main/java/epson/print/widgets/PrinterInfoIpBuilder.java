/*
 * Fills a list with the printers from EPPrinterManager.getIpPrinterList and binds each row to show
 * the name, IP address and a selection check, with a grey background for printers the support
 * helper rejects. The kind passed to the constructor chooses what selectedKey is compared against:
 * the printer id, or for SCANNER the scanner id, where rows without one get grey text. setResource
 * sets selectedKey before rows are bound, and buildData refreshes mData and notifies the adapter.
 */
package epson.print.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import epson.common.CheckSupportedPrinterHelper;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;

import java.util.ArrayList;
import java.util.Vector;

public class PrinterInfoIpBuilder extends AbstractListBuilder {
	/**
	 * Values for the kind constructor argument; any value other than SCANNER is handled like
	 * PRINTER when rows are bound.
	 */
	public static final int PRINTER = 0;
	public static final int SCANNER = 1;
	
	/**
	 * Positions in the vector from buildViewHolderContent; each must match the order of the adds
	 * there.
	 */
	private static final int NAME = 0;
	private static final int IP = 1;
	private static final int ACTIVE = 2;
	private static final int LAYOUT = 3;

	private EPPrinterManager printerManager = null;
	private ArrayList<EPPrinterInfo> printerList = null;
	
	private int kind = PRINTER;

	/**
	 * Key of the selected device, set by setResource and compared with either the printer id or
	 * the scanner id depending on kind.
	 */
	String selectedKey = null;
	
	/**
	 * 
	 * @param context
	 * @param superView
	 */
	public PrinterInfoIpBuilder(Context context, ViewGroup superView, int kind){
		super(context, superView);
		this.printerManager = new EPPrinterManager(this.mContext);
		this.kind = kind;
		
	}

	// @see AbstractListBuilder#setResource(Object)
	@Override
	public void setResource(Object res) {
	    // 選択中のプリンターのリソース情報を覚える
	    selectedKey = (String)res;
	}
	
	@Override
	public void addPrinter(String[] printerInfo) {
		// IP 指定のプリンター一覧では何もしない
	}

	@Override
	protected void buildData() {

		this.mData.clear();
		this.printerList = this.printerManager.getIpPrinterList();

		for(int i = 0; i < printerList.size(); ++i) {
		    EPPrinterInfo printer = printerList.get(i);
			// Copies the stored fields into a MyPrinter; the scanner id is not a constructor
			// argument, so it is set separately below for the SCANNER branch of
			// buildViewHolderContentData to read.
			MyPrinter myprinter = new MyPrinter(printer.printerName, printer.printerIP, printer.printerID,
					printer.printerSerialNo, printer.printerEmailAddress, 3);

			myprinter.setScannerId(printer.scannerID);

			this.mData.add(myprinter);

		}

		// 変更通知
		this.mAdapter.notifyDataSetChanged();

	}

	// @see AbstractListBuilder#buildViewHolder()
	@Override
	public View buildViewHolder() {
		View holderView = this.mLayoutInflater.inflate(R.layout.printer_item, null);
		return holderView;
	}

	// @see AbstractListBuilder#buildViewHolderContent(View)
	@Override
	public Vector<View> buildViewHolderContent(View holder) {
		Vector<View> holderContent = new Vector<View>();
		
		holderContent.add(holder.findViewById(R.id.name));
		holderContent.add(holder.findViewById(R.id.ip));
		holderContent.add(holder.findViewById(R.id.active_icon));
		holderContent.add(holder.findViewById(R.id.layout));
		
		return holderContent;
	}

	// @see AbstractListBuilder#buildViewHolderContentData(int, Vector, Vector)
	@Override
	public void buildViewHolderContentData(int curposition, Vector<View> holderContent, Vector<Object> list) {
	    // name 
		String printerName  = ((MyPrinter)list.elementAt(curposition)).getUserDefName(this.mContext);
		((TextView)(holderContent.elementAt(NAME))).setText(printerName);			

		// 対応プリンタかチェック
		if(CheckSupportedPrinterHelper.getInstance().isSupported(this.mContext, printerName, 11) == false) {
		    // 非対応プリンター用：背景を灰色に
	        holderContent.elementAt(LAYOUT).setBackgroundColor(Color.GRAY);
		} else {
		    // 対応プリンター用
            holderContent.elementAt(LAYOUT).setBackgroundColor(Color.TRANSPARENT);
		}		

		{

			// Any kind other than SCANNER compares the printer id; for example, with kind PRINTER
			// and selectedKey equal to a row's printer id that row shows its check, and a null
			// selectedKey shows none.
			if(this.kind != SCANNER) {
				// キーを比較して選択中のプリンタと一致していればチェックをつける
				boolean isSelected = ((MyPrinter)list.elementAt(curposition)).getPrinterId().equals(selectedKey);
				holderContent.elementAt(ACTIVE).setVisibility(isSelected?View.VISIBLE:View.GONE);
			} else {
				// ScannerID用にキーを拾う
				String key = ((MyPrinter)list.elementAt(curposition)).getScannerId();
				// A printer with no scanner id cannot be picked as a scanner, so its check is
				// hidden and its name drawn in light grey; rows that have one get black text and a
				// check when the ids match.
				if(key != null) {
					boolean isSelected = key.equals(selectedKey);
					holderContent.elementAt(ACTIVE).setVisibility(isSelected?View.VISIBLE:View.GONE);
					((TextView)(holderContent.elementAt(NAME))).setTextColor(this.mContext.getResources().getColor(R.color.all_black));
				} else {
					holderContent.elementAt(ACTIVE).setVisibility(View.GONE);
					((TextView)(holderContent.elementAt(NAME))).setTextColor(this.mContext.getResources().getColor(R.color.light_gray));
				}
			}
			((TextView)(holderContent.elementAt(IP))).setText(((MyPrinter)list.elementAt(curposition)).getIp());
			
		}
		
	}
	
    // @see AbstractListBuilder#notifyDataChange()	
	@Override
	protected void notifyDataChange() {
		// このプリンター一覧では何もしない。
	}

	// @see AbstractListBuilder#getIndexer()
	@Override
	public AlphabetIndexer getIndexer() {
		return null;
	}

}
