/*
 * Lets the user pick one paper size, type and source combination from a list and store it as the
 * current print setting. onCreate marks the stored setting as current, binds the Epson service and
 * shows a progress dialog. Once the service connects, the handler reads the list from the
 * launching intent, checks each entry against the size, type and source arrays the service
 * reports, and fills the list. Later lists reach the handler as message 100 while paperSourceInfo
 * runs between onResume and onPause. Tapping a supported entry saves it, asks the service to
 * update and returns SETTING_DONE; an unsupported entry opens an alert instead.
 */
package epson.print.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.common.Utils;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.AbstractListBuilder;

import java.util.ArrayList;
import java.util.Vector;

public class PaperSourceSettingScr extends ActivityIACommon {
    /**
     * Posted by onServiceConnected so the first list is built on the handler's looper.
     */
    private static final int ID_BINDSERVICE = 1;
    private static final int ID_NOT_ESCPRSUPPORT = 10;
    /**
     * Result code returned to the caller after a supported entry has been saved.
     */
    private static final int SETTING_DONE = 3;
    ArrayList<PaperSourceSetting> aPaperSourceSetting;
    /**
     * Intent extra naming the PrintSetting kind that this screen reads in onCreate and writes on
     * tap.
     */
    public static final String PRINT_SETTING_TYPE = "print-setting-type";
    private String mPrintSettingTypeName = PrintSetting.Kind.photo.name();

