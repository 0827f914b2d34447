/*
 * Hosts the invitation flow as a dialog-styled activity. It closes at once when the feature flag
 * resource is off; otherwise it attaches or reuses the progress fragment, passing it the
 * DependencyBuilder from the launch intent. It then routes the three-button dialog's choice back
 * to that fragment.
 */
package epson.print.inkrpln;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import epson.common.helper.ExtrasCompat;
import epson.print.R;
import epson.print.ThreeButtonDialog;
import epson.print.Util.ViewUtils;

public class InkRplnProgressDialog extends AppCompatActivity
	implements ThreeButtonDialog.DialogCallback {

	private static final String PARAM_KEY_PARAM_CLASS_BUILDER = "param_class_builder";

	private InkRplnProgressFragment mInkDsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		setContentView(R.layout.activity_ink_rpln_progress_dialog);
		setFinishOnTouchOutside(false);
		ViewUtils.setWindowInsets(this);

		// Checked before the fragment is created, so a disabled feature starts no server request.
		if (!InkReplenishSystem.isInkReplenishSystemEnabled(this)) {
			finish();
			return;
		}

		Intent intent = getIntent();
		// Null when the activity was launched through getStartIntent, which adds no extra; the
		// fragment then builds a default DependencyBuilder.
		DependencyBuilder intentParamClassBuilder = ExtrasCompat.getSerializableExtraCompat(
				intent, PARAM_KEY_PARAM_CLASS_BUILDER, DependencyBuilder.class);

		FragmentManager fm = getSupportFragmentManager();
		mInkDsFragment = InkRplnProgressFragment.getInstance(fm, intentParamClassBuilder);
	}

	@Override
	public void callback(int i) {
		// Choice 1 opens the landing page in a browser, choice 3 turns off the invitation for
		// later checks, and any other value just closes the activity.
		switch (i) {
			case 1:
				mInkDsFragment.launchWebBrowseAndFinishActivity();
				return;
			case 3:
				// Dismiss a dialog and not show this dialog anymore.
				mInkDsFragment.setInkDsServerCheckDisable(this);
				finish();
				return;
			default:
				finish();
				return;
		}
	}

	/**
	 * プログレスダイアログ表示用のIntent作成メソッド
	 */
	public static Intent getStartIntent(Context context) {
		Intent intent = new Intent(context, InkRplnProgressDialog.class);
		return intent;
	}

	/**
	 * プログレスダイアログ表示用のIntent作成メソッド
	 */
	public static Intent getStartIntent2(Context context, DependencyBuilder classBuilder) {
		Intent intent = new Intent(context, InkRplnProgressDialog.class);
		intent.putExtra(PARAM_KEY_PARAM_CLASS_BUILDER, classBuilder);
		return intent;
	}
}
