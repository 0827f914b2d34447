/*
 * Wraps one list builder, picked in the constructor from the source type, and forwards the
 * scanner-list operations to it. Callers add entries, then call build, refresh or getAdapter, and
 * call destructor at the end; every call reaches the same builder instance.
 */
package epson.scan.activity;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import epson.print.MyPrinter;
import epson.print.widgets.AbstractListBuilder;
import epson.print.widgets.PrinterInfoBuilder;
import epson.print.widgets.PrinterInfoIpBuilder;

import java.util.ArrayList;
import java.util.Vector;

class ScannerListAdapter {

    public static final int TYPE_LOCAL = 2;

    public static final int TYPE_IP_ADDRESS = 1;

    private AbstractListBuilder mBuilder;

    private ArrayList<Integer> mEscIVersion = new ArrayList<>();

    /**
     * The builder is chosen once here. If from matches neither constant, mBuilder stays null, and
     * every forwarding method except addPrinter(MyPrinter) then throws NullPointerException.
     */
    public ScannerListAdapter(Context context, ViewGroup base, int from) {
        switch (from) {
        case TYPE_LOCAL:
            mBuilder = new PrinterInfoBuilder(context, base, 1, 1);
            break;
        case TYPE_IP_ADDRESS:
            mBuilder = new PrinterInfoIpBuilder(context, base, 1);
            break;
        }

        mEscIVersion.clear();
    }

    /**
     * Only the local builder accepts a MyPrinter. For the IP-address builder, and for a null
     * builder, the instanceof check fails and the call does nothing.
     */
    public void addPrinter(MyPrinter printer) {
        if (mBuilder instanceof PrinterInfoBuilder) {
            PrinterInfoBuilder piBuilder = (PrinterInfoBuilder) mBuilder;
            piBuilder.addPrinter(printer);
        }
    }

    public void addPrinter(String[] printerInfo) {
        mBuilder.addPrinter(printerInfo);
    }

    public void setResource(Object resource) {
        mBuilder.setResource(resource);
    }

    public BaseAdapter getAdapter() {
        return mBuilder.getAdapter();
    }

    public void refresh() {
        mBuilder.refresh();
    }

    public void destructor() {
        mBuilder.destructor();
    }

    public void build() {
        mBuilder.build();
    }

    public Vector<Object> getData() {
        return mBuilder.getData();
    }

    public AbstractListBuilder getBuilder() {
        return mBuilder;
    }
}
