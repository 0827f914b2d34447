/*
 * Hosts the preference settings screen, filling its frame container with the settings fragment
 * once the layout and window insets are set.
 */
package epson.support.preference;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import epson.print.R;
import epson.print.Util.ViewUtils;

public class PreferenceSettingActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_setting);

        ViewUtils.setWindowInsets(this);

        // Replace, not add, so on recreation the restored fragment is swapped out rather than
        // stacked in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, new PreferenceSettingFragment()).commit();
    }
}
