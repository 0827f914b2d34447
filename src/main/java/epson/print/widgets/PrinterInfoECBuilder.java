/*
 * Fills a list with the printers returned by EPPrinterManager.getRemotePrinterList and binds each
 * row to show the user-defined name, the email address and an active mark. buildData wraps each
 * stored entry in a MyPrinter, puts it in mData and tells the adapter to redraw. The view-holder
 * methods inflate the row layout and collect its views in a fixed order, and
 * buildViewHolderContentData fills them. setResource stores the selected id that the rows are
 * compared against.
 */
package epson.print.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;

import java.util.ArrayList;
import java.util.Vector;

public class PrinterInfoECBuilder extends AbstractListBuilder {
	/**
	 * Indexes into the vector built by buildViewHolderContent; each value must equal the position
	 * at which that view is added there, so reordering the adds without renumbering binds data to
	 * the wrong views.
	 */
	private static final int NAME = 0;
	private static final int IP = 1;
	private static final int PRINT_REMOTE = 2;
	private static final int PRINT_LOCAL = 3;
	private static final int ACTIVE = 4;

	private EPPrinterManager printerManager = null;
	private ArrayList<EPPrinterInfo> printerList = null;

	/** 現在のプリンター名 */
	String curPrinterId = null;	

	/**
	 * 
	 * @param context
	 * @param superView
	 */
	public PrinterInfoECBuilder(Context context, ViewGroup superView){
		super(context, superView);
		this.printerManager = new EPPrinterManager(this.mContext);
		
	}
	
	// @see AbstractListBuilder#setResource(Object)
	@Override
	public void setResource(Object res) {
		// 選択中のプリンターのリソース情報を覚える
		curPrinterId = (String)res;
	}
	
	/**
	 * プリンター情報を取得して、mData に詰める.
	 */
	protected void buildData() {
		this.mData.clear();
		// Each call replaces printerList with a fresh remote list from the manager; clearing mData
		// first keeps rows from an earlier call from being duplicated.
		this.printerList = this.printerManager.getRemotePrinterList();
		for(int i = 0; i < printerList.size(); ++i) {
			EPPrinterInfo printer = printerList.get(i);
			// Copies name, IP, id, serial number and email address into a MyPrinter, the type
			// buildViewHolderContentData casts the list items to.
			MyPrinter myprinter = new MyPrinter(printer.printerName, printer.printerIP, printer.printerID,
					printer.printerSerialNo, printer.printerEmailAddress);
			this.mData.add(myprinter);
		}

		// 変更通知
		this.mAdapter.notifyDataSetChanged();
	}

	/**
	 * アダプタにセットする getView(int, View, ViewGroup) で使用する ViewHolder のインスタンスを構築して返す.
	 * @see android.widget.BaseAdapter#getView(int, View, ViewGroup) 
	 */
	public View buildViewHolder() {
		View holderView = this.mLayoutInflater.inflate(R.layout.epsonconnect_printer_item, null);
		return holderView;
	}

	/**
	 * アダプタにセットする getView(int, View, ViewGroup) で使用する ViewHolder インスタンス内の画面表示に使用するリソースを返す.
	 * @see android.widget.BaseAdapter#getView(int, View, ViewGroup)
	 */
	public Vector<View> buildViewHolderContent(View holder) {
		Vector<View> holderContent = new Vector<View>();

		holderContent.add(holder.findViewById(R.id.name));
		holderContent.add(holder.findViewById(R.id.ip));
		holderContent.add(holder.findViewById(R.id.print_remote_icon));
		holderContent.add(holder.findViewById(R.id.print_local_icon));
		holderContent.add(holder.findViewById(R.id.active_icon));

		return holderContent;
	}

	/**
	 * アダプタにセットする getView(int, View, ViewGroup) メソッドで画面表示に使用するリソースにデータを適用する.
	 * @see android.widget.BaseAdapter#getView(int, View, ViewGroup)
	 */
	public void buildViewHolderContentData(int curposition, Vector<View> holderContent, Vector<Object> list) {
		// ユーザー定義のプリンター名を取得する
		String printerName  = ((MyPrinter)list.elementAt(curposition)).getUserDefName(this.mContext);
		((TextView)(holderContent.elementAt(NAME))).setText(printerName);				// printer name

		{
			// 選択中のデバイスをメールアドレスで判定する
			boolean isActive = ((MyPrinter)list.elementAt(curposition)).getEmailAddress().equals(this.curPrinterId);
			// Rows are matched to the selection by email address, not printer id; while
			// curPrinterId is still null, String.equals returns false and no row gets the mark.
			holderContent.elementAt(ACTIVE).setVisibility(isActive?View.VISIBLE:View.GONE);		// アクティブデバイスを示すマークを付与する
			// Both print icons are hidden on every row, so the views at PRINT_REMOTE and
			// PRINT_LOCAL never show here.
			holderContent.elementAt(PRINT_LOCAL).setVisibility(View.GONE);
			holderContent.elementAt(PRINT_REMOTE).setVisibility(View.GONE);
			((TextView)(holderContent.elementAt(IP))).setText(((MyPrinter)list.elementAt(curposition)).getEmailAddress());				// printer email address
		}
	}
	  /**
     * EPSON Connect では何もしない.
     */
    protected void notifyDataChange() {
    }

	/**
	 * EPSON Connect では何もしない.
	 * @see epson.print.widgets.AbstractListBuilder#addPrinter(java.lang.String[])
	 */
	@Override
	public void addPrinter(String[] printerInfo) {
		// EPSON Connect では何もしない
	}

	/**
	 * EPSON Connect では何もしない.
	 * @see epson.print.widgets.AbstractListBuilder#getIndexer()
	 */
	@Override
	public AlphabetIndexer getIndexer() {
		// EPSON Connect では何もしない
		return null;
	}

	/**
	 * プリンター一覧を破棄する.
	 * @see epson.print.widgets.AbstractListBuilder#destructor()
	 */
	@Override
    public void destructor() {
        // The parent's teardown runs first, then the cached list is dropped; it is set again the
        // next time buildData runs.
        super.destructor();
        this.printerList = null;
        
    }
}
