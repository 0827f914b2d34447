/*
 * Extends the pager screen and finishes at once when no file list was loaded. When mBaseColor
 * equals this class's 713 constant, it replaces the border color the parent chose and applies it
 * as the background through setBackgroundColor. New intents that reach the running screen are
 * passed to an NfcTagUtils check that may show an invalid-print message.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel;

import android.content.Intent;
import android.os.Bundle;

import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.print.Util.NfcTagUtils;

public class ImageViewPagerBridgeActivity extends ImageViewPagerActivity {

    public final static int COLOR_BASE_BLUE_BLACK_EPSON = 713;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (null == mFileList) {
            finish();
            return;
        }

        // ブルーのみ処理する
        if (mBaseColor == COLOR_BASE_BLUE_BLACK_EPSON) {
            mBorderColorId = R.color.epson_blue;
            setBackgroundColor(mBorderColorId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NfcTagUtils.showInvalidPrintMessageIfEpsonNfcPrinter(this, intent);
    }
}
