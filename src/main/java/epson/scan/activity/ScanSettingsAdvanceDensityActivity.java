/*
 * Lets the user set scan brightness on a slider and turn adjustment on or off. getStartIntent
 * packs the density and on/off state. onCreate shows them with the slider inverted: progress = 255
 * - density, and the label shows the progress. On back, the current values go back in the same
 * Intent, which the static readers decode with defaults of 128 and off.
 */
package epson.scan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class ScanSettingsAdvanceDensityActivity extends ActivityIACommon {

    private static final String PARAM_KEY_DENSITY = "SCAN_SETTINGS_LAST_DENSITY";
    private static final String PARAM_KEY_DENSITY_STATUS = "SCAN_SETTINGS_LAST_DENSITY_STATUS";


    private static final int DEFAULT_DENSITY = 128;
    private int densityValue;
    private boolean densityStatus;
    private TextView tvDensityValue;
    private Switch toggleDensity;
    private SeekBar seekDensity;

    private SeekBar.OnSeekBarChangeListener mSeekDensityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Inverts the slider: progress 155 stores density 100 and shows [155].
            densityValue = 255 - progress;
            tvDensityValue.setText(String.format("[%s]", 255 - densityValue));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private View.OnClickListener mToogleDensityListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            densityStatus = toggleDensity.isChecked();
            if (!densityStatus){
                // Turning adjustment off moves the slider to progress 127, which stores density
                // 128, the default, and locks the slider.
                seekDensity.setProgress(DEFAULT_DENSITY-1);
                seekDensity.setEnabled(false);
            }else
            {
                seekDensity.setEnabled(true);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_settings_advance_density);
        setActionBar(R.string.brightness, true);
        ViewUtils.setWindowInsets(this);
        Bundle bdl = getIntent().getExtras();
        bdl.getInt("SCAN_SETTINGS_DETAIL_TITLE");
        densityValue = bdl.getInt(PARAM_KEY_DENSITY);
        densityStatus = bdl.getBoolean(PARAM_KEY_DENSITY_STATUS);

        seekDensity = (SeekBar) findViewById(R.id.seekDensity);
        // This first progress value is replaced by the inverted one set below.
        seekDensity.setProgress(densityValue);
        seekDensity.setOnSeekBarChangeListener(mSeekDensityChangeListener);
        // The label must be found before the inverted setProgress below, because the listener
        // attached above may run then and writes to this label.
        tvDensityValue = (TextView) findViewById(R.id.tvDensityValue);
        tvDensityValue.setText(String.format("[%s]", String.valueOf(255-densityValue)));
        // Setting the inverted progress stores the same density back through the listener: density
        // 100 becomes progress 155, and 255 - 155 gives 100 again.
        seekDensity.setProgress(255 - densityValue);
        toggleDensity = (Switch) findViewById(R.id.toggleDensity);
        toggleDensity.setChecked(densityStatus);
        toggleDensity.setOnClickListener(mToogleDensityListener);
        // The slider accepts input only while the switch is on.
        if(!toggleDensity.isChecked()){
            seekDensity.setEnabled(false);
        }else{
            seekDensity.setEnabled(true);
        }
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        Intent intent = getIntent();
        // The values go back in the launching Intent itself, with RESULT_OK, whether or not
        // anything changed.
        intent.putExtra(PARAM_KEY_DENSITY, densityValue);
        intent.putExtra(PARAM_KEY_DENSITY_STATUS, densityStatus);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public static Intent getStartIntent(Context context,int density,boolean changeable) {
        Intent intent = new Intent(context, ScanSettingsAdvanceDensityActivity.class);
        intent.putExtra(PARAM_KEY_DENSITY, density);
        intent.putExtra(PARAM_KEY_DENSITY_STATUS, changeable);
        return intent;
    }

    public static int getDensityFromReturnIntent(Intent intent) {
        if (intent == null) {
            // With no returned Intent or no density extra, the caller gets the default of 128.
            return DEFAULT_DENSITY;
        }
        return intent.getIntExtra(PARAM_KEY_DENSITY, DEFAULT_DENSITY);
    }

    public static boolean getChangeAble(Intent intent){
        if(intent == null){
            // A missing Intent or extra reads as not changeable.
            return false;
        }
        return intent.getBooleanExtra(PARAM_KEY_DENSITY_STATUS,false);
    }

}
