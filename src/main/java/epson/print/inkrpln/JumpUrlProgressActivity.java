/*
 * Hosts JumpUrlFragment in a title-less window that touches outside don't close. It finishes with
 * RESULT_CANCELED when the error dialog reports a button press.
 */
package epson.print.inkrpln;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import epson.common.LocalAlertDialogFragment;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class JumpUrlProgressActivity extends AppCompatActivity implements LocalAlertDialogFragment.DialogCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_jump_url_dialog);
        setFinishOnTouchOutside(false);
        ViewUtils.setWindowInsets(this);
        // getInstance reuses a fragment already in the manager, so recreating the activity doesn't
        // start the flow twice.
        JumpUrlFragment.getInstance(getSupportFragmentManager());
    }

    @Override
    public void onDialogCallback(int buttonType) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public static Intent getStartIntent(Context context) {
        return new Intent(context, JumpUrlProgressActivity.class);
    }
}
