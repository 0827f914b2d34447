/*
 * Shows one titled document: a URL is loaded in a WebView, and any other string is shown as plain
 * text inside a scroll view. The document comes from the launching intent in one of two forms. One
 * is a LicenseInfo plus a document type, wrapped in TitleAndTextInternal. The other is a
 * caller-built TitleAndDocument. When both are present the first form wins. The scroll position is
 * written out in onSaveInstanceState and read back in onCreate, and window insets are applied as
 * margins on the content view.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.Serializable;

/**
 * ライセンス一覧表示
 */
public class InfoDisplayActivity extends AppCompatActivity {

    /**
     * Extra keys written by the LicenseInfo overload of getStartIntent and read by
     * getInternalTitleAndDocumentFromIntent.
     */
    private static final String PARAM_KEY_LICENSE_INFO = "license_info";
    private static final String PARAM_KEY_DOCUMENT_TYPE = "document_type";

    /**
     * Extra key for a caller-supplied TitleAndDocument, read only when no license_info extra
     * exists.
     */
    private static final String PARAM_KEY_TITLE_AND_DOCUMENT = "class_title_and_document";
    private static final String KEY_SCROLL_Y = "scroll_y";

    /**
     * Assigned only after a document has been resolved; onSaveInstanceState reads its last Y
     * position.
     */
    private RestoreScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any view is set.
        Util.setActivityNoEnhancedDarkMode(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_info_display);
        setScreenMargin();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Null when the intent carries neither extra; the activity then closes without showing
        // anything.
        TitleAndDocument data = getTitleAndDocumentFromIntent(getIntent());
        if (data == null) {
            finish();
            return;
        }

        WebView webView = findViewById(R.id.mainWebView);
        TextView textView = findViewById(R.id.contentText);
        String document = data.getDocumentString(getApplicationContext());
        mScrollView = findViewById(R.id.mainScrollView);


        // URLUtil.isValidUrl only checks for a known scheme prefix, so a string beginning with an
        // https scheme goes to the WebView while license text goes to the TextView; the views of
        // the unused mode are hidden.
        if (URLUtil.isValidUrl(document)) {
            textView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(document);
        } else {
            webView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(document);
        }

        setTitle(data.getTitle(getApplicationContext()));

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Restored only on recreation, with 0 when the key is absent; in WebView mode the scroll
        // view is hidden, so the value has no visible effect.
        if (savedInstanceState != null) {
            mScrollView.setScrollY(savedInstanceState.getInt(KEY_SCROLL_Y, 0));
        }
    }

    private void setScreenMargin() {
        // Copies the system bar and display cutout insets into the content view's margins so
        // nothing is drawn under them; returning CONSUMED stops child views from applying the same
        // insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.bottomMargin = insets.bottom;
            mlp.rightMargin = insets.right;
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Returns the internal form when license_info is present, otherwise the external extra; null
     * for a null intent or when neither extra exists.
     */
    @Nullable
    static TitleAndDocument getTitleAndDocumentFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        TitleAndDocument internal = getInternalTitleAndDocumentFromIntent(intent);
        if (internal != null) {
            return internal;
        }

        return getExternalTitleAndDocumentFromIntent(intent);
    }

    @Nullable
    private static TitleAndDocument getInternalTitleAndDocumentFromIntent(Intent intent) {
        LicenseInfo licenseInfo = (LicenseInfo)intent.getSerializableExtra(PARAM_KEY_LICENSE_INFO);
        if (licenseInfo == null) {
            return null;
        }

        // A missing document_type defaults to 1, which getTitleStringId maps to the EULA title.
        int documentType = intent.getIntExtra(PARAM_KEY_DOCUMENT_TYPE, 1);

        return new TitleAndTextInternal(documentType, licenseInfo);
    }

    @Nullable
    private static TitleAndDocument getExternalTitleAndDocumentFromIntent(Intent intent) {
        // Null when the extra is absent.
        return (TitleAndDocument) intent.getSerializableExtra(PARAM_KEY_TITLE_AND_DOCUMENT);
    }

    /**
     * Maps type 1 to the EULA title, 2 to the privacy statement title and 3 to the OSS license
     * title; any other value, e.g. 7, falls back to the EULA title.
     */
    private static int getTitleStringId(int documentType) {
        int titleID;

        switch (documentType) {
            case 1:
                titleID = R.string.EULA_Title;
                break;
            case 2:
                titleID = R.string.Privacy_Statement_Title;
                break;
            case 3:
                titleID = R.string.OSS_License_Title;
                break;
            default:
                titleID = R.string.EULA_Title;
                break;
        }

        return titleID;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow, enabled in onCreate, just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the last Y value reported by the scroll view under KEY_SCROLL_Y.
        outState.putInt(KEY_SCROLL_Y, mScrollView.getLastY());
    }

    /**
     * Adapts a LicenseInfo and a type to TitleAndDocument: the title comes from getTitleStringId
     * and the text from LicenseInfo.getDocumentString, both using the same type.
     */
    static class TitleAndTextInternal implements TitleAndDocument {
        private final int mDocumentType;
        private final LicenseInfo mLicenseInfo;

        TitleAndTextInternal(int documentType, LicenseInfo info) {
            mDocumentType = documentType;
            mLicenseInfo = info;
        }

        @Override
        public String getTitle(Context context) {
            int resourceID = getTitleStringId(mDocumentType);
            return context.getString(resourceID);
        }

        @Override
        public String getDocumentString(Context context) {
            return mLicenseInfo.getDocumentString(context, mDocumentType);
        }
    }

    /**
     * インテントの取得
     * @param context コンテキスト
     * @param licenseInfo ライセンス情報
     * @param documentType 表示する文書の種類
     * @return インテント
     */
    @NonNull
    public static Intent getStartIntent(Context context, LicenseInfo licenseInfo, int documentType) {
        // Writes the same keys that getInternalTitleAndDocumentFromIntent reads.
        Intent intent = new Intent(context, InfoDisplayActivity.class);
        intent.putExtra(PARAM_KEY_LICENSE_INFO, licenseInfo);
        intent.putExtra(PARAM_KEY_DOCUMENT_TYPE, documentType);
        Util.checkActivityNoEnhancedDarkModeAndSetIntent(context, intent);
        return intent;
    }

    /**
     * インテントの取得
     * @param context コンテキスト
     * @param document 表示する文書
     * @return インテント
     */
    @NonNull
    public static Intent getStartIntent(Context context, TitleAndDocument document) {
        // Read back by getExternalTitleAndDocumentFromIntent; it is used only because this intent
        // has no license_info extra.
        Intent intent = new Intent(context, InfoDisplayActivity.class);
        intent.putExtra(PARAM_KEY_TITLE_AND_DOCUMENT, document);
        Util.checkActivityNoEnhancedDarkModeAndSetIntent(context, intent);
        return intent;
    }

    /**
     * Contract for caller-supplied documents; it extends Serializable so it can travel as an
     * intent extra, and the string returned by getDocumentString decides between web and text
     * display.
     */
    public interface TitleAndDocument extends Serializable {

        String getTitle(Context context);

        String getDocumentString(Context context);
    }
}
