/*
 * Shows backend information pages one at a time in a WebView, from a list and a view mode passed
 * in the launching intent. In home mode, the first item of type "2" is shown on its own with the
 * bottom buttons hidden. Otherwise the close button steps through the list, and the screen
 * finishes after the last item. The WebView client shares the fields with the rest of the class.
 * It hides the page and disables the close button while loading, and closes the screen if the main
 * page fails. Every navigation is sent to an external app.
 */
package com.epson.iprint.backend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.helper.ExtrasCompat;
import epson.print.ActivityOnBackImpl;
import epson.print.R;
import epson.print.Util.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class BackendInfoActivity extends ActivityOnBackImpl {

    private static final String GOOGLE_PLAY_STORE_URL = "play.google.com/store/apps/details?id";
    /**
     * Intent extra keys. The info list and the view mode are both read in onCreate without null
     * checks, so a launching intent must supply both.
     */
    public static final String BACKEND_INFO_BUNDLE_KEY = "backend.info.bundle.key";
    public static final String BACKEND_INFO_VIEW_MODE_BUNDLE_KEY = "backend.info.view.mode.bundle.key";
    /**
     * View-mode values. Home mode allows the forced type "2" page and saving "never show".
     * Announcement mode always hides the checkbox.
     */
    public static final String BACKEND_VIEW_MODE_HOME = "backend.view.mode.home";
    public static final String BACKEND_VIEW_MODE_ANNOUNCEMENT = "backend.view.mode.announcement";

    private WebView mWebView;
    private ArrayList<BackendServerData.BackendInfoData> backendInfoDataArray;
    private ProgressBar mProgressBar;
    private LinearLayout mBottomAreaLayout;
    private CheckBox mCheckBox;
    private Button mCloseButton;
    /**
     * Set by onReceivedError only for main-frame failures and read in onPageFinished to decide
     * whether to finish.
     */
    private boolean isWebContentLoadError;
    private String viewMode;
    /**
     * Position in backendInfoDataArray of the page on screen. The close button advances it.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backend_info);
        ViewUtils.setWindowInsets(this);

        mWebView = findViewById(R.id.backend_info_content_view);
        mProgressBar = findViewById(R.id.backend_info_progress);
        mBottomAreaLayout = findViewById(R.id.backend_bottom_area);
        mCheckBox = findViewById(R.id.backend_never_show_checkbox);
        mCloseButton = findViewById(R.id.backend_close_button);
        mCloseButton.setOnClickListener(contentCloseButtonClicked());

        backendInfoDataArray = (ArrayList<BackendServerData.BackendInfoData>) ExtrasCompat.getSerializableExtraCompat(getIntent(),BACKEND_INFO_BUNDLE_KEY, Serializable.class);
        viewMode = getIntent().getStringExtra(BACKEND_INFO_VIEW_MODE_BUNDLE_KEY);
        currentIndex = 0;
        isWebContentLoadError = false;

        WiFiDirectManager.setPriorityToSimpleAP(this, false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The close button is made unclickable while a page loads, so a tap can't advance
                // currentIndex to the next item before the current one has shown.
                mWebView.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mCloseButton.setClickable(false);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                // A main-frame load error closes the whole screen instead of moving on to the next
                // item.
                if (isWebContentLoadError) {
                    EpLog.d(getClass().getSimpleName() + " : load error...");
                    finish();
                } else {
                    mWebView.setVisibility(View.VISIBLE);
                    mCloseButton.setClickable(true);
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors from images, scripts and other subresources are ignored, so only a failed
                // main page ends the screen.
                if (request.isForMainFrame()) {
                    isWebContentLoadError = true;
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation, including link taps inside the page, opens an external viewer.
                // Returning true keeps the WebView on the current page.
                String url = String.valueOf(request.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // WebView to Browser.
                startActivity(intent);
                return true;
            }
        });

        // In home mode a type "2" item takes over. Its page is loaded alone and onCreate returns
        // before the checkbox and list sequence are set up.
        if (viewMode.equals(BACKEND_VIEW_MODE_HOME) && isForceWebViewAndLoadContent()) {
            return;
        }
        // The checkbox is hidden in announcement mode, or when any item in the list is of type
        // "3". In either case no item in this run can be marked "never show".
        if (viewMode.equals(BACKEND_VIEW_MODE_ANNOUNCEMENT) || isFirstBootContent()) {
            showCheckBox(false);
        }
        loadCurrentContent();
    }

    /**
     * Scans the list in order and only the first type "2" item is used. Returns false with no side
     * effects when there is none.
     */
    private boolean isForceWebViewAndLoadContent() {
        for (int i = 0; i < backendInfoDataArray.size(); i++) {
            // Information type "2" is shown as a forced web view.
            if (backendInfoDataArray.get(i).informationType.equals("2")) {
                showCheckBox(false);
                showCloseButton(false);
                showButtonArea(false);
                mWebView.loadUrl(backendInfoDataArray.get(i).url);
                return true;
            }
        }
        return false;
    }

    /**
     * True if at least one item has type "3"; an empty list gives false.
     */
    private boolean isFirstBootContent() {
        for (int i = 0; i < backendInfoDataArray.size(); i++) {
            // Information type "3" is first boot content.
            if (backendInfoDataArray.get(i).informationType.equals("3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing the checkbox for each item makes a tick apply only to the item it was shown with.
     * An index past the end, including a list that was empty from the start, finishes the screen.
     */
    private void loadCurrentContent() {
        if (backendInfoDataArray.size() > currentIndex) {
            mCheckBox.setChecked(false);
            mWebView.loadUrl(backendInfoDataArray.get(currentIndex).url);
        } else {
            finish();
        }
    }

    private View.OnClickListener contentCloseButtonClicked() {
        // close button listener.
        // if check-box is already checked, shared preferences will be save.
        return v -> {
            // The mark is saved only in home mode and is keyed by the item's contentsId.
            // BackendInfoExecution reads it later to leave that item out of home-screen results.
            if (viewMode.equals(BACKEND_VIEW_MODE_HOME) && mCheckBox.isChecked()) {
                BackendSharedPreferences.save(backendInfoDataArray.get(currentIndex).contentsId, "neverShow");
                EpLog.d(getClass().getSimpleName() + " : save content id... save success");
            }
            currentIndex++;
            loadCurrentContent();
        };
    }

    private void showButtonArea(boolean show) {
        if (show) {
            mBottomAreaLayout.setVisibility(View.VISIBLE);
        } else {
            mBottomAreaLayout.setVisibility(View.GONE);
        }
    }

    private void showCheckBox(boolean show) {
        if (show) {
            mCheckBox.setVisibility(View.VISIBLE);
        } else {
            mCheckBox.setVisibility(View.GONE);
        }
    }

    private void showCloseButton(boolean show) {
        if (show) {
            mCloseButton.setVisibility(View.VISIBLE);
        } else {
            mCloseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Back presses are ignored on purpose, so the screen closes only through the close button, a
     * main-page load error, or running past the last item.
     */
    @Override
    public void onBack(OnBackPressedCallback onBackPressedCallback) {
        // nop
    }
}
