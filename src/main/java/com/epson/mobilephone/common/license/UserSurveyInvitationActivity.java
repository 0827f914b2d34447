/*
 * Shows a consent screen for usage-analysis surveying and reports the user's choice to the caller
 * as RESULT_OK or RESULT_CANCELED. Callers build the start Intent with the static getStartIntent
 * helpers, which pack the survey info, the license info and a change-dialog flag as extras.
 * onCreate reads those extras back to fill the body text, the button labels and the app name.
 * Agree, disagree and back (back only when the change-dialog flag is off) all end in
 * finishWithStatus, which records the choice on the survey info before finishing. The privacy
 * statement row opens a web or a local display screen, chosen by the document string.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * 利用状況分析調査の同意確認画面.
 * <p>
 * 同意した場合は RESULT_OK、同意しなかった場合は RESULT_CANCELED を返して終了する.
 */
public class UserSurveyInvitationActivity extends AppCompatActivity implements SimpleMessageDialogFragment.DialogCallback {

    /**
     * Extra keys written by getStartIntent and read back in onCreate; both sides must use the same
     * key or the value arrives as null or false.
     */
    private static final String PARAM_USER_SURVEY_INFO = "user_survey_info";
    private static final String PARAM_DISPLAY_CHANGE_DIALOG = "display_change_dialog";
    private static final String PARAM_LICENSE_INFO = "license_info";

    private UserSurveyInfo mUserSurveyInfo;
    private LicenseInfo mLicenseInfo;
    /**
     * True only when started through getStartWithDialogIntent; it also turns the back key into a
     * no-op.
     */
    private boolean mDisplayChangeDialog;

    private static final int DIALOG_ID_CHANGE_DIALOG = 1;

    //Activity毎のコールバック=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Util.setActivityNoEnhancedDarkMode(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_survey_invitation);

