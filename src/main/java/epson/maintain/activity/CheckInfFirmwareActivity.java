/*
 * Shows an information page from the URL passed in the "EFU_INFO_URL" intent extra, and reports
 * RESULT_OK for the start button or RESULT_CANCELED for the cancel button. Back presses are
 * ignored, so one of the buttons must be used. The scroll position is saved and restored across
 * recreation.
 */
package epson.maintain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.license.RestoreScrollView;

import epson.print.ActivityOnBackImpl;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class CheckInfFirmwareActivity extends ActivityOnBackImpl {

	private RestoreScrollView mScrollView;
	private final static String KEY_SCROLL_Y = "scroll_y";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_inf_firmware);

		ViewUtils.setWindowInsets(this);

		// Button
		((Button)findViewById(R.id.infStartUpdate)).setOnClickListener(view -> finishWithResult(RESULT_OK));
		((Button)findViewById(R.id.infCancelUpdate)).setOnClickListener(view -> finishWithResult(RESULT_CANCELED));

		// Scroll
		mScrollView = findViewById(R.id.infCheckMainScrollView);

		WebView view = findViewById(R.id.infWebView);
		// Returning false from super keeps followed links loading inside this WebView.
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}
		});

		Intent intent = getIntent();
		final String url = intent.getStringExtra("EFU_INFO_URL");
		// Without the extra, the page stays blank, but both buttons still return a result.
		if(url != null) {
			view.loadUrl(url);
		}

		if (savedInstanceState != null) {
			int scrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
			mScrollView.setScrollY(scrollY);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt(KEY_SCROLL_Y, mScrollView.getLastY());
	}

	private void finishWithResult(int result) {
		setResult(result);
		finish();
	}

	// Back press is ignored; the user must start or cancel the update
	@Override
	public void onBack(OnBackPressedCallback callback) {}
}
