/*
 * Lets the user choose whether to scan both sides and, if so, which of two turn directions to use,
 * then hands both choices back to the caller. The two ModeListAdapters hold the selected positions
 * and are the screen's only state: the double-side position indexes DOUBLE_SIDE_VALUE_LIST, while
 * the turn-direction position is returned as it is. Starting values come from the saved bundle
 * after recreation, otherwise from the intent made by getStartIntent. Going back writes the
 * choices into a result intent that callers decode with the two static getters.
 */
package epson.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;

import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.ViewUtils;

/**
 * 両面読み取りの設定、および回転方向の設定を表示する。
 */
public class I2DoubleSideScanSettingActivity extends ActivityIACommon {

    public I2DoubleSideScanSettingActivity() {
        super();
    }

    /**
     * The same keys are used for the start intent, saved state and result intent, so all three
     * carry values in one format.
     */
    private static final String PARAM_KEY_DOUBLE_SIDE = "double-side";
    private static final String PARAM_KEY_TURN_DIRECTION = "turn-direction";

    /**
     * Order defines the rows: position 0 is yes (true), position 1 is no (false).
     */
    private static final Boolean[] DOUBLE_SIDE_VALUE_LIST = {true, false};

    private ModeListAdapter mDoubleSideAdapter;
    private ModeListAdapter mTurnDirectionAdapter;

    // region - Activity lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i2_double_side_scan_setting);
        setTitle(R.string.str_settings_2sided_title); // 両面読み取り

        setActionBar(getTitle().toString(), true);
        ViewUtils.setWindowInsets(this);

        mDoubleSideListView = (ListView)findViewById(R.id.upperListView);

        mDoubleSideAdapter = getDoubleSideAdapter();
        mDoubleSideListView.setAdapter(mDoubleSideAdapter);
        mDoubleSideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeDoubleSide(position);
            }
        });


        mTurnDirectionListView = (ListView)findViewById(R.id.lowerListView);
        mTurnDirectionAdapter = getTurnDirectionAdapter();
        mTurnDirectionListView.setAdapter(mTurnDirectionAdapter);
        mTurnDirectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                changeTurnDirection(position);
            }
        });

        // Both adapters must exist before this point, since updateUi writes into them; saved state
        // takes priority so a choice made before recreation is kept.
        if (savedInstanceState != null) {
            updateUiFromBundle(savedInstanceState);
        } else {
            updateUiFromIntent(getIntent());
        }
    }

    private void updateUiFromBundle(Bundle bundle) {
        updateUi(
                bundle.getBoolean(PARAM_KEY_DOUBLE_SIDE),
                bundle.getInt(PARAM_KEY_TURN_DIRECTION));
    }

    /**
     * A null intent or missing extras fall back to one side and turn direction 0.
     */
    private void updateUiFromIntent(Intent intent) {
        updateUi(
                intent != null && intent.getBooleanExtra(PARAM_KEY_DOUBLE_SIDE, false),
                intent != null ? intent.getIntExtra(PARAM_KEY_TURN_DIRECTION, 0) : 0);
    }

    /**
     * Visibility is updated last so the lower list matches the double-side value just set.
     */
    private void updateUi(boolean isDoubleSide, int turnDirectionPosition) {
        mTurnDirectionAdapter.setPosition(turnDirectionPosition);
        mDoubleSideAdapter.setPosition(getDoubleSidePosition(isDoubleSide));
        updateTurnDirectionVisibilityFromDoubleSide();
    }

    /**
     * Maps the flag to its row, e.g. false gives 1; one entry always matches, so the final 0 is
     * not reached.
     */
    private int getDoubleSidePosition(boolean isDoubleSide) {
        for (int i = 0; i < DOUBLE_SIDE_VALUE_LIST.length; i++) {
            if (DOUBLE_SIDE_VALUE_LIST[i].equals(isDoubleSide)) {
                return i;
            }
        }
        return 0;
    }

    private ListView mDoubleSideListView;
    private ListView mTurnDirectionListView;
    // endregion


    private void changeTurnDirection(int position) {
        mTurnDirectionAdapter.setPosition(position);
    }

    private void changeDoubleSide(int position) {
        mDoubleSideAdapter.setPosition(position);
        updateTurnDirectionVisibilityFromDoubleSide();
    }

    /**
     * INVISIBLE rather than GONE keeps the lower list's space in the layout while it is hidden.
     */
    private void updateTurnDirectionVisibilityFromDoubleSide() {
        int position = mDoubleSideAdapter.getPosition();
        mTurnDirectionListView.setVisibility(DOUBLE_SIDE_VALUE_LIST[position] ? View.VISIBLE : View.INVISIBLE);
    }

    private ModeListAdapter getDoubleSideAdapter(){
        int[] itemIdArray = DisplayIdConverter.getYesNoStringIdArray(this, DOUBLE_SIDE_VALUE_LIST);
        ModeListAdapter modeListAdapter = new ModeListAdapter(this, itemIdArray, 0);
        return modeListAdapter;
    }

    private ModeListAdapter getTurnDirectionAdapter(){
        // Position 0 shows scan_counter_direction and 1 scan_same_direction; that position is the
        // turn direction value returned.
        int[] drawableIdArray = {R.drawable.scan_counter_direction, R.drawable.scan_same_direction};
        ModeListAdapter modeListAdapter = new ModeListAdapter(this, null, drawableIdArray, 0);
        return modeListAdapter;
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        Intent intent = new Intent();
        intent.putExtra(PARAM_KEY_DOUBLE_SIDE, DOUBLE_SIDE_VALUE_LIST[mDoubleSideAdapter.getPosition()]);
        intent.putExtra(PARAM_KEY_TURN_DIRECTION, mTurnDirectionAdapter.getPosition());
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_KEY_DOUBLE_SIDE, DOUBLE_SIDE_VALUE_LIST[mDoubleSideAdapter.getPosition()]);
        outState.putInt(PARAM_KEY_TURN_DIRECTION, mTurnDirectionAdapter.getPosition());
    }

    public static Intent getStartIntent(Context context, boolean isDoubleSide, int turnDirection) {
        Intent intent = new Intent(context, I2DoubleSideScanSettingActivity.class);
        intent.putExtra(PARAM_KEY_DOUBLE_SIDE, isDoubleSide);
        intent.putExtra(PARAM_KEY_TURN_DIRECTION, turnDirection);
        return intent;
    }

    public static boolean getDoubleSideFromReturnIntent(Intent returnIntent) {
        return (returnIntent != null) && returnIntent.getBooleanExtra(PARAM_KEY_DOUBLE_SIDE, false);
    }

    /**
     * A missing intent or extra reads as 0, the first turn-direction row.
     */
    public static int getTurnDirectionFromReturnIntent(Intent returnIntent) {
        return returnIntent == null ? 0 : returnIntent.getIntExtra(PARAM_KEY_TURN_DIRECTION, 0);
    }
}
