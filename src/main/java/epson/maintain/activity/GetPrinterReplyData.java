/*
 * Reads the selected printer's status and ink levels and hands them back to the calling activity
 * as its result. onCreate sets up the shared driver object and starts a load thread. That thread
 * reads the stored printer and probes it, retrying after each failure; each failure also posts
 * PROBE_ERROR, which finishes the activity. Once the probe succeeds, a background thread reads
 * status and ink info, and every result travels as a Message through mUiHandler, which runs the
 * steps one at a time. updateInkInfo fills the SharedParamStatus extra and posts END_REPLYDATA,
 * whose handler stops the threads, sets the result and finishes.
 */
package epson.maintain.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.shared.SharedParamStatus;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.maintain2.MaintainPrinterInfo2;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.Utils;
import epson.common.helper.ExtrasCompat;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;

import java.util.ArrayList;

/**
 * Implements DialogProgress.DialogButtonClick so that cancelling the wait dialog reaches
 * onCancelDialog.
 */
public class GetPrinterReplyData extends AppCompatActivity implements MediaInfo, DialogProgress.DialogButtonClick{
    public static final String PREFS_NAME = "PrintSetting";
    private static final String TAG="MAINTAIN";
    /**
     * Codes carried in Message.what to mUiHandler; each handled value is distinct, so the switch
     * can tell them apart.
     */
    private static final int MAINTAIN_START = 0;
    private static final int UPDATE_STT = 2;
    private static final int UPDATE_INK = 3;
    private static final int END_REPLYDATA = 99;
    private static final int HANDLE_ERROR = 4;
    private static final int UPDATE_SELECTED_PRINTER = 5;
    private static final int START_LOADCONFIG = 6;
    private static final int PROBE_ERROR = 7;
    private static final int GET_PRINTER_NAME = 8;
    private static final int NO_PRINTER_NAME = 9;
    private static final int CLEANING_ERROR = 10;
    private static final int MAINTAIN_OK = 1;
    /**
     * Passed to doInitDriver in onCreate.
     */
    private static final int EPS_COMM_BID=2;
    /**
     * Error codes compared with mPrinterStatus[1] in updateStatus to decide whether a printer in
     * state 4 still gets an ink read.
     */
    private static final int EPS_PRNERR_INKOUT = 6;
    private static final int EPS_PRNERR_CEMPTY = 103;
    private static final int EPS_PRNERR_CFAIL = 104;
    private static final int EPS_MNT_NOZZLE = 3;
    private static final int EPS_MNT_CLEANING = 2;
    private static final int EPS_LANG_ESCPR=1;
    private static final int EPS_PRNERR_DISABEL_CLEANING=108;
    /**
     * Bundle key under which a failed probe's result is attached to a PROBE_ERROR message; the
     * handler does not read it.
     */
    private static final String PROBE_RESULT="PROBE_ERROR";
    public static final int ITEM_HEIGHT=40;
    private static final int DELAY_TIME_MAINTAIN=10;
    private static final String DIALOG_PROGRESS ="dialog_progress";
    /**
     * Queues show and dismiss requests for the progress fragment; the observer registered in
     * onCreate carries them out.
     */
    private DialogProgressViewModel mModelDialog;

    /**
     * Maintenance dialog, built lazily by showProDia and dropped by cancelProDia.
     */
    private Dialog customPro;
    boolean isGotError=false;
    /**
     * Written on the handler's thread and polled by the load thread's retry loop, so it is
     * volatile to make the write visible there.
     */
    volatile boolean mIsCancelProbe=false;
    boolean mStartSearch=false;
    boolean mIsStillUpdate=true;
    boolean mHavePrinter=false;
    boolean isResearchScanner=false;
    private Thread mLoadConfigThread, mBackGround,mDoMaintainThread;

    /**
     * Static, so one driver object is shared by every instance of this activity and kept across
     * recreation; onCreate creates it only while it is still null.
     */
    public static MaintainPrinter2 mPrinter;
    /**
     * Filled by isPrinterReady. Index 0 is compared with states 1 to 4 and index 1 with the
     * EPS_PRNERR codes. It stays null until the first successful status read.
     */
    private int[] mPrinterStatus;

