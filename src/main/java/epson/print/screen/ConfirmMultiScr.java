package epson.print.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import epson.print.ActivityIACommon;
import epson.print.R;

/**
 * Shows how the photos will be placed on a sheet in a multi-page layout (the picture PrintProgress
 * names in EXTRA_DRAWABLE_ID) and asks to go on: RESULT_OK prints, anything else cancels.
 */
public class ConfirmMultiScr extends ActivityIACommon implements View.OnClickListener {
    public static final String EXTRA_DRAWABLE_ID = "drawable_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_multi);
        setActionBar(R.string.confirm_multi_title, false);
        ((ImageView) findViewById(R.id.multi_image))
                .setImageResource(getIntent().getIntExtra(EXTRA_DRAWABLE_ID, R.drawable.multi_2in1p));
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        setResult(v.getId() == R.id.btn_ok ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
