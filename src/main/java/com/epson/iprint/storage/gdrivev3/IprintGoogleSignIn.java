/*
 * Signs a user into Google with a scope chosen by operation type plus the docs scope, and checks
 * or revokes that access. startSignIn either starts the sign-in intent through the ActivityWrapper
 * and reports back via SignInListener once handleLogin resolves the result, or, when an account is
 * already cached, requests the extra scopes instead. The account is read from GoogleSignIn's last
 * signed-in account each time, not held in a field, so all methods share that library state.
 */
package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Set;

public class IprintGoogleSignIn {

    /**
     * A false success is always paired with a null account.
     */
    public interface SignInListener {
        void onSignInComplete(boolean success, GoogleSignInAccount googleSignInAccount);

        void onDisconnectCompleted();
    }

    /**
     * Receives the result code and data for the intent passed to ActivityWrapper.requestSignIn.
     */
    public interface StartActivityResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    public enum OperationType {
        DOWNLOAD,
        UPLOAD,
    }

    /**
     * Resolves the account from the result intent asynchronously: success gives true and the
     * account, a failed task gives false and null.
     */
    private static void handleLogin(Intent data, SignInListener signInListener) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        signInListener.onSignInComplete(true, googleSignInAccount);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        signInListener.onSignInComplete(false, null);
                    }
                });
    }


    public void startSignIn(final SignInListener signInListener, ActivityWrapper activityWrapper,
                            OperationType operationType) {
        //sign in済みの場合は、スコープのみ追加
        if(getSignInAccount(activityWrapper.getActivity()) != null) {
            // On this path the listener is not called; the outcome comes back as an activity
            // result under the add-scope request code.
            addTargetScope(activityWrapper, operationType);
            return;
        }

        // A non-OK result code, such as a cancelled picker, is reported as failure without reading
        // the intent.
        activityWrapper.requestSignIn(getSignInIntent(activityWrapper.getActivity(), operationType), new StartActivityResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    handleLogin(data, signInListener);
                } else {
                    signInListener.onSignInComplete(false, null);
                }
            }
        });
    }

    private void addTargetScope(ActivityWrapper activityWrapper, OperationType operationType) {
        Scope targetScope = getTargetScope(operationType);
        GoogleSignInAccount account = getSignInAccount(activityWrapper.getActivity());
        // Both scopes are requested together, so the granted set matches what isSignInValid
        // checks.
        GoogleSignIn.requestPermissions(
                activityWrapper.getActivity(),
                activityWrapper.getSingInAddScopeRequestCode(),
                account,
                targetScope, new Scope("https://www.googleapis.com/auth/docs"));
    }

    private static Intent getSignInIntent(Activity activity, OperationType operationType) {
        return getGoogleSignInClient(activity, operationType).getSignInIntent();
    }

    /**
     * Uses the same two scopes as addTargetScope, so a fresh sign-in and a scope upgrade ask for
     * the same access.
     */
    private static GoogleSignInClient getGoogleSignInClient(Activity activity, OperationType operationType) {
        Scope targetScope = getTargetScope(operationType);
        return GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.
                        Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                        requestEmail().
                        requestScopes(targetScope, new Scope("https://www.googleapis.com/auth/docs")).build());
    }

    private static Scope getTargetScope(OperationType operationType) {
        return operationType == OperationType.DOWNLOAD ?
                new Scope(GoogleDownloader.getTargetScope()) :
                new Scope(DriveWriter.getWriteScope());
    }

    public void disconnectAccount(ActivityWrapper activityWrapper, final SignInListener signInListener) {
        Activity activity = activityWrapper.getActivity();
        // DOWNLOAD only shapes the client here; revokeAccess drops the app's grant for the
        // account.
        Task<Void> task = getGoogleSignInClient(activityWrapper.getActivity(),
                OperationType.DOWNLOAD).revokeAccess();
        // Fires on success and failure alike, tied to the activity so it is dropped once the
        // activity stops.
        task.addOnCompleteListener(activity, 
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        signInListener.onDisconnectCompleted();
                    }
                });
    }

    public boolean isSignInValid(Context context, OperationType operationType){
        GoogleSignInAccount googleSignInAccount = getSignInAccount(context);
        if(googleSignInAccount == null){
            return false;
        }

        Set<Scope> grantedScopes = googleSignInAccount.getGrantedScopes();
        // Both scopes must be present; an account holding the docs and download scopes still fails
        // an UPLOAD check.
        return grantedScopes.contains(getTargetScope(operationType)) &&
                grantedScopes.contains(new Scope("https://www.googleapis.com/auth/docs"));
    }

    /**
     * Null when no account is cached; startSignIn and isSignInValid both branch on that null.
     */
    public GoogleSignInAccount getSignInAccount(Context context){
        return GoogleSignIn.getLastSignedInAccount(context);
    }
}
