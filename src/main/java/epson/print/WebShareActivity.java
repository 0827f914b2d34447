/*
 * Forwards a shared web intent to WebviewActivity unless the application is already printing. In
 * that case it shows a printing dialog, and either button closes the activity without forwarding.
 */
package epson.print;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import epson.print.Util.ViewUtils;

public class WebShareActivity extends AppCompatActivity implements CustomTitleDialogFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_share);
        ViewUtils.setWindowInsets(this);
        checkAndStartNextActivity();
    }

    private void checkAndStartNextActivity() {
        IprintApplication application = (IprintApplication) getApplication();
        if (application.getPrinting()) {
            CustomTitleDialogFragment dialog = CustomTitleDialogFragment.newInstance(0, getString(R.string.EPS_PRNST_PRINTING_TITLE), 0, R.string.ok, 0);
            dialog.show(getSupportFragmentManager(), "simple-dialog");
        } else {
            startWebActivity();
        }
    }

    private void startWebActivity() {
        Intent intent = getIntent();
        // setFlags replaces any flags the incoming intent carried. The intent, with its extras, is
        // reused and only its target class changes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(WebShareActivity.this, WebviewActivity.class);
        startActivity(intent);
        // Finishing removes this pass-through screen from the back stack once the web view has
        // been started.
        finish();
    }


    @Override
    public void onLocalPositiveCallback(int requestCode) {
        finish();
    }

    @Override
    public void onLocalNegativeCallback(int requestCode) {
        finish();
    }
}
