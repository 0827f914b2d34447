/*
 * Provides the sign-in screen for the storage service, built on the shared StorageSignInActivity.
 * onCreate adds a registration button to the basic login layout. The BasicSignIn from
 * getBasicSignIn logs in through a file request and stores the credentials in the shared secure
 * store on a 2xx response. On other responses it records the server's error in the error field and
 * revokes the stored credentials. showLoginError later reads that field to choose between a dialog
 * showing the server's code and the base class message.
 */
package com.epson.iprint.storage.mypocket;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.epson.iprint.storage.StorageSecureStore;
import com.epson.iprint.storage.StorageSignInActivity;
import com.garrebex.mypocketsdk.common.Response;

import epson.print.R;

import org.json.JSONException;

public class MyPocketSignInActivity extends StorageSignInActivity {

  /**
   * Holds the code and message parsed from a failed login response's "errors" object.
   */
  class MyPocketError {

    /**
     * エラーコード.
     */
    String code;

    /**
     * エラーメッセージ.
     */
    String detail;
  }

  // MyPocketエラー
  MyPocketError error = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    this.setTitle(getString(R.string.mypocket_name));

    // The button is added only when the layout contains login_basic_screen. It sits centred in its
    // own RelativeLayout below the existing content and opens the registration page in a browser.
    LinearLayout llm = (LinearLayout)findViewById(R.id.login_basic_screen);

    if (llm != null) {

      Button btn = new Button(this);
      btn.setText(getString(R.string.mypocket_register_link));
      btn.setOnClickListener(new View.OnClickListener(){

        @Override
        public void onClick(View v) {
          Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://mypocket.garrebex.com/sp"));
          startActivity(mIntent);
        }
      });

      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      // -1 is the value of RelativeLayout.TRUE, which turns the centring rule on.
      params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

      RelativeLayout rel = new RelativeLayout( this );
      rel.addView(btn, params);

      llm.addView(rel);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public StorageSignInActivity.BasicSignIn getBasicSignIn() {

    return new StorageSignInActivity.BasicSignIn() {

      @Override
      public boolean signInBackground(String username, String password) {
            /*
               ログイン結果を保持します。
             */
        boolean isAuthorised;

        // A file request is used here only for its logIn call; no listing is made.
        MyPocketRequestFile request = new MyPocketRequestFile();
        Response response = request.logIn(MyPocketSignInActivity.this, username, password);

        if (response != null) {
          // ステータスコードの判定
          // 2XXの場合ログイン成功（ユーザ名パスワードのセキュアストア保存）
          if (response.getResponseCode() / 100 == 2) {
            // Integer division maps any status from 200 to 299 to 2. For example, 204/100 = 2
            // counts as success and 401/100 = 4 does not.
            StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
            secureStore.put("MyPocketClient.Username", username);
            secureStore.put("MyPocketClient.Password", password);

            isAuthorised = true;
          } else {
            try {
              // The error object is assigned before parsing. If parsing throws, error is still
              // non-null but its fields may be unset, and showLoginError will still take the
              // dialog path.
              error = new MyPocketError();
              error.code = response.getJsonBody().getJSONObject("errors").getString("code");
              error.detail = response.getJsonBody().getJSONObject("errors").getString("message");

            } catch (JSONException e) {
              e.printStackTrace();
            } catch (NullPointerException e) {
              e.printStackTrace();
            }
            isAuthorised = false;
            // 認証失敗の場合ユーザ名パスワードのセキュアストアクリア
            revokeUserData();
          }
        } else {
          // A null response fails the login but neither records an error nor revokes the stored
          // credentials.
          isAuthorised = false;
        }
        return isAuthorised;
      }
    };
  }

  @Override
  protected void onInitBasicSignIn(StorageSignInActivity.BasicSignIn basicSignIn) {
    super.onInitBasicSignIn(basicSignIn);
  }

  @Override
  public void onBackPressed() {
    // Pressing Back removes any stored credentials before closing, so a sign-in that has been left
    // does not stay saved.
    revokeUserData();
    finish();
  }

  @Override
  protected int getMaxLengthPassword() {
    // Upper limit on password length passed to the base sign-in screen.
    return 32;
  }

  @Override
  protected void showLoginError() {
    // The dialog is used only when a failed response set the error field; otherwise the base class
    // shows its own login error.
    if ( error != null ) {
      showErrorDialog(error.code, error.detail);
    }
    else {
      super.showLoginError();
    }
  }

  /**
   * Removes the same two keys that a successful sign-in writes.
   */
  void revokeUserData() {
    StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
    secureStore.revoke("MyPocketClient.Username");
    secureStore.revoke("MyPocketClient.Password");

  }

  /**
   * Show Error Dialog Method(errorcode is shown)
   */
  void showErrorDialog(String errorCode, String errorDetail) {

    // For example, detail "Bad password" with code "E01" gives "Bad password [E01]".
    String strMessage = errorDetail + " [" + errorCode + "]";

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    alertDialog.setMessage(strMessage);
    // The dialog is not cancellable, so only the OK button closes it.
    alertDialog.setCancelable(false);

    alertDialog.setPositiveButton(getString(R.string.str_ok),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

    Dialog mDialog = alertDialog.create();
    mDialog.show();
  }
}
