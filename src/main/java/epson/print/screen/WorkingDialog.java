/*
 * Shows a blocking overlay dialog on a translucent, untitled theme. It reuses a shared layout with
 * a dark background, and hides the close button and both text labels.
 */
package epson.print.screen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import epson.print.R;

public class WorkingDialog extends Dialog {


	public WorkingDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// The back key cannot dismiss it, so the caller must call dismiss itself.
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call precedes the
		// inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = getLayoutInflater().inflate(R.layout.work_dialog_transparent, null);
		view.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.dark_bg));
		((Button)view.findViewById(R.id.close_btn)).setVisibility(View.INVISIBLE);
		((TextView)view.findViewById(R.id.loading_tv)).setVisibility(View.INVISIBLE);
		((TextView)view.findViewById(R.id.caution_tv)).setVisibility(View.INVISIBLE);
		setContentView(view);
	}

}
