package com.epson.mobilephone.common.wifidirect.utils;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * An activity result launcher that hands the request code of each launch back with its result.
 * Register it while the caller is being created (a field initialiser).
 */
public class StartActivityForResult<I, O> {

    public interface ActivityResultCallback<O> {
        void onActivityResultLauncher(O result, int requestCode);
    }

    private final ActivityResultLauncher<I> mLauncher;
    private int mRequestCode;

    private StartActivityForResult(ActivityResultCaller caller, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        mLauncher = caller.registerForActivityResult(contract, result -> callback.onActivityResultLauncher(result, mRequestCode));
    }

    public static <T extends ActivityResultCaller & ActivityResultCallback<ActivityResult>> StartActivityForResult<Intent, ActivityResult> registerActivityForResult(T caller) {
        return new StartActivityForResult<>(caller, new ActivityResultContracts.StartActivityForResult(), caller);
    }

    public void startActivityForResultLauncher(I input, int requestCode) {
        mRequestCode = requestCode;
        mLauncher.launch(input);
    }
}
