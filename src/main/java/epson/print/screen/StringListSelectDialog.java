/*
 * DialogFragment that shows a non-cancelable list of strings and reports the tapped string to its
 * host. newInstance stores the list in the fragment arguments, and onCreateDialog reads it back
 * and builds the AlertDialog. The host, cast in onAttach, receives the choice through
 * OnItemSelectedListener.
 */
package epson.print.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class StringListSelectDialog extends DialogFragment {

    private static final String ARGS_KEY_STRING_LIST = "key-stringList";

    private String[] mStringList;

    /**
     * Passing the list through arguments lets the fragment rebuild itself from the same strings
     * after recreation.
     */
    public static StringListSelectDialog newInstance(@NonNull String[] stringList) {
        StringListSelectDialog dialog = new StringListSelectDialog();

        Bundle param = new Bundle();
        param.putStringArray(ARGS_KEY_STRING_LIST, stringList);
        dialog.setArguments(param);

        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both checks fail fast when the fragment was created without newInstance or with a null
        // list.
        Bundle arg = getArguments();
        if(arg == null){
            throw new IllegalArgumentException();
        }

        mStringList = arg.getStringArray(ARGS_KEY_STRING_LIST);
        if(mStringList == null){
            throw new IllegalArgumentException();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(mStringList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                itemSelected(which);
            }
        });

        // Back presses and outside touches do not dismiss it, so the dialog closes only when an
        // item is picked.
        setCancelable(false);

        return builder.create();
    }

    /**
     * which is the row index from the AlertDialog, so it maps directly into mStringList; nothing
     * is reported while no listener is attached.
     */
    private void itemSelected(int which) {

        if(mListener != null){
            mListener.onItemSelected(mStringList[which]);
        }

    }


    public interface OnItemSelectedListener{
        void onItemSelected(String selectedString);
    }

    private OnItemSelectedListener mListener;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host context must implement the listener. Otherwise attaching fails with an
        // exception whose message names the context.
        try {
            mListener = (OnItemSelectedListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement StringListSelectDialog.OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a click arriving after detach does not reach the departed host.
        mListener = null;
    }
}
