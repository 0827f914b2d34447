/*
 * Keeps process-wide static state for continuous scanning: how many pages are already scanned,
 * whether the next scan adds to them and whether the page-limit alert is due. judgeScanContinue
 * asks the user to continue or overwrite, sets the continue flag and calls back the Context.
 * getAvailableScanPageCount turns the count into a page allowance and sets the alert flag that
 * showScanErrorLimit reads. The Context passed to both dialog methods must implement
 * ScanContinueDialogButtonClick.
 */
package epson.scan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import epson.print.R;

import java.util.ArrayList;

public class ScanContinueParam {
    // 最大ページ数の制限
    public static final int SCAN_ADF_MAX_PAGES_LIMIT = 50;
    /**
     * A continued session may hold at most 300 pages in total. Each single scan is still capped at
     * the ADF limit of 50.
     */
    public static final int SCAN_CONTINUE_MAX_PAGES_LIMIT = 300;
    private static int mScannedFileCount = 0;
    private static boolean mIsContinueScanning = false;
    private static boolean mIsNeedShowErrorLimit = false;

    public interface ScanContinueDialogButtonClick{
        void onRequestScanAction();
    }

    public static void showScanErrorLimit(Context context){
        // The alert appears only when the last getAvailableScanPageCount call left fewer than 50
        // pages available. Its only button closes it.
        if (mIsNeedShowErrorLimit){
            final ScanContinueDialogButtonClick dialogButtonClick = (ScanContinueDialogButtonClick) context;
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(R.string.scan_alert_upper_limit_message);
            builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }
    public static void judgeScanContinue(Context context, ArrayList<String> filePathArray) {
        final ScanContinueDialogButtonClick dialogButtonClick = (ScanContinueDialogButtonClick) context;
        // With no earlier files there is nothing to continue, so the scan starts at once as a
        // fresh one with no dialog.
        if (!filePathArray.isEmpty()) {
            View scanContinueDialog = LayoutInflater.from(context).inflate(R.layout.dialog_scan_continue_confirmation, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setView(scanContinueDialog);
            TextView scanContinue_title_tv = scanContinueDialog.findViewById(R.id.scanContinue_title_tv);
            TextView scanContinue_msg_tv = scanContinueDialog.findViewById(R.id.scanContinue_msg_tv);

            // Below 300 pages the dialog offers a continue button. At the limit the title and the
            // continue button are left out, so the user can only cancel or overwrite.
            if (!isReachMaximumScan()) {
                scanContinue_title_tv.setVisibility(View.VISIBLE);
                scanContinue_title_tv.setText(R.string.scan_dialog_title);
                scanContinue_msg_tv.setText(R.string.scan_dialog_message);
                builder.setPositiveButton(R.string.scan_dialog_button_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setContinueScanningFlag(true);
                        dialogButtonClick.onRequestScanAction();
                    }
                });
            } else {

                scanContinue_title_tv.setVisibility(View.GONE);
                scanContinue_msg_tv.setText(R.string.scan_alert_and_scan_message);
            }
            builder.setNeutralButton(R.string.scan_dialog_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            ).setNegativeButton(R.string.scan_dialog_button_overwrite, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Overwriting clears the continue flag before the scan is requested, so the
                    // new scan does not add to the earlier pages.
                    setContinueScanningFlag(false);
                    dialogButtonClick.onRequestScanAction();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // The button captions are kept in their own letter case rather than forced to
            // capitals.
            dialog.setOnShowListener(dialogInterface -> {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
            });
            dialog.show();
        } else {
            setContinueScanningFlag(false);
            dialogButtonClick.onRequestScanAction();
        }
    }

    public static void setContinueScanningFlag(boolean flag){
        mIsContinueScanning = flag;
    }

    public static boolean isContinueScanning(){
        return mIsContinueScanning;
    }

    /**
     * The error-limit flag is left as it is, and the next getAvailableScanPageCount call sets it
     * again.
     */
    public static void resetParameter() {
        mScannedFileCount = 0;
        mIsContinueScanning = false;
    }

    public static void setScannedFileCount(int scannedFileCount){
        mScannedFileCount = scannedFileCount;
    }

    /**
     * The allowance is the pages left under 300, raised to at least 1 and capped at 50. For
     * example, 280 scanned pages give 20, so the alert flag is set. At 300 or more pages the
     * allowance is 1. When not continuing, the allowance is always 50 and the flag is cleared.
     */
    public static int getAvailableScanPageCount(){
        int availablePageCount;
        availablePageCount = SCAN_CONTINUE_MAX_PAGES_LIMIT-mScannedFileCount;
        if (availablePageCount<=0){
            availablePageCount = 1;
        }
        if (!mIsContinueScanning){
            availablePageCount = SCAN_ADF_MAX_PAGES_LIMIT;
        }
        setIsNeedShowErrorLimitFlag(availablePageCount);
        return ((availablePageCount>=ScanContinueParam.SCAN_ADF_MAX_PAGES_LIMIT)) ? ScanContinueParam.SCAN_ADF_MAX_PAGES_LIMIT : availablePageCount ;
    }

    public static void setIsNeedShowErrorLimitFlag(int availablePageCount){
        mIsNeedShowErrorLimit = (availablePageCount<ScanContinueParam.SCAN_ADF_MAX_PAGES_LIMIT) ? true : false;
    }

    public static boolean isReachMaximumScan(){
        return (mScannedFileCount >= SCAN_CONTINUE_MAX_PAGES_LIMIT ) ? true : false;
    }
}
