/*
 * Dialog that asks for an SMB user name and password. The host activity must implement Callback:
 * OK stores the pair in CifsAccess and calls onPositiveClicked, while Cancel or Back calls
 * onNegativeClicked. The message depends on a first-authentication flag passed through the
 * fragment arguments, so a retry can say the earlier password was wrong.
 */
package com.epson.memcardacc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import epson.print.R;

/**
 * SMBサーバーのパスワードを取得するダイアログ
 */
public class PasswordDialogFragment extends DialogFragment
        implements DialogInterface.OnKeyListener {

    /**
     * getActivity is cast to this type, so a host that does not implement it throws
     * ClassCastException.
     */
    public interface Callback {
        void onPositiveClicked(String username, String password);
        void onNegativeClicked();
    }

    private static final String ARG_KEY_FIRST_AUTHENTICATION = "first_authentication";

    private TextView mMessage;
    private EditText mUserNameEdit;
    private EditText mPasswordEdit;


    public static PasswordDialogFragment newInstance(boolean fistAuthentication) {
        PasswordDialogFragment fragment = new PasswordDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments so the flag survives fragment recreation.
        args.putBoolean(ARG_KEY_FIRST_AUTHENTICATION, fistAuthentication);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Defaults to the first-attempt message when no arguments exist.
        boolean fistAuthentication = true;
        Bundle arg = getArguments();
        if (arg != null) {
            fistAuthentication = arg.getBoolean(ARG_KEY_FIRST_AUTHENTICATION, true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Null parent, since the AlertDialog supplies the container for the view.
        View content = inflater.inflate(R.layout.fragment_password_dialog, null);

        mMessage = content.findViewById(R.id.password_message);

        // true gives the input prompt, false the "incorrect password" text for a retry.
        mMessage.setText(fistAuthentication ? R.string.memcard_password_input_message
                : R.string.memcard_password_incorrect_message);

        //ユーザー名
        mUserNameEdit = content.findViewById(R.id.memcardUsername);
        //パスワード
        mPasswordEdit = content.findViewById(R.id.memcardPassword);
        //ユーザー名テキストのクリア
        ImageButton imageButton1 = content.findViewById(R.id.imageButton1);
        // Clears only the user name field.
        imageButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserNameEdit.getText().clear();
            }
        });
        //パスワードのクリア
        ImageButton imageButton2 = content.findViewById(R.id.imageButton2);
        // Clears only the password field.
        imageButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordEdit.getText().clear();
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(content)
                // Add action buttons
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String username = getUserName();
                        String password = getPassword();
                        // The credentials are stored globally before the host is told;
                        // MemcardTopSuper clears them when it finishes.
                        CifsAccess.setSmbAuthInfo(new SmbAuthInfo(username, password));
                        ((Callback) getActivity()).onPositiveClicked(username, password);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        cancelAuthentication();
                    }
                }).setTitle(R.string.str_enter_pass);

        Dialog dialog = builder.create();
        // Outside touches cannot close it, so every close goes through a button or Back, and each
        // of those reaches Callback.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);

        return dialog;
    }

    public void cancelAuthentication(){
        // Same cast rule as in the OK handler.
        Callback callback = (Callback)getActivity();
        callback.onNegativeClicked();
    }


    public String getPassword(){
        // Reads the live text; valid only after onCreateDialog has set the fields.
        return mPasswordEdit.getText().toString();
    }

    public String getUserName(){
        return mUserNameEdit.getText().toString();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancelAuthentication();
                dismiss();
                result = true;
                break;
        }
        return result;
    }

}