    PaperSourceInfoBuilder mListBuilder = null;
    PaperSourceInfo paperSourceInfo = null;
    WorkingDialog progress = null;
    Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case ID_BINDSERVICE:
                    // The first list comes from the extra the activity was started with, under the
                    // same key that later message bundles use.
                    aPaperSourceSetting = ExtrasCompat.getParcelableArrayListExtraCompat(getIntent(),"PAPERSOURCEINFO", PaperSourceSetting.class);
                    addPaparSettings();
                    // The progress dialog shown in onCreate is dismissed only here, after the
                    // first list has been added.
                    progress.dismiss();
                    break;
                case 100:
                    // Later lists arrive in the message bundle, and addPaparSettings rebuilds the
                    // rows from them.
                    aPaperSourceSetting = ExtrasCompat.getParcelableArrayListCompat(msg.getData(), "PAPERSOURCEINFO", PaperSourceSetting.class);
                    addPaparSettings();
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; it is not
            // overridden here.
            return false;
        }
    });

    AdapterView.OnItemClickListener listItemClickLister = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes the builder's data in the order addPaperInfoSetting appended it,
            // which is the order of aPaperSourceSetting.
            PaperSourceSetting setting = (PaperSourceSetting)mListBuilder.getData().elementAt(position);
            if(setting.bSupportESCPR){
                PrintSetting printset = PrintSetting.getInstance(PaperSourceSettingScr.this, mPrintSettingTypeName);
                // Loading first keeps every other stored field, so only size, type and source
                // change before saving.
                printset.loadSettings();
                printset.paperSizeValue = setting.paperSizeId;
                printset.paperTypeValue = setting.paperTypeId;
                printset.paperSourceValue =setting.paperSource;

                printset.saveSettings();

                try {
                    // Runs after saveSettings; a RemoteException is only logged, and the screen
                    // still closes with SETTING_DONE.
                    mEpsonService.updatePrinterSettings(mPrintSettingTypeName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                setResult(SETTING_DONE);
                finish();
            }

            else
                showDialog(ID_NOT_ESCPRSUPPORT);
        }
    };
    /**
     * Builds one list row per paper setting: the size name, the type name, and an icon marking the
     * setting that is currently stored.
     */
    public class PaperSourceInfoBuilder extends AbstractListBuilder {
        /**
         * Indexes into the vector from buildViewHolderContent, so they must follow its add order:
         * name, ip, active_icon.
         */
        private static final int ACTIVE = 2;
        private static final int SIZE = 0;
        private static final int TYPE = 1;

        /**
         * Map the size and type ids of each setting to string resource ids for display.
         */
        MediaInfo.PaperSize mPaperSizeLookupTable = new MediaInfo.PaperSize();
        MediaInfo.PaperType mPaperTypeLookupTable = new MediaInfo.PaperType();

        /**
         * Set through setResource; rows equal to it show the active icon.
         */
        PaperSourceSetting curSetting = null;

        public PaperSourceInfoBuilder(Context context,
                ViewGroup viewGroup) {
            super(context, viewGroup);
        }

        @Override
        protected void buildData() {
            // Only clears the rows; they are appended later by addPaperInfoSetting.
            mData.clear();
        }

        @Override
        public View buildViewHolder() {
           return mLayoutInflater.inflate(R.layout.printer_item, null);
        }

        @Override
        public Vector<View> buildViewHolderContent(View item) {
            Vector<View> viewVec = new Vector<View>();
            // The size text goes into R.id.name and the type text into R.id.ip of the printer_item
            // layout.
            viewVec.add(item.findViewById(R.id.name));
            viewVec.add(item.findViewById(R.id.ip));
            viewVec.add(item.findViewById(R.id.active_icon));
            return viewVec;
        }

        @Override
        public void buildViewHolderContentData(int position,
                Vector<View> views, Vector<Object> data) {
            PaperSourceSetting setting = (PaperSourceSetting)data.elementAt(position);
            String printerName = PaperSourceSettingScr.this.getResources().getString(mPaperSizeLookupTable.getStringId(setting.paperSizeId));
            ((TextView)views.elementAt(SIZE)).setText(printerName);
            printerName = PaperSourceSettingScr.this.getResources().getString(mPaperTypeLookupTable.getStringId(setting.paperTypeId));
            ((TextView)views.elementAt(TYPE)).setText(printerName);
            // curSetting is dereferenced here, so setResource must run before any row binds;
            // onCreate does this before the service can connect.
            views.elementAt(ACTIVE).setVisibility(curSetting.equals(setting)?View.VISIBLE:View.GONE);

            // Unsupported entries show their size in light gray and supported ones in black; both
            // branches set the color.
            if(!setting.bSupportESCPR)
                ((TextView)views.elementAt(SIZE)).setTextColor(mContext.getResources().getColor(R.color.light_gray));
            else
                ((TextView)views.elementAt(SIZE)).setTextColor(mContext.getResources().getColor(R.color.all_black));
        }

        @Override
        public void setResource(Object resource) {
            curSetting = (PaperSourceSetting)resource;
        }

        @Override
        public void addPrinter(String[] value) {
        }

        @Override
        public AlphabetIndexer getIndexer() {
            return null;
        }

        @Override
        protected void notifyDataChange() {
        }

        public void addPaperInfoSetting(PaperSourceSetting value) {
            mData.add(value);
            // Notifies after each append, so the list redraws as each entry is added.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup v = (ViewGroup)getLayoutInflater().inflate(R.layout.paper_source_setting , null);

        mListBuilder = new PaperSourceInfoBuilder(getBaseContext() , v );

        // The list is built before its views are looked up in the inflated root.
        mListBuilder.build();
        TextView text = (TextView)v.findViewById(R.id.empty);
        // Text for the list's empty view.
        text.setText(R.string.ph_Detail);
        ListView listView =(ListView)v.findViewById(android.R.id.list);
        listView.setOnItemClickListener(listItemClickLister);
        setContentView(v);

        setActionBar(R.string.ph_Title, true);

        ViewUtils.setWindowInsets(this);

        // Selects which PrintSetting kind is read here and written when an entry is tapped.
        mPrintSettingTypeName = getIntent().getStringExtra(PRINT_SETTING_TYPE);
        PrintSetting settings = PrintSetting.getInstance(this, mPrintSettingTypeName);
        settings.loadSettings();
        // Only size, type and source are filled; this object serves solely as the marker compared
        // in buildViewHolderContentData.
        PaperSourceSetting paperSetting = new PaperSourceSetting();
        paperSetting.paperSizeId = settings.paperSizeValue;
        paperSetting.paperTypeId = settings.paperTypeValue;
        paperSetting.paperSource = settings.paperSourceValue;
        mListBuilder.setResource(paperSetting);
        paperSourceInfo = PaperSourceInfo.getInstance(this);

        if (mEpsonService == null) {
            Intent intent = new Intent();
            intent.setClass(this, EpsonService.class);
            // BIND_AUTO_CREATE starts the service if needed; its connection callbacks drive all
            // list loading.
            bindService(intent, mEpsonConnection, Context.BIND_AUTO_CREATE);
        }
        progress = new WorkingDialog(this);
        progress.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The callback is unregistered before unbinding, and the reference is cleared so
        // addPaparSettings does nothing afterwards.
        if (mEpsonService != null) {
            try {
                mEpsonService.unregisterCallback(mCallback);
                unbindService(mEpsonConnection);
                mEpsonService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start and stop are paired with resume and pause, and the handler passed here is the one
        // that handles message 100.
        paperSourceInfo.start(this, mHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paperSourceInfo.stop();
    }

    /**
     * Rebuilds the list from aPaperSourceSetting, flagging each entry as supported only when the
     * service accepts its size, then its type for that size, then its source for that size and
     * type.
     */
    void addPaparSettings(){
        // Both are needed: the service for the checks and the list for the entries; otherwise the
        // list stays as it is.
        if (mEpsonService != null && aPaperSourceSetting != null) {
            mListBuilder.refresh();
            for(int n = 0; n < aPaperSourceSetting.size(); n++){
                PaperSourceSetting paperSetting = aPaperSourceSetting.get(n);
                // A setting stays unsupported when its size, type or source is missing from the printer's lists
                check: {
                    try {
                        // Cleared first, so any break out of check or a RemoteException leaves the
                        // entry unsupported.
                        paperSetting.bSupportESCPR = false;
                        int sizeIndex = 0;
                        int[] psize = mEpsonService.getPaperSize();
                        if(psize != null){
                            // Example: with psize {5, 9} and paperSizeId 9 the loop stops at 1;
                            // with paperSizeId 7 it ends at 2, equal to the length, and the check
                            // breaks.
                            for (sizeIndex = 0; sizeIndex < psize.length; sizeIndex++) {
                                if (psize[sizeIndex] == paperSetting.paperSizeId) {
                                    break;
                                }
                            }
                            if (sizeIndex >= psize.length) {
                                break check;
                            }
                        }

                        int typeIndex = 0;
                        // Passes the position in the size array, not the size id; when psize is
                        // null that position stays 0.
                        int[] ptype = mEpsonService.getPaperType(sizeIndex);
                        if(ptype != null){
                            for (typeIndex = 0; typeIndex < ptype.length; typeIndex++) {
                                if (ptype[typeIndex] == paperSetting.paperTypeId) {
                                    break;
                                }
                            }
                            if (typeIndex >= ptype.length) {
                                break check;
                            }
                        }

                        int sourceIndex = 0;
                        int paperSourceType = 1;
                        int[] paperSourceTypes = mEpsonService.getPaperSource(sizeIndex, typeIndex, paperSourceType);
                        // A null array skips this level's check, so the entry is treated as
                        // matching at index 0.
                        if(paperSourceTypes != null){
                            for (sourceIndex = 0; sourceIndex < paperSourceTypes.length; sourceIndex++) {
                                if (paperSourceTypes[sourceIndex] == paperSetting.paperSource) {
                                    break;
                                }
                            }
                            if (sourceIndex >= paperSourceTypes.length) {
                                break check;
                            }
                        }

                        // Reached only when each of the three levels matched or returned null.
                        paperSetting.bSupportESCPR = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Every entry is added whether supported or not; the flag decides its color and
                // what a tap does.
                mListBuilder.addPaperInfoSetting(paperSetting);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than ID_NOT_ESCPRSUPPORT fall through to the superclass result.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case ID_NOT_ESCPRSUPPORT:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.ph_cannotSet_Title))
                       .setMessage(getResources().getString(R.string.ph_cannotSet_Detail))
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return builder.create();
        }
        return dialog;
    }

    private IEpsonService mEpsonService = null;
    /**
     * Connects the service to this screen: registers mCallback on connect and hands list loading
     * to the handler.
     */
    private ServiceConnection mEpsonConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            EPLog.v("SettingScr", "onServiceDisconnected");
            try {
                // Unregistering may fail once the connection is gone; the exception is caught so
                // the reference is still cleared.
                mEpsonService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mEpsonService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mEpsonService = IEpsonService.Stub.asInterface(service);
            EPLog.v("SettingScr", "onServiceConnected");
            if (mEpsonService != null) {
                try {
                    mEpsonService.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(ID_BINDSERVICE);

            }
        }
    };

    /**
     * Every method is empty, so the screen ignores all service notifications; the object exists
     * only to be registered and unregistered.
     */
    private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
        @Override
        public void onNotifyError(int row, int fld, boolean execute) throws RemoteException {}
        @Override
        public void onNotifyProgress(int max, int progress) throws RemoteException {}
        @Override
        public void onNotifyContinueable(int state) throws RemoteException {}
        @Override
        public void onNotifyEndJob(int max) throws RemoteException {}
        @Override
        public void onGetStatusState() throws RemoteException {}
        @Override
        public void onFindPrinterResult(String str1, String str2, String str3,
                String str4, String str5) throws RemoteException {}
        @Override
        public void onGetInkState() throws RemoteException {}
    };
}
