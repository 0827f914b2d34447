/*
 * Shows a license document in a WebView and returns RESULT_OK or RESULT_CANCELED to the caller,
 * depending on which button is pressed. Back presses do nothing, so leaving the screen takes one
 * of the two buttons. The vertical position of the surrounding scroll view is saved in instance
 * state and restored when the activity is recreated.
 */
package epson.maintain.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.license.RestoreScrollView;

import epson.common.IprintLicenseInfo;
import epson.print.ActivityOnBackImpl;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class CheckEulaActivity extends ActivityOnBackImpl {

	private RestoreScrollView mScrollView;
	private final static String KEY_SCROLL_Y = "scroll_y";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_eula);

		ViewUtils.setWindowInsets(this);

		// Button
		findViewById(R.id.eulaAgreeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithResult(RESULT_OK);
			}
		});
		findViewById(R.id.eulaDisagreeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithResult(RESULT_CANCELED);
			}
		});

		// Scroll
		mScrollView = findViewById(R.id.eulaCheckMainScrollView);

		WebView view = findViewById(R.id.eulaWebView);
		// With a client set and super returning false, links open inside this WebView instead of
		// going to another app.
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}
		});
		view.loadUrl(new IprintLicenseInfo().getDocumentString(this, 1));

		// The position is restored only on recreation; a missing key falls back to 0, the top.
		if (savedInstanceState != null) {
			int scrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
			mScrollView.setScrollY(scrollY);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the same key that onCreate reads back.
		outState.putInt(KEY_SCROLL_Y, mScrollView.getLastY());
	}

	/**
	 * setResult must come before finish so the caller receives the code.
	 */
	private void finishWithResult(int result) {
		setResult(result);
		finish();
	}

	// Back press is ignored; the user must agree or disagree
	@Override
	public void onBack(OnBackPressedCallback callback) {}
}
