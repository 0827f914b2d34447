/*
 * Edits one document size entry (its name, unit and width and height) and saves it to
 * RegistedDocumentSizeList. The entry and its list position come from the intent. The step buttons
 * change a dimension by 1 mm or 0.1 in within fixed limits, and switching units converts both
 * values. Values are truncated with BigDecimal for display, which avoids binary floating-point
 * artifacts. The done item is offered only for entries with paper id -2. It checks the name is not
 * empty and not already in use, then adds the entry (position below 0) or updates it and finishes.
 */
package com.epson.cameracopy.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;

import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.SimpleMessageDialogFragment;
import epson.print.Util.ViewUtils;
import epson.print.widgets.LongTapRepeatAdapter;

import java.math.BigDecimal;

public class DocumentSizeEditActivity extends ActivityIACommon implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup mScale;
    private Button mWidthDec;
    private Button mWidthInc;
    private TextView mWidthText;
    private Button mHeightDec;
    private Button mHeightInc;
    private TextView mHeightText;

    DocumentSizeInfo mDocumentSizeInfo;
    /**
     * -1 when the intent has no "DocumentSizePos", which makes checkDocumentSize add a new entry
     * instead of updating one.
     */
    int mPosition;
    /**
     * mWidth and mHeight are in millimetres or inches, depending on mInch. convertDocumentSize
     * rescales both whenever the unit changes.
     */
    private double mWidth;
    private double mHeight;

    private final int SIZE_MM_MIN = 1;
    /**
     * 1000 mm divided by 25.4 is about 39.37 in, so the millimetre and inch ranges cover the same
     * span.
     */
    private final int SIZE_MM_MAX = 1000;
    private final double SIZE_INCH_MIN = 0.1;
    private final double SIZE_INCH_MAX = 39.37;
    private final double RATIO_INCHTOMM = 25.4;
    private boolean mInch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_size_edit);
        setActionBar(R.string.document_size_edit_title, true);
        ViewUtils.setWindowInsets(this);

        mScale = (RadioGroup) findViewById(R.id.document_size_scale);
        mScale.setOnCheckedChangeListener(this);

        mWidthText = (TextView) findViewById(R.id.width);
        mWidthDec = (Button) findViewById(R.id.width_dec_button);
        mWidthDec.setOnClickListener(this);
        mWidthInc = (Button) findViewById(R.id.width_inc_button);
        mWidthInc.setOnClickListener(this);

        mHeightText = (TextView) findViewById(R.id.height);
        mHeightDec = (Button) findViewById(R.id.height_dec_button);
        mHeightDec.setOnClickListener(this);
        mHeightInc = (Button) findViewById(R.id.height_inc_button);
        mHeightInc.setOnClickListener(this);

        // Registers the stepper buttons with LongTapRepeatAdapter. deleteLongTapMessage later
        // dispatches an ACTION_UP to these same four buttons.
        LongTapRepeatAdapter.bless(mWidthDec);
        LongTapRepeatAdapter.bless(mWidthInc);
        LongTapRepeatAdapter.bless(mHeightDec);
        LongTapRepeatAdapter.bless(mHeightInc);

        setDocumentSize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The synthetic release is sent only when the activity is really finishing, not on every
        // pause.
        if (isFinishing()) {
            deleteLongTapMessage();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.width_dec_button:
                decWidth();
                break;

            case R.id.width_inc_button:
                incWidth();
                break;

            case R.id.height_dec_button:
                decHeight();
                break;

            case R.id.height_inc_button:
                incHeight();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.mm_button:
                mInch = false;
                // Converts the values already held into the new unit. Both branches go through
                // convertDocumentSize, so the rounding rules match.
                convertDocumentSize();
                break;

            case R.id.inch_button:
                mInch = true;
                convertDocumentSize();
                break;
        }
        group.invalidate();
    }

    private void setDocumentSize() {
        Intent i = getIntent();
        mDocumentSizeInfo = (DocumentSizeInfo) i.getParcelableExtra("DocumentSize");
        mPosition = i.getIntExtra("DocumentSizePos", -1);

        EditText et = (EditText) findViewById(R.id.et_document_size);
        et.setText(mDocumentSizeInfo.getDocSizeName(this));
        int id = 0;
        // Scale id 2 means inches (id + 2 with id 0). Any other value is treated as millimetres,
        // matching the 1/2 written back in checkDocumentSize.
        mInch = (mDocumentSizeInfo.getScaleId() == id + 2) ? true : false;
        if (mInch) {
            // check() can fire onCheckedChanged and convert mWidth and mHeight. Because they are
            // assigned only after this call, any such conversion is overwritten by the stored
            // values.
            mScale.check(R.id.inch_button);
            mWidth = mDocumentSizeInfo.getWidth();
            // Inches show one decimal, truncated: 8.27 displays as "8.2 in".
            double widthValue = getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(widthValue) + " in");
            mHeight = mDocumentSizeInfo.getHeight();
            double heightValue = getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(heightValue) + " in");
        } else {
            mScale.check(R.id.mm_button);
            mWidth = mDocumentSizeInfo.getWidth();
            // Millimetres are truncated to a whole number: 210.9 displays as "210 mm".
            int widthValue = (int) getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(widthValue) + " mm");
            mHeight = mDocumentSizeInfo.getHeight();
            int heightValue = (int) getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(heightValue) + " mm");
        }
    }

    private void decWidth() {
        if (mInch) {
            // Subtracting through BigDecimal gives 0.3 - 0.1 = 0.2. Plain double subtraction would
            // give 0.19999999999999998.
            mWidth = decDouble(mWidth, 0.1);
            // The lower limit applies after the step: 0.15 becomes 0.05, which is raised to 0.1.
            if (mWidth < SIZE_INCH_MIN) mWidth = SIZE_INCH_MIN;
            double widthValue = getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(widthValue) + " in");
            mWidth = widthValue;
        } else {
            mWidth = decDouble(mWidth, 1.0);
            if (mWidth < SIZE_MM_MIN) mWidth = SIZE_MM_MIN;
            int widthValue = (int) getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(widthValue) + " mm");
            mWidth = widthValue;
        }
    }

    private void incWidth() {
        if (mInch) {
            mWidth = incDouble(mWidth, 0.1);
            if (mWidth > SIZE_INCH_MAX) mWidth = SIZE_INCH_MAX;
            double widthValue = getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(widthValue) + " in");
            mWidth = widthValue;
        } else {
            mWidth = incDouble(mWidth, 1.0);
            if (mWidth > SIZE_MM_MAX) mWidth = SIZE_MM_MAX;
            int widthValue = (int) getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(widthValue) + " mm");
            mWidth = widthValue;
        }
    }

    private void decHeight() {

        if (mInch) {
            mHeight = decDouble(mHeight, 0.1);
            if (mHeight < SIZE_INCH_MIN) mHeight = SIZE_INCH_MIN;
            double widthValue = getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(widthValue) + " in");
        } else {
            mHeight = decDouble(mHeight, 1.0);
            if (mHeight < SIZE_MM_MIN) mHeight = SIZE_MM_MIN;
            int heigetValue = (int) getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(heigetValue) + " mm");
            mHeight = heigetValue;
        }
    }

    private void incHeight() {
        if (mInch) {
            mHeight = incDouble(mHeight, 0.1);
            if (mHeight > SIZE_INCH_MAX) mHeight = SIZE_INCH_MAX;
            double heightValue = getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(heightValue) + " in");
            mHeight = heightValue;
        } else {
            mHeight = incDouble(mHeight, 1.0);
            if (mHeight > SIZE_MM_MAX) mHeight = SIZE_MM_MAX;
            int heightValue = (int) getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(heightValue) + " mm");
            mHeight = heightValue;
        }
    }

    private void convertDocumentSize() {
        if (mInch) {
            // Millimetres to inches: 210 / 25.4 = 8.2677..., which is truncated to 8.2. Only the
            // minimum is applied here, because any value up to 1000 mm is at most 39.37 in.
            mWidth = mWidth / RATIO_INCHTOMM;
            if (mWidth < SIZE_INCH_MIN) mWidth = SIZE_INCH_MIN;
            double widthValue = getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(widthValue) + " in");
            mWidth = widthValue;

            mHeight = mHeight / RATIO_INCHTOMM;
            if (mHeight < SIZE_INCH_MIN) mHeight = SIZE_INCH_MIN;
            double heightValue = getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(heightValue) + " in");
            mHeight = heightValue;
        } else {
            // Inches to millimetres: 8.2 * 25.4 = 208.28, which is truncated to 208. A 210 mm side
            // switched to inches and back therefore ends at 208 mm. Only the maximum is applied
            // here.
            mWidth = mWidth * RATIO_INCHTOMM;
            if (mWidth > SIZE_MM_MAX) mWidth = SIZE_MM_MAX;
            int widthValue = (int) getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(widthValue) + " mm");
            mWidth = widthValue;

            mHeight = mHeight * RATIO_INCHTOMM;
            if (mHeight > SIZE_MM_MAX) mHeight = SIZE_MM_MAX;
            int heightValue = (int) getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(heightValue) + " mm");
            mHeight = heightValue;
        }
    }

    private double getRoundDownValue(double value, int decimalNum) {
        // Going through the string form truncates the decimal value that is displayed rather than
        // the exact binary double. ROUND_DOWN cuts toward zero, so 8.2677 at scale 1 becomes 8.2.
        BigDecimal bdValue = new BigDecimal(String.valueOf(value));
        return bdValue.setScale(decimalNum, BigDecimal.ROUND_DOWN).doubleValue();
    }

    private void checkDocumentSize() {
        EditText et = (EditText) findViewById(R.id.et_document_size);
        String docsize_name = et.getText().toString();

        // An empty name shows an error and keeps the screen open without saving.
        if (docsize_name.isEmpty()) {
            SimpleMessageDialogFragment.newInstance(R.string.no_name_documentsize_message).
                    show(getSupportFragmentManager(), "error-dialog");
            return;
        }

        mDocumentSizeInfo.setDocSizeName(docsize_name);
        int scaleId = mInch ? 2 : 1;
        mDocumentSizeInfo.setScaleId(scaleId);
        // Millimetre values are already whole numbers here. Inch values are cut to one decimal
        // again before they are stored.
        mDocumentSizeInfo.setWidth(getRoundDownValue(mWidth, 1));
        mDocumentSizeInfo.setHeight(getRoundDownValue(mHeight, 1));

        RegistedDocumentSizeList registedDocumentSizeList = RegistedDocumentSizeList.getInstance(this);
        // mPosition is passed along with the name so RegistedDocumentSizeList can tell which entry
        // is being edited. A name reported as taken shows an error and stops before saving.
        if (registedDocumentSizeList.isExistDocumentSizeName(docsize_name, mPosition)) {
            SimpleMessageDialogFragment.newInstance(R.string.exist_documentsize_message).
                    show(getSupportFragmentManager(), "error-dialog");
            return;
        }

        // A negative position means the entry is new and is appended. Otherwise the entry at that
        // index is replaced.
        if (mPosition < 0) {
            registedDocumentSizeList.add(mDocumentSizeInfo);
        } else {
            registedDocumentSizeList.update(mDocumentSizeInfo, mPosition);

        }

        finish();
    }

    private double incDouble(double number, double incValue) {
        // Both operands go through their string forms so the step is added in decimal: 0.1 + 0.2
        // gives exactly 0.3.
        BigDecimal bdNumber = new BigDecimal(String.valueOf(number));
        BigDecimal bdInc = new BigDecimal(String.valueOf(incValue));

        return bdNumber.add(bdInc).doubleValue();
    }

    private double decDouble(double number, double decValue) {
        BigDecimal bdNumber = new BigDecimal(String.valueOf(number));
        BigDecimal bdInc = new BigDecimal(String.valueOf(decValue));

        return bdNumber.subtract(bdInc).doubleValue();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The done item, and so saving, is offered only when the paper id is -2. Other entries
        // open without a way to save.
        if (mDocumentSizeInfo.getPaperId() == -2) {
            getMenuInflater().inflate(R.menu.menu_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.menuSettingsDone) {
            checkDocumentSize();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void deleteLongTapMessage() {
        // Builds an ACTION_UP at (0, 0) whose event time is 10 ms after its down time, and
        // dispatches it to all four stepper buttons so none is left in a pressed state.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 10;
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                0.0f,
                0.0f,
                0
        );
        mWidthDec.dispatchTouchEvent(motionEvent);
        mWidthInc.dispatchTouchEvent(motionEvent);
        mHeightDec.dispatchTouchEvent(motionEvent);
        mHeightInc.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Also sent on a configuration change, so a stepper held during rotation or resizing is
        // released.
        deleteLongTapMessage();
    }
}