        // Registers the insets listener before the rest of the setup; the margins are applied
        // whenever insets are dispatched to the content view.
        setScreenMargin();

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.GALicense);

        Button disagreeButton = findViewById(R.id.disagreeButton);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithStatus(false);
            }
        });

        Button agreeButton = findViewById(R.id.agreeButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithStatus(true);
            }
        });

        ViewGroup privacyStatementViewGroup = findViewById(R.id.privacyStatementViewGroup);
        privacyStatementViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPrivacyStatementDisplayActivity();
            }
        });

        TextView analyticsContent = findViewById(R.id.analytics_content);

        // Starts false so that a missing Intent leaves back behaving as disagreement.
        mDisplayChangeDialog = false;
        Intent intent = getIntent();
        if (intent != null) {
            mUserSurveyInfo = (UserSurveyInfo)intent.getSerializableExtra(PARAM_USER_SURVEY_INFO);
            mLicenseInfo = (LicenseInfo)intent.getSerializableExtra(PARAM_LICENSE_INFO);
            String userSurveyInvitationText = null;
            if ( mUserSurveyInfo != null ) {
                userSurveyInvitationText = mUserSurveyInfo.getUserSurveyInvitationText(this);
            }
            // Falls back to the bundled raw text when there is no survey info or it yields no
            // invitation text.
            analyticsContent.setText(userSurveyInvitationText != null ? userSurveyInvitationText : Util.getStringFromRawResource(getApplicationContext(), R.raw.user_survey));
            // 1 and 0 are the default types passed to getButtonString for agree and disagree; with
            // null survey info or a null string, the layout's own label stays.
            changeButtonText(agreeButton, 1, mUserSurveyInfo, this);
            changeButtonText(disagreeButton, 0, mUserSurveyInfo, this);
            updateAppNameText(mLicenseInfo);

            mDisplayChangeDialog = intent.getBooleanExtra(PARAM_DISPLAY_CHANGE_DIALOG, false);
            // Requires a fresh start (savedInstanceState null), so the dialog is not added again
            // after recreation, when the fragment manager restores the one already shown;
            // getResponseStatus must also return 1.
            if ( mDisplayChangeDialog && savedInstanceState == null && mUserSurveyInfo != null && mUserSurveyInfo.getResponseStatus(this) == 1) {
                showUpdateDialog();
            }
        }

        // 変更ダイアログ表示モードでは戻るキーを無視し、それ以外では不同意として終了する
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In change-dialog mode the callback stays enabled but does nothing, so back is
                // swallowed and the user must press agree or disagree.
                if (!mDisplayChangeDialog) {
                    finishWithStatus(false);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(onBackPressedCallback);

    }

    // システムバーとディスプレイカットアウトの分だけ余白を設定する
    private void setScreenMargin() {
        final View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            final Insets systemBarsAndDisplayCutoutInsets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            final ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = systemBarsAndDisplayCutoutInsets.left;
            mlp.bottomMargin = systemBarsAndDisplayCutoutInsets.bottom;
            mlp.rightMargin = systemBarsAndDisplayCutoutInsets.right;
            mlp.topMargin = systemBarsAndDisplayCutoutInsets.top;
            v.setLayoutParams(mlp);
            // Returning CONSUMED stops child views from applying the same insets again, since they
            // are already taken up as margins on the content view.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void startPrivacyStatementDisplayActivity() {
        // Without license info there is no document to open, so the tap does nothing.
        if (mLicenseInfo == null) {
            return;
        }
        String uriStr = mLicenseInfo.getDocumentString(this, 2);
        Uri uri = Uri.parse(uriStr);
        String url = uri.toString();
        // Any document string for type 2 that starts with "http" (https included) goes to the web
        // display screen; anything else goes to InfoDisplayActivity. Both are given the same
        // license info and type.
        if (url.startsWith("http")) {
            startActivity(InfoWebDisplayActivity.getStartIntent(this, mLicenseInfo, 2));
        } else {
            startActivity(InfoDisplayActivity.getStartIntent(this, mLicenseInfo, 2));
        }
    }

    private void updateAppNameText(LicenseInfo licenseInfo) {
        if ( licenseInfo == null ) {
            return;
        }
        String appName = licenseInfo.getApplicationName(this);
        // A null name leaves the text from the layout in place.
        if ( appName == null ) {
            return;
        }
        TextView appNameText = findViewById(R.id.appNameText);
        appNameText.setText(appName);
    }

    private void showUpdateDialog() {
        String message = getString(R.string.Update_Message);
        // The message is the update text followed by the screen title on a new line; the fragment
        // is shown without a tag.
        message += "\n" + getString(R.string.GALicense);
        SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(message, DIALOG_ID_CHANGE_DIALOG);
        dialog.show(getSupportFragmentManager(), null);
    }

    private void changeButtonText(Button button , int defaultType , UserSurveyInfo userSurveyInfo , Context context) {
        if ( userSurveyInfo == null ) {
            return;
        }
        String buttonText = userSurveyInfo.getButtonString(context, defaultType);
        if ( buttonText == null ) {
            return;
        }
        button.setText(buttonText);
    }

    private void finishWithStatus(boolean isAgreed) {
        if ( mUserSurveyInfo != null ) {
            // The agreement is saved through the survey info before the result is set, so it is
            // stored even if the caller ignores the result; without survey info only the result
            // code is returned.
            mUserSurveyInfo.setUserSurveyAgreement(this, isAgreed);
        }
        setResult(isAgreed ? Activity.RESULT_OK: Activity.RESULT_CANCELED);
        finish();
    }

    //Activityに渡すIntent関係=========================================================================

    /**
     * 指定された情報をもとに、変更ダイアログを表示して本Activityを起動するためのIntentを作成する.
     *
     * @param context     現在のコンテキスト
     * @param userSurveyInfo 利用状況分析調査の情報
     * @param licenseInfo    ライセンス情報。不要な場合はnullを指定します
     * @return 作成されたIntent
     */
    static Intent getStartWithDialogIntent(Context context, UserSurveyInfo userSurveyInfo, LicenseInfo licenseInfo) {
        // Package-private: only this package can ask for the change dialog, while the public
        // overload always passes false.
        return getStartIntent(context, userSurveyInfo, licenseInfo, true);
    }

    /**
     * 指定された情報をもとに、本Activityを起動するためのIntentを作成する.
     *
     * @param context     現在のコンテキスト
     * @param userSurveyInfo 利用状況分析調査の情報
     * @param licenseInfo    ライセンス情報。不要な場合はnullを指定します
     * @return 作成されたIntent
     */
    public static Intent getStartIntent(Context context, UserSurveyInfo userSurveyInfo, LicenseInfo licenseInfo) {
        return getStartIntent(context, userSurveyInfo, licenseInfo, false);

    }

    private static Intent getStartIntent(Context context, UserSurveyInfo userSurveyInfo, LicenseInfo licenseInfo, boolean isDisplayDialog) {
        // licenseInfo may be null; onCreate checks each extra for null before use.
        Intent intent = new Intent(context, UserSurveyInvitationActivity.class);
        intent.putExtra(PARAM_USER_SURVEY_INFO, userSurveyInfo);
        intent.putExtra(PARAM_DISPLAY_CHANGE_DIALOG, isDisplayDialog);
        intent.putExtra(PARAM_LICENSE_INFO,licenseInfo);
        Util.checkActivityNoEnhancedDarkModeAndSetIntent(context, intent);
        return intent;
    }

    @Override
    public void onButtonClicked(int buttonId) {

    }
}
