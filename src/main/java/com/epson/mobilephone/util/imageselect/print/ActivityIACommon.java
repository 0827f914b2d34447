package com.epson.mobilephone.util.imageselect.print;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.epson.mobilephone.util.imageselect.R;

/**
 * Base for the image-select screens. It applies a per-device-class screen orientation and sets up
 * the toolbar with id navigation_bar_imgsel.
 */
public abstract class ActivityIACommon extends ActivityIACommonBridge {

    /**
     * -1 is SCREEN_ORIENTATION_UNSPECIFIED. It stays in effect until a subclass assigns these
     * fields or calls setScreenOrientation.
     */
    protected int mScreenOrientationSmart = -1;
    protected int mScreenOrientationTablet = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are read here, so values a subclass assigns after super.onCreate only take
        // effect through setScreenOrientation.
        if (isTablet(this)) {
            setRequestedOrientation(mScreenOrientationTablet);
        } else {
            setRequestedOrientation(mScreenOrientationSmart);
        }
    }

    public static boolean isTablet(Context context) {
        int screenWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        // Smallest width does not change with rotation, so a device classed as a tablet (600dp or
        // more) stays one in both orientations.
        return (screenWidth >= 600);
    }

    /**
     * App の toolbar / navigation ボタンを有効にする
     *
     * @param titleId        Action bar に表示させる title の resource id
     * @param isShowHomeUpId true の時、home up ボタンを表示する
     *                       false の時、home up ボタンを非表示にする
     */
    protected void setActionBar(final int titleId, boolean isShowHomeUpId) {
        Resources res = getResources();
        setActionBar(res.getString(titleId), isShowHomeUpId);
    }

    /**
     * App の toolbar / navigation ボタンを有効にする
     *
     * @param title          Action bar に表示させる title
     * @param isShowHomeUpId true の時、home up ボタンを表示する
     *                       false の時、home up ボタンを非表示にする
     */
    protected void setActionBar(final String title, boolean isShowHomeUpId) {

        int colorId = R.color.app_key_color;

        setActionBar(title, isShowHomeUpId, colorId);
    }

    /**
     * App の toolbar / navigation ボタンを有効にする
     *
     * @param title          Action bar に表示させる title
     * @param isShowHomeUpId true の時、home up ボタンを表示する
     *                       false の時、home up ボタンを非表示にする
     * @param colorId        背景色
     */
    protected void setActionBar(final String title, boolean isShowHomeUpId, int colorId) {
        setTitle(title);
        // The layout must contain this toolbar. getSupportActionBar below is used without a null
        // check.
        Toolbar navigation = (Toolbar) findViewById(R.id.navigation_bar_imgsel);
        setSupportActionBar(navigation);

        setBackgroundColor(colorId);

        // Passing false only skips enabling the up button. It does not hide one that is already
        // shown.
        if (isShowHomeUpId) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setBackgroundColor(int colorId) {
        // The border line is optional in the layout. Without it, the colour is simply not applied.
        View lineView = findViewById(R.id.imgsel_border_line);
        if (lineView != null) {
            lineView.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    /**
     * home up の遷移処理
     *
     * @param item 選択された menu item
     * @return R.id.home (home up ボタン)がclickされた場合、true
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home-up button behaves exactly like the back key.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The first value is applied on non-tablets and the second on tablets. Both are stored and one
     * is applied immediately.
     */
    public void setScreenOrientation(int portraintOrientation, int landscapeOrientation) {
        this.mScreenOrientationSmart = portraintOrientation;
        this.mScreenOrientationTablet = landscapeOrientation;

        if (isTablet(this)) {
            setRequestedOrientation(mScreenOrientationTablet);
        } else {
            setRequestedOrientation(mScreenOrientationSmart);
        }
    }

    public int getScreenOrientationSmart() {
        return mScreenOrientationSmart;
    }

    public int getScreenOrientationTablet() {
        return mScreenOrientationTablet;
    }
}
