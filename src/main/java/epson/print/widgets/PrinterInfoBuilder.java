/*
 * Lists MyPrinter entries for choosing a printer or scanner. Each row shows the name, an address
 * line and an active icon, with a grey background when the device fails the support check outside
 * information mode. Whether a row is active depends on comparing curPrinterId, set through
 * setResource, with the printer id, scanner id or IP, chosen by connection type. Entries arrive
 * only through addPrinter and replacePrinter, since buildData just clears the list.
 */
package epson.print.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.TextView;

import com.epson.mobilephone.common.wifidirect.WiFiControl;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.CheckSupportedPrinterHelper;
import epson.print.MyPrinter;
import epson.print.R;

import java.util.Vector;

public class PrinterInfoBuilder extends AbstractListBuilder {

	/**
	 * Positions in the Vector from buildViewHolderContent; they must match the order of the adds
	 * there.
	 */
	private final static int NAME = 0, IP = 1, ACTIVE = 2, LAYOUT = 3;
    private int kind;
    public final static int PRINTER = 0;//printer用
    public final static int SCANNER = 1;//scanner用

    /**
     * Only the value 2 changes behaviour: it skips the support check so rows keep their default
     * background.
     */
    private int printerLocation;

    /**
     * Null until setResource; equals with a null argument is false, so no row is marked active.
     */
    String curPrinterId = null;
    public PrinterInfoBuilder(Context context, ViewGroup parentView, int kind, int location) {
        super(context, parentView);
        this.kind = kind;
        printerLocation = location;
    }

    @Override
    protected void buildData() {
        // A refresh or content-change rebuild empties the list; rows come back only through
        // addPrinter.
        mData.clear();
    }

    @Override
    public void buildViewHolderContentData(int position, Vector<View> VHCs,
            Vector<Object> data) {
        String printerName =((MyPrinter)data.elementAt(position)).getName();
        ((TextView)VHCs.elementAt(NAME)).setText(printerName);

        if (printerLocation == 2) {//情報表示モードの場合は無条件で有効
        } else if (CheckSupportedPrinterHelper.getInstance().isSupported(mContext, printerName, 11)) {
            // Color 0 is fully transparent, clearing any grey left from an earlier bind.
            VHCs.elementAt(LAYOUT).setBackgroundColor(0);
        } else {
            VHCs.elementAt(LAYOUT).setBackgroundColor(Color.GRAY);
        }
        
        // curPrinterId holds a printer id for devices with no Wi-Fi Direct connection type and an
        // IP otherwise, so the field compared depends on the type.
        if (kind != SCANNER) {//for printer
        	if(WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(mContext, ((MyPrinter)data.elementAt(position)).getIp()))){
                VHCs.elementAt(ACTIVE).setVisibility(((MyPrinter)data.elementAt(position)).getPrinterId().equals(curPrinterId)?View.VISIBLE:View.GONE);
        	} else {
                VHCs.elementAt(ACTIVE).setVisibility(((MyPrinter)data.elementAt(position)).getIp().equals(curPrinterId)?View.VISIBLE:View.GONE);
        	}
        } else {//scanner
            // Scanners use the scanner id or the IP the same way; a null id hides the icon.
            if (WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(mContext, ((MyPrinter)data.elementAt(position)).getIp()))) {
                //ScannerID IPAddressこのIDで文字列をcurPrinterIdと比較する事でHomenetworkの現在ｽｷｬﾝが選択された事が判定できる
                String id = ((MyPrinter)data.elementAt(position)).getScannerId();
                if (null != id) {
                    VHCs.elementAt(ACTIVE).setVisibility(id.equals(curPrinterId)?View.VISIBLE:View.GONE);
                } else {
                    VHCs.elementAt(ACTIVE).setVisibility(View.GONE);
                }
            } else {
                //ScannerID IPAddressこのIDで文字列をcurPrinterIdと比較する事でWIFIとUSBの現在ｽｷｬﾝが選択された事が判定できる
                String id = ((MyPrinter) data.elementAt(position)).getIp();
                if (null != id) {
                    VHCs.elementAt(ACTIVE).setVisibility(id.equals(curPrinterId)?View.VISIBLE:View.GONE);
                } else {
                    VHCs.elementAt(ACTIVE).setVisibility(View.GONE);
                }
            }
        }

        // With connection type NONE the line is the IP, or "name (ip)" when a common device name
        // exists; otherwise WiFiDirectManager supplies the text.
        String ipAddress = ((MyPrinter)data.elementAt(position)).getIp();
        if (WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(mContext, ipAddress))) {
            String deviceName = ((MyPrinter)data.elementAt(position)).getCommonDeviceName();
            if(deviceName == null || deviceName.isEmpty()) {
                ((TextView)VHCs.elementAt(IP)).setText(ipAddress);
            } else {
                ((TextView)VHCs.elementAt(IP)).setText(deviceName + " (" + ipAddress + ")");
            }
        } else {
        	String curConnectString = WiFiDirectManager.getConnectString(mContext, ipAddress, ((MyPrinter)data.elementAt(position)).getPrinterId());
        	((TextView)VHCs.elementAt(IP)).setText(curConnectString);
        }
    }

    @Override
    protected void notifyDataChange() {
    }


    @Override
    public void setResource(Object res) {
        // Cast to String; another type throws ClassCastException. Rows bound before this call show
        // no active icon.
        curPrinterId = (String)res;
    }

    public void addPrinter(String[] item) {
    	// A five-element item carries the printer index string at position 4; shorter items get
    	// "". item[0] must parse as an int, or NumberFormatException is thrown, e.g. {"3", name,
    	// ip, x} gives index 3 and "".
    	String printerIndex = item.length == 5 ? item[4] : "";
        MyPrinter _printer = new MyPrinter(item[1], item[2], item[3], printerIndex); 	//0.DB Index 1.Name 2.IP address
        _printer.setPrinterIndex(Integer.parseInt(item[0]));
        mData.add(_printer);
        // mAdapter exists only after build, so adding earlier throws.
        mAdapter.notifyDataSetChanged();
    }

    public void addPrinter(MyPrinter printer) {
        mData.add(printer);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * index is a position in mData; Vector.setElementAt throws ArrayIndexOutOfBoundsException when
     * it is out of range.
     */
    public void replacePrinter(MyPrinter printer, int index) {
        Vector list = getData();
        list.setElementAt(printer, index);

        mAdapter.notifyDataSetChanged();
    }

	@Override
	public AlphabetIndexer getIndexer() {
		return null;
	}

	@Override
	public View buildViewHolder() {
		// Inflated with no parent, so the adapter side places the row.
		return mLayoutInflater.inflate(R.layout.printer_item, null);
	}

	@Override
	public Vector<View> buildViewHolderContent(View holder) {
		Vector<View> viewHolderContent = new Vector<>();
		viewHolderContent.add(holder.findViewById(R.id.name));
		viewHolderContent.add(holder.findViewById(R.id.ip));
		viewHolderContent.add(holder.findViewById(R.id.active_icon));
        viewHolderContent.add(holder.findViewById(R.id.layout));
		return viewHolderContent;
	}


}
