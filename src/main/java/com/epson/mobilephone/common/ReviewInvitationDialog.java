/*
 * Asks the user to leave a store review. Creating the fragment records in StoreReview that the
 * invitation was shown, which stops it being offered again. The positive button opens the store
 * page, when some app can handle it, and reports true to the host activity. The negative button
 * reports false. The host must implement OnClickListener, which onAttach enforces, and the dialog
 * cannot be cancelled, so each answer comes from a button.
 */
package com.epson.mobilephone.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import epson.print.R;

/**
 * ストアレビューをお願いするダイアログファイルです。
 */
public class ReviewInvitationDialog extends DialogFragment {
    private static final String DIALOG_KEY_STORE_DIALOG = "store-dialog";
    /**
     * Market URI passed to ACTION_VIEW to open the app's store page.
     */
    private static final String GOOGLE_PLAY_STORE_ID = "market://details?id=epson.print";

    private OnClickListener mOnClickListener;

    static public ReviewInvitationDialog newInstance() {
        return new ReviewInvitationDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ダイアログ表示済みとして記録する。
        final StoreReview review = new StoreReview();
        // Stored in onCreate, before the user answers, so the shown flag is set even if the user
        // declines or the dialog is recreated.
        review.setShowStoreReview(requireContext(), true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.review_guidance_message)
                .setPositiveButton(R.string.review_guidance_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startReview();
                        doCallback(true);
                    }
                })
                .setNegativeButton(R.string.review_guidance_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doCallback(false);
                    }
                });

        // With cancel disabled, back presses and outside touches do not dismiss the dialog, so the
        // listener always gets an answer.
        setCancelable(false);

        return builder.create();
    }

    public void show(final FragmentManager manager) {
        // Shows the dialog under a fixed tag.
        this.show(manager, DIALOG_KEY_STORE_DIALOG);
    }

    private void startReview() {
        final Activity activity = getActivity();
        // Does nothing if the fragment is no longer attached to an activity.
        if (null != activity) {
            final PackageManager packageManager = activity.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(GOOGLE_PLAY_STORE_ID));

            // インテントを処理できるアプリがあるか確認
            if (intent.resolveActivity(packageManager) != null) {
                activity.startActivity(intent);
            }
        }
    }

    private void doCallback(final boolean operation) {
        // Relies on the listener set in onAttach; it is cleared again in onDetach.
        mOnClickListener.invitationDialogClicked(operation);
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        try {
            // A failed cast is rethrown with a message naming the required interface.
            mOnClickListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            // コンテキストがエラーコールバックに対応していない場合
            // ランタイム例外をスロー
            throw new ClassCastException(context.toString() + " must implement ReviewInvitationDialog.OnClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnClickListener = null;
    }

    /**
     * ストアレビューダイヤログの処理結果コールバックリスナーです。
     */
    public interface OnClickListener {

        /**
         * ダイヤログの呼び出し元のActivityで実装してください。<br>
         *
         * @param invitation
         *            true : ストアレビュー実行中, false : ストアレビューキャンセル
         */
        void invitationDialogClicked(boolean invitation);
    }
}
