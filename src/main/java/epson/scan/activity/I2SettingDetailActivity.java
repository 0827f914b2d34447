/*
 * Shows one list of choices, built from a serializable LocalListAdapterBuilder carried in the
 * start intent, and finishes with the tapped row's position as its result. Callers build the
 * intent with getStartIntent and read the choice with getResultPosition; the first tap ends the
 * screen, so nothing needs saving.
 */
package epson.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import epson.common.helper.ExtrasCompat;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class I2SettingDetailActivity extends ActivityIACommon {

    private static final String KEY_TITLE = "title";
    private static final String KEY_ADAPTOR = "adaptor";
    private static final String RESULT_KEY_SELECTED = "selected-position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i2_setting_detail);
        setActionBar(getTitle().toString(), true);
        ViewUtils.setWindowInsets(this);

        ListView listView = (ListView)findViewById(R.id.listView);

        Intent intent  = getIntent();
        // The builder is read from the intent on every creation, including after recreation, so
        // the list comes back without saved state.
        LocalListAdapterBuilder factory = ExtrasCompat.getSerializableExtraCompat(intent, KEY_ADAPTOR, LocalListAdapterBuilder.class);

        // A missing builder or a null adapter fails creation at once instead of showing an empty
        // list.
        if (factory == null) {
            throw new IllegalArgumentException("intent extra '" + KEY_ADAPTOR + "' == null.");
        }

        ListAdapter adapter = factory.build(this);
        if (adapter == null) {
            throw new IllegalArgumentException();
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                localItemSelected(position);
            }
        });

        // 0 means no title was given, leaving the default title in place.
        int titleStringId = intent.getIntExtra(KEY_TITLE, 0);
        if(titleStringId != 0){
            setTitle(titleStringId);
        }
    }

    private void localItemSelected(int position){
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_KEY_SELECTED, position);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public static Intent getStartIntent(Context context, LocalListAdapterBuilder factory, int titleStringId) {
        Intent intent = new Intent(context, I2SettingDetailActivity.class);
        intent.putExtra(KEY_ADAPTOR, factory);
        intent.putExtra(KEY_TITLE, titleStringId);
        return intent;
    }

    /**
     * Returns -1 for no selection, both for a null intent and for one without the extra.
     */
    public static int getResultPosition(Intent cancelIntent) {
        if(cancelIntent == null){
            return -1;
        }
        return cancelIntent.getIntExtra(RESULT_KEY_SELECTED, -1);
    }
}
