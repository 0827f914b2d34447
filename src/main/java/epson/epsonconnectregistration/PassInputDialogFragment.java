/*
 * Shows a masked password prompt whose OK button stays disabled while the field is empty. The
 * result goes to whichever host implements OnClickDialogButtonListener, with a parent fragment
 * preferred over the activity. Title and message travel in the fragment arguments, so they survive
 * the fragment being recreated. The static show methods build the fragment and attach it to a
 * child or support fragment manager. Back presses and outside taps cannot close the dialog; only
 * its buttons can.
 */
package epson.epsonconnectregistration;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import epson.print.R;

public class PassInputDialogFragment extends DialogFragment {

    /**
     * Assigned at the end of onCreateDialog; the text watcher and onResume read it to reach the OK
     * button.
     */
    AlertDialog mPasswordInputDialog = null;
    private EditText mEditText = null;

    public interface OnClickDialogButtonListener {
        public void onClickPositive(String password);
        public void onClickNegative();
    }

    private static class Keys {
        static final String TITLE = "TITLE";
        static final String MESSAGE = "MESSAGE";
        static final String HINT = "HINT";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_edittext,null);
        mEditText = view.findViewById(R.id.edit_text_pass);
        TextView message_tv = view.findViewById(R.id.message_text_pass);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title is optional: missing arguments or a null title leave the dialog without one.
        String title = null;
        if (getArguments() != null) {
            title = getArguments().getString(Keys.TITLE);
        }

        if (title != null) {
            builder.setTitle(title);
        }

        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The literal matches Keys.MESSAGE.
        message_tv.setText(getArguments().getString("MESSAGE"));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluated after every edit, so clearing the field disables OK again.
                mPasswordInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(editable));
            }
        });

        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();

            // The parent fragment is checked first, so a dialog shown from a fragment reports
            // there even if the activity also implements the listener; when neither does, OK only
            // dismisses the dialog.
            if (getParentFragment() instanceof OnClickDialogButtonListener) {
                String password = mEditText.getText().toString();
                ((OnClickDialogButtonListener)getParentFragment()).onClickPositive(password);
            } else if (getActivity() instanceof OnClickDialogButtonListener) {
                String password = mEditText.getText().toString();
                ((OnClickDialogButtonListener)getActivity()).onClickPositive(password);
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
            dialog.cancel();
            if (getParentFragment() instanceof OnClickDialogButtonListener) {
                ((OnClickDialogButtonListener)getParentFragment()).onClickNegative();
            } else if (getActivity() instanceof OnClickDialogButtonListener) {
                ((OnClickDialogButtonListener)getActivity()).onClickNegative();
            }
        });

        mPasswordInputDialog = builder.create();
        mPasswordInputDialog.setCanceledOnTouchOutside(false);

        return mPasswordInputDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first disable happens here because AlertDialog buttons exist only once the dialog is
        // shown, which DialogFragment does in onStart, before onResume; a resumed dialog that
        // already holds text keeps OK enabled.
        if (TextUtils.isEmpty(mEditText.getText().toString())) {
            mPasswordInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Builds an unattached fragment with its arguments; making it non-cancelable means back
     * presses do not dismiss it.
     */
    public static PassInputDialogFragment createDialogFragment(String title, String message, String hint) {

        Bundle args = new Bundle();
        args.putString(Keys.TITLE, title);
        args.putString(Keys.MESSAGE, message);
        args.putString(Keys.HINT, hint);

        PassInputDialogFragment dialogFragment = new PassInputDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        return dialogFragment;
    }

    /**
     * Shown through the child fragment manager so that this fragment becomes the parent that
     * receives the callbacks; the hint defaults to an empty string.
     */
    public static void show(Fragment fragment, String tag, String message, String btnTitle) {
        show(fragment, tag, message, btnTitle, "");
    }

    public static void show(Fragment fragment, String tag, String message, String btnTitle, String hint) {
        // message is stored as the title, and btnTitle as the message text.
        PassInputDialogFragment dlg = createDialogFragment(message, btnTitle, hint);
        dlg.show(fragment.getChildFragmentManager(), tag);
    }

    public static void show(AppCompatActivity activity, String tag, String message, String btnTitle) {
        show(activity, tag, message, btnTitle, "");
    }

    /**
     * Attached to the activity's support fragment manager, so the activity receives the callbacks
     * if it implements the listener.
     */
    public static void show(AppCompatActivity activity, String tag, String message, String btnTitle, String hint) {
        PassInputDialogFragment dlg = createDialogFragment(message, btnTitle, hint);
        dlg.show(activity.getSupportFragmentManager(), tag);
    }
}
