/*
 * Routes every back press through a callback that is enabled from the start to onBack, which
 * subclasses override to intercept it. The default onBack disables the callback and re-dispatches
 * the press, so normal back handling runs.
 */
package epson.print;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Delegate some back press action to {@link OnBackPressedCallback}.
 */
public abstract class ActivityOnBackImpl extends AppCompatActivity {
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBack(this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    protected void onBack(OnBackPressedCallback callback) {
        onBack();
    }

    protected void onBack() {
        // Disabling first keeps the re-dispatched press from reaching this callback again and
        // looping; the callback stays disabled afterwards.
        onBackPressedCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
    }
}