    boolean mIsStop  =false;
    private String mPrinterName,mPrinterId,mPrinterIp;
    private int mPrinterLocation;
    private SharedParamStatus extParam;

    /**
     * Runs posted messages one at a time on the looper from Utils.getAppropriateLooper. Worker
     * threads only post results; every dialog change and the activity result happen here.
     */
    Handler mUiHandler= new Handler(Utils.getAppropriateLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MAINTAIN_START:
                    showProDia();
                    break;
                case UPDATE_STT:
                    Bundle b =msg.getData();
                    int stt = b.getInt("GET_STT_RESULT");
                    updateStatus(stt);
                    break;
                case UPDATE_INK:
                    b =msg.getData();
                    stt = b.getInt("GET_INK_RESULT");
                    updateInkInfo(stt);
                    break;
                // Final step: joins the background and load threads, then returns extParam under
                // "extStatus" with the code set by updateInkInfo, for example -1
                // (Activity.RESULT_OK) after a successful ink read and 1 otherwise.
                case END_REPLYDATA:
                    endBackGroundThread();
                    cancelLoadConPro();
                    endLoadConThread();
                    Intent i = new Intent();
                    i.putExtra("extStatus",extParam);
                    b =msg.getData();int rslt = b.getInt("END_RELPY_RESULT");
                    setResult(rslt,i);
                    finish();
                    break;
                case HANDLE_ERROR:
                    cancelLoadConPro();
                    interrupMaintainThread();
                    break;
                case MAINTAIN_OK:
                    EPLog.i("Maintain","********Maintain finish********");
                    interrupMaintainThread();
                    break;
                // The stored printer lacks an id or a name; finishes with result code 1 and no
                // extras.
                case NO_PRINTER_NAME:
                    cancelLoadConPro();
                    endLoadConThread();
                    setResult(1);
                    finish();
                    break;
                case CLEANING_ERROR:
                    setupErrorMessage(CLEANING_ERROR);
                    interrupMaintainThread();
                    break;
                case UPDATE_SELECTED_PRINTER:
                    updateSelectedPrinter();
                    break;
                case START_LOADCONFIG:
                    showLoadConPro();
                    break;
                // Sent on each failed probe. The first one ends the activity with result 1, and
                // stopAllThread in onDestroy then stops the retry loop.
                case PROBE_ERROR:
                    setResult(1);
                    finish();
                    break;
                // No action; posted once a printer name is known.
                case GET_PRINTER_NAME:
                    break;
            }

        }
    };
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mModelDialog =
                new ViewModelProvider(this).get(DialogProgressViewModel.class);

        // LiveData delivers only while this activity is at least started, so fragment transactions
        // run in an allowed state. Each change reads one [tag, status] pair from checkQueue, and
        // null means there is nothing to do.
        mModelDialog.getDialogJob().observe(
                this, dialogJobs -> {
            String[] dialogJob = mModelDialog.checkQueue();
            if (dialogJob == null) {
                return;
            }
            String tag = dialogJob[0];
            String job_status = dialogJob[1];
            if (job_status.equals("do_show")) {
                showDialog(tag);
            }
            if (job_status.equals("do_dismiss")) {
                dismissDialog(tag);
            }
        });

        // Starts from the caller's SharedParamStatus when one was passed, so fields this activity
        // never sets go back unchanged; otherwise starts from an empty one.
        extParam = ExtrasCompat.getSerializableExtraCompat(getIntent(),"extStatus", SharedParamStatus.class);
        if(extParam ==null){
            extParam = new SharedParamStatus();
        }
        if(GetPrinterReplyData.mPrinter==null)
            GetPrinterReplyData.mPrinter=MaintainPrinter2.getInstance();
        EPLog.i("MAINTAIN", "onCreate");
        lockRotation();
        // Runs before startLoadConThread, so the driver is set up when the probe starts.
        GetPrinterReplyData.mPrinter.doInitDriver(this, EPS_COMM_BID);
        startLoadConThread();
    }
    /**
     * Pins the orientation the activity started in, so turning the device does not rotate it
     * during the probe; orientations other than portrait and landscape leave the request
     * unchanged.
     */
    private void lockRotation(){
        int currentOrientation=getResources().getConfiguration().orientation;
        switch(currentOrientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    public void startLoadConThread(){
        // Cleared first, so a flag left by an earlier endLoadConThread does not stop this run's
        // probe.
        mIsCancelProbe=false;
        mLoadConfigThread=new Thread(new Runnable(){
            public void run() {
                int result=0;
                EPLog.i("MAINTAIN","new load Config thread");
                // Shows the wait dialog before the config read and the probe.
                mUiHandler.sendEmptyMessage(START_LOADCONFIG);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadConfig();
                // Both the id and the name must be present to probe; otherwise NO_PRINTER_NAME
                // ends the activity.
                if(mPrinterId!=null && mPrinterName!=null){
                    mUiHandler.sendEmptyMessage(GET_PRINTER_NAME);
                    EPLog.i("startLoadConThread","mPrinter.doProbePrinter");

                    if (!mIsCancelProbe){
                        // Probes with argument 60 and retries every 4000 ms while the result is
                        // nonzero and the probe is not cancelled. An interrupt during the sleep is
                        // caught and the loop rechecks mIsCancelProbe, which is how
                        // endLoadConThread stops it.
                        result=mPrinter.doProbePrinter(60, mPrinterId, mPrinterIp,mPrinterLocation);
                        while(!mIsCancelProbe && result!=0){
                            try {
                                Message msg=new Message();
                                msg.what=PROBE_ERROR;
                                Bundle b= new Bundle();
                                b.putInt(PROBE_RESULT,result);
                                msg.setData(b);
                                mUiHandler.sendMessage(msg);
                                Thread.sleep(1000*4);
                                if (!mIsCancelProbe){
                                    result=mPrinter.doProbePrinter(60, mPrinterId, mPrinterIp,mPrinterLocation);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    EPLog.i(TAG, "Probe Printer result: "+result);
                    if(result==0){
                        // On success, selects search position 0 and hands the printer to the
                        // handler.
                        mPrinter.setMSearchPos(0);
                        mHavePrinter=true;
                        mUiHandler.sendEmptyMessage(UPDATE_SELECTED_PRINTER);
                        }
                    }
                }else{
                    mHavePrinter=false;
                    mUiHandler.sendEmptyMessage(NO_PRINTER_NAME);
                    EPLog.i(TAG, "not select printer");
                }
            }
        });
        mLoadConfigThread.start();
    }

    private void setupErrorMessage(int error) {
        // Shows the cleaning-disabled title and message whatever code is passed.
        Utils.makeMessageBox(this,
                getString(R.string.EPS_PRNERR_DISABEL_CLEANING_TITLE),
                getString(R.string.EPS_PRNERR_DISABEL_CLEANING_MSG),
                getString(R.string.str_ok)).show();
    }

    /**
     * Reuses the dialog already held; because cancelProDia drops it, the next call builds a fresh
     * one.
     */
    public void showProDia(){
        if(customPro==null)
            customPro=new CustomProDialog(this,R.style.AppTheme_Translucent,R.layout.maintain_executing_dialog);
        customPro.show();
    }

    public void cancelProDia(){
        if(customPro!=null && customPro.isShowing()){
            customPro.cancel();
            customPro=null;
        }
    }

    public void showLoadConPro(){
        mModelDialog.doShow(DIALOG_PROGRESS);
    }

    /**
     * Only DIALOG_PROGRESS produces a fragment; any other tag does nothing. The fragment is
     * cancelable, and cancelling it reaches onCancelDialog.
     */
    private void showDialog(String tag) {
        DialogProgress newFragment = null;
        switch (tag) {
            case DIALOG_PROGRESS:
                newFragment =
                        DialogProgress.newInstance(tag, 0, getString(R.string.str_wait));
        }
        if (newFragment != null) {
            newFragment.setCancelable(true);
            newFragment.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Finds the fragment by the tag it was shown with; nothing happens if it was never shown or is
     * already gone.
     */
    private void dismissDialog(String tag) {
        DialogFragment df =
                (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (df != null) {
            df.dismiss();
        }
    }

    public void cancelLoadConPro(){
        mModelDialog.doDismiss(DIALOG_PROGRESS);
    }

    /**
     * Sets the cancel flag before interrupting, so the retry loop exits once the interrupt wakes
     * its sleep. join blocks the caller until the thread returns, including any doProbePrinter
     * call still running.
     */
    public void endLoadConThread(){
        mIsCancelProbe=true;
        if(mLoadConfigThread!=null && mLoadConfigThread.isAlive()){
            mLoadConfigThread.interrupt();
            try {
                mLoadConfigThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mLoadConfigThread=null;
        }
    }

    /**
     * Worker: posts UPDATE_STT, then UPDATE_INK, through the same handler. Because the handler
     * runs messages in order, updateStatus fills mPrinterStatus before updateInkInfo reads it,
     * unless the status read fails.
     */
    public void startBackgroundThread(){
        mIsStillUpdate=true;
        mBackGround=new Thread(new Runnable(){
            public void run() {
                int ret=mPrinter.doGetStatus();
                Message msg=new Message();
                msg.what=UPDATE_STT;
                Bundle b= new Bundle();
                b.putInt("GET_STT_RESULT",ret);
                msg.setData(b);
                mUiHandler.sendMessage(msg);

                ret=mPrinter.doGetInkInfo();
                msg=new Message();
                msg.what=UPDATE_INK;
                b= new Bundle();
                b.putInt("GET_INK_RESULT",ret);
                msg.setData(b);
                mUiHandler.sendMessage(msg);
            }
        });
        mBackGround.setPriority(Thread.NORM_PRIORITY);
        mBackGround.start();
    }

    /**
     * Same stop pattern as endLoadConThread: interrupt, wait with join, then drop the reference.
     * If the thread has already ended, only the flag is cleared.
     */
    public void endBackGroundThread(){
        mIsStillUpdate=false;
        if(mBackGround!=null && mBackGround.isAlive()){
            mBackGround.interrupt();
            try {
                mBackGround.join();
            } catch (InterruptedException e) {
            }
            mBackGround=null;
        }
    }

    /**
     * Any configuration change that reaches this method re-reads the status on the main thread and
     * sends it through the same UPDATE_STT path, which may post a further UPDATE_INK.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int ret=mPrinter.doGetStatus();
        Message msg=new Message();
        msg.what=UPDATE_STT;
        Bundle b= new Bundle();
        b.putInt("GET_STT_RESULT",ret);
        msg.setData(b);
        mUiHandler.sendMessage(msg);
    }

    /**
     * For request 1, a result code of 1 adopts the printer named in the returned extras and stores
     * RE_SEARCH as true. The current name, IP and id are saved to preferences whatever result code
     * that request returns.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        int currentPrinter = 0;
        switch(requestCode){
            case 1:
                if(resultCode==1){
                    currentPrinter=data.getIntExtra("printer position",0);
                    mPrinter.setMSearchPos(currentPrinter);
                    mPrinterName=data.getStringExtra("PRINTER_NAME");
                    mPrinterId=data.getStringExtra("PRINTER_ID");
                    mPrinterIp=data.getStringExtra("PRINTER_IP");
                    Utils.savePref(getApplicationContext(),PREFS_NAME, "RE_SEARCH", true);
                    mUiHandler.sendEmptyMessage(GET_PRINTER_NAME);
                }
                saveSelectedPrinter();
                break;
        }
    }
    /**
     * Runs on the handler after a successful probe. The load thread has already posted its last
     * message, so the join only waits for it to leave run(). When doSetPrinter returns 0 the
     * status and ink reads start; any other value just dismisses the dialog through handlerError.
     */
    public void updateSelectedPrinter(){
        cancelLoadConPro();
        endLoadConThread();
        int ret=mPrinter.doSetPrinter();
        if(ret==0){
            startBackgroundThread();
            mIsStillUpdate=true;
        }else{
            mIsStillUpdate=false;
            handlerError(ret, false);
        }
    }
    /**
     * Handles the status read. When isPrinterReady returns 1, ink info is read here on the
     * handler's thread. Together with the worker's own UPDATE_INK, the queue can then hold two ink
     * messages, and the first END_REPLYDATA handled finishes the activity.
     */
    public void updateStatus(int ret){
        if(ret==0){
            if(isPrinterReady()==1){
                ret=mPrinter.doGetInkInfo();
                Message msg=new Message();
                msg.what=UPDATE_INK;
                Bundle b= new Bundle();
                b.putInt("GET_INK_RESULT",ret);
                msg.setData(b);
                mUiHandler.sendMessage(msg);
            }
            // State 4 makes isPrinterReady return -1, so this branch never overlaps the one above;
            // for example, state 4 with error 103 reads ink here.
            if(mPrinterStatus[0]==4){
                if(mPrinterStatus[1]==EPS_PRNERR_INKOUT || mPrinterStatus[1]==EPS_PRNERR_CEMPTY || mPrinterStatus[1]==EPS_PRNERR_CFAIL){
                    ret=mPrinter.doGetInkInfo();
                    Message msg=new Message();
                    msg.what=UPDATE_INK;
                    Bundle b= new Bundle();
                    b.putInt("GET_INK_RESULT",ret);
                    msg.setData(b);
                    mUiHandler.sendMessage(msg);
                }
            }
        }else{
            handlerError(ret, false);
        }
    }
    /**
     * Maps an ink code to a colour name for the returned list. Codes 0x00 and 0x11 both give
     * Black, and any code not listed, such as 0x0b, gives unKnown.
     */
    private String inkCodeToString(int code){
        switch(code){
        case 0x00:
            return "Black";
        case 0x01:
            return "Cyan";
        case 0x02:
            return "Magenta";
        case 0x03:
            return "Yellow";
        case 0x04:
            return "Light Cyan";
        case 0x05:
            return "Light Magenta";
        case 0x06:
            return "Light Yellow";
        case 0x07:
        return "Dark Yellow";

        case 0x08:
            return "Light Black";
        case 0x09:
            return "Red";
        case 0x0a:
            return "Blue";
        case 0x0c:
            return "Light Gray";
        case 0x0e:
        return "Gloss Optimizer";
        case 0x11:
            return "Black";
        case 0x12:
            return "Orange";
        case 0x13:
            return "Green";
        case 0x14:
            return "White";
        case 0x15:
            return "Clean";
        }
        return "unKnown";
    }
    /**
     * After a successful read, index i of the three lists describes the same ink; for example,
     * inkNum 2 with codes 0x01 and 0x03 gives names [Cyan, Yellow]. It posts END_REPLYDATA with -1
     * (Activity.RESULT_OK), or with 1 after a failed read, which leaves extParam's ink lists
     * untouched.
     */
    public void updateInkInfo(int ret){
        MaintainPrinterInfo2 infor = mPrinter.getMPrinterInfor();
        if(ret==0){
            int inkNum=infor.getInkNum();
            ArrayList<String> inkName = new ArrayList<String>();
            ArrayList<Integer> inkStatus = new ArrayList<Integer>();
            ArrayList<Integer> escInkStt = new ArrayList<Integer>();
            extParam.setPrinter_name(mPrinterName);
            // Set only when an earlier updateStatus has filled mPrinterStatus.
            if(mPrinterStatus!=null)
                extParam.setPrinter_status(mPrinterStatus[0]);
            for(int i=0;i<inkNum;i++){
                int infoCode=infor.getInkCode(i);
                inkName.add(inkCodeToString(infoCode));
                inkStatus.add(infor.getInkRemainingAmount(i));
                escInkStt.add(infor.getInkStatus(i));
            }
            extParam.setArrayOutInkName(inkName);
            extParam.setArrayOutInkRemain(inkStatus);
            extParam.setEscprlibInkStatus(escInkStt);
            ret=-1;
        }else{
            ret=1;
        }
        Message msg=new Message();
        msg.what=END_REPLYDATA;
        Bundle b= new Bundle();
        b.putInt("END_RELPY_RESULT",ret);
        msg.setData(b);
        mUiHandler.sendMessage(msg);
    }

    /**
     * Only dismisses the loading dialog; the arguments do not change what it does, and no
     * END_REPLYDATA is posted from this path.
     */
    public void handlerError(int error, boolean isCancelMess) {
        cancelLoadConPro();
    }

    /**
     * Stores the status array in mPrinterStatus and maps state 1, 2 or 3 to 0, state 4 to -1 and
     * any other state to 1; callers treat only 1 as ready.
     */
    public int isPrinterReady(){
        MaintainPrinterInfo2 infor;
        infor=mPrinter.getMPrinterInfor();
        mPrinterStatus=infor.getMStatus();
        switch(mPrinterStatus[0]){
        case 2:
        case 1:
        case 3:
            return 0;
        case 4:
            return -1;
        default:
            return 1;
        }
    }

    public void interrupMaintainThread(){
        if(mDoMaintainThread!=null && mDoMaintainThread.isAlive()){
            mDoMaintainThread.interrupt();
            mDoMaintainThread=null;
        }
    }

    /**
     * Stops the workers before teardown; if the load thread was already ended, stopAllThread
     * returns at once.
     */
    protected void onDestroy() {
        stopAllThread();
        super.onDestroy();
        EPLog.i("MAINTAIN", "onDestroy");
    }
    protected void onPause() {
        super.onPause();
    }
    protected void OLDonPause() {
        mIsStop=true;
        mIsCancelProbe=true;
        cancelLoadConPro();
        mPrinter.doCancelFindPrinter();
        endLoadConThread();
        interrupMaintainThread();
        endBackGroundThread();
        super.onPause();
    }
    protected void onStop() {
        super.onStop();
    }
    /**
     * Runs on the load thread and fills the id, name, IP and location that the probe uses from the
     * current printer record.
     */
    private void loadConfig(){
        MyPrinter printer =MyPrinter.getCurPrinter(this);
        mPrinterId = printer.getPrinterId();
        mPrinterName =printer.getName();
        mPrinterIp = printer.getIp();
        mPrinterLocation = printer.getLocation();
    }
    private void saveSelectedPrinter(){
        Utils.savePref(getApplicationContext(),PREFS_NAME, "PRINTER_NAME", mPrinterName);
        Utils.savePref(getApplicationContext(),PREFS_NAME, "PRINTER_IP", mPrinterIp);
        Utils.savePref(getApplicationContext(),PREFS_NAME, "PRINTER_ID", mPrinterId);
    }

    @Override
    public void onCancelDialog(String tag) {
        switch (tag) {
            case DIALOG_PROGRESS:
                stopAllThread();
                finish();
        }
    }

    @Override
    public void onPositiveClick(String tag) {

    }

    @Override
    public void onNegativeClick(String tag) {

    }

    @Override
    public void onNeutralClick(String tag) {

    }

    /**
     * Runs only once, because mIsCancelProbe doubles as the done flag. endLoadConThread also sets
     * that flag, so once the load thread has been ended this returns without stopping the
     * background thread. The printer object is asked to cancel its search before the load thread
     * is joined.
     */
    void stopAllThread() {
        if (mIsCancelProbe) {
            return;
        }
        mIsStop = true;
        mIsCancelProbe = true;
        if (GetPrinterReplyData.mPrinter != null) {
            GetPrinterReplyData.mPrinter.doCancelFindPrinter();
        }
        cancelLoadConPro();
        endLoadConThread();
        interrupMaintainThread();
        endBackGroundThread();
    }


    /**
     * The back key does not cancel it. With the maintenance layout, its close button cancels the
     * dialog and interrupts the maintenance thread.
     */
    private class CustomProDialog extends Dialog{
        private int mLayoutId;

        public CustomProDialog(Context context,int themeResId, int layoutId) {
            super(context,themeResId);
            mLayoutId=layoutId;
            setCancelable(false);
        }
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View root = getLayoutInflater().inflate(mLayoutId,null);
            if(mLayoutId==R.layout.maintain_executing_dialog){
                Button cancelBtn=(Button)root.findViewById(R.id.close_btn);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        cancel();
                        interrupMaintainThread();
                    }
                });
            }
            setContentView(root);
        }
    }
}
