/*
 * Shared base for the WiFi Direct screens. setupCommonHeaderControl sets two header flags: one
 * decides whether back returns RESULT_BACK or cancels, the other whether the cancel menu item is
 * shown. Results of child screens started with ID_NEXT are forwarded, so a RESULT_OK or
 * RESULT_CANCELED unwinds the whole chain of screens.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;

import epson.print.ActivityIACommon;
import epson.print.R;

public abstract class ActivityWiFiDirectBase extends ActivityIACommon {
    private boolean bDisplayHomeAsUpEnabled = false;
    private boolean bSupportCancel = false;

    /**
     * Value 1 equals Activity.RESULT_FIRST_USER, keeping it apart from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public final int RESULT_BACK = 1;
    /**
     * Request code subclasses must use for the next screen so that onActivityResult here forwards
     * its result.
     */
    public final int ID_NEXT  = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void setupCommonHeaderControl(boolean bSupportBack, boolean bSupportCancel) {
        setActionBar(R.string.str_wifidirect_settings, bSupportBack);
        bDisplayHomeAsUpEnabled = bSupportBack;
        this.bSupportCancel = bSupportCancel;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case ID_NEXT:
            // Example: a child that finishes with RESULT_BACK hits the default case, so this
            // screen stays open; RESULT_OK passes the child's data unchanged to this screen's
            // caller.
            switch(resultCode) {
            case RESULT_OK:
                EPLog.d(getLocalClassName(), "finish with RESULT_OK");
                setResult(RESULT_OK, data);
                finish();
                break;
            case RESULT_CANCELED:
                onCancelPressed();
                break;
            default:
                break;
            }
        default:
            break;

        }
    }

    @Override
    public void onBackPressed() {
        if(bDisplayHomeAsUpEnabled) {
            // go Back
            EPLog.d(getLocalClassName(), "finish with RESULT_BACK");
            setResult(RESULT_BACK);
            finish();
        }
        else {
            // 左矢印なし・キャンセルボタンを押したときと同じ
            onCancelPressed();
        }
    }


    public void onCancelPressed() {
        EPLog.d(getLocalClassName(), "finish with RESULT_CANCELED");
        setResult(RESULT_CANCELED);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(bSupportCancel) {
            getMenuInflater().inflate(R.menu.menu_cancel, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
        case R.id.menuCancel:
            onCancelPressed();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    
    protected void setDisplayMenu(boolean bSupportCancel) {
        this.bSupportCancel = bSupportCancel;
        // Invalidating makes the framework call onCreateOptionsMenu again, which reads the new
        // flag.
        ActivityCompat.invalidateOptionsMenu(this);
    }

}
