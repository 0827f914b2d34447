/*
 * A gate screen that asks the user to agree to the EULA and privacy statement before the caller
 * continues. The intent supplies a LicenseInfo, an optional UserSurveyInfo and an app tag; a
 * non-empty tag turns on a check of the latest document versions through a web API.
 * showLicenseScreenIfNeeded is the hub. It gets an agreement code from LicenseInfo and, if needed,
 * starts a background fetch whose completion re-enters it through a main-thread Handler. It then
 * finishes with RESULT_OK, shows the agreement screen with an update dialog, or shows the screen
 * alone. Agreeing returns RESULT_OK, disagreeing returns RESULT_CANCELED, and Back is disabled.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.epson.mobilephone.common.license.webapi.GetLicensesVersion;

import java.util.concurrent.ExecutionException;

/**
 * 規約表示画面
 */
public class LicenseTopActivity extends AppCompatActivity
        implements SimpleMessageDialogFragment.DialogCallback {

    private static final String KEY_USER_SURVEY_INFO = "user_survey_info";
    private static final String KEY_LICENSE_INFO = "license_info";
    /**
     * Holds the appSpecificTag from getStartIntent, read back as a String.
     */
    private static final String KEY_CONFIGURE_APP_ID = "configure_app_id";
    /**
     * Fragment tag shared by the update dialog and the disagree dialog.
     */
    private static final String DIALOG_ID = "dialog";
    /**
     * Ids passed to SimpleMessageDialogFragment and returned in onButtonClicked, where only
     * DIALOG_ID_DISAGREE triggers any action.
     */
    private static final int DIALOG_ID_NEW_LICENSE = 1;
    private static final int DIALOG_ID_DISAGREE = 2;
    private static final int DIALOG_ID_OFF_LINE = 3;
    /**
     * Message code posted by the fetch thread once the version request is done.
     */
    private static final int MSG_SERVER_CONNECTED = 10000;
    /**
     * Minimum time in milliseconds the loading layout stays up during a fetch.
     */
    private static final int WAIT_TIME = 500;
    private Context context;
    private LicenseInfo mLicenseInfo;
    private UserSurveyInfo mUserSurveyInfo;
    private Handler handler;
    private String mApp;
    /**
     * Kept in step by onResume and onPause; decides whether dialogs are shown now or deferred
     * through isReshow.
     */
    private boolean isForeground = true;
    /**
     * Set when the screen or a dialog could not be shown while in the background, so onResume
     * reruns the check.
     */
    private boolean isReshow = false;
    /**
     * Written by the fetch thread and read on the main thread, hence volatile; once true, later
     * checks use mLicensesVersion instead of fetching again.
     */
    private volatile boolean isConnect = false;
    private boolean mIsAvailableWebApi;
    /**
     * Set by the fetch thread (null on failure) or to 1/1 defaults; onAgree records agreement only
     * while it is non-null.
     */
    private LicenseInfo.LicensesVersion mLicensesVersion;
    /**
     * Registered as a field so it exists before the activity starts; whatever the survey returns,
     * this screen ends with RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                setResult(RESULT_OK);
                finish();
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setActivityNoEnhancedDarkMode(this);
        super.onCreate(savedInstanceState);
        setScreenMargin();
        // Without license info the caller gets RESULT_CANCELED at once.
        if(!initField(getIntent())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        context = this;
        // Bound to the main looper so the worker's completion message reruns the check on the UI
        // thread, with isConnect now true so no second fetch starts.
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == MSG_SERVER_CONNECTED) {
                    showLicenseScreenIfNeeded(context, mLicenseInfo, mUserSurveyInfo);
                }

            }
        };

        // Skipped on recreation from saved state.
        if(savedInstanceState == null) {
            showLicenseScreenIfNeeded(context, mLicenseInfo, mUserSurveyInfo);
        }

        // An enabled callback that does nothing swallows every back press, so the user must agree
        // or disagree.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // バックを無効
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isForeground = true;

        // Reruns a check that was deferred while paused.
        if(isReshow) {
            showLicenseScreenIfNeeded(context, mLicenseInfo, mUserSurveyInfo);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    /**
     * フィールドの初期化
     * @param intent インテント
     * @return 初期化できた場合true
     */
    private boolean initField(Intent intent) {
        if (intent == null) {
            return false;
        }

        mLicenseInfo = (LicenseInfo)intent.getSerializableExtra(KEY_LICENSE_INFO);
        if (mLicenseInfo == null) {
            return false;
        }
        mUserSurveyInfo = (UserSurveyInfo)intent.getSerializableExtra(KEY_USER_SURVEY_INFO);

        mApp = (String)intent.getSerializableExtra(KEY_CONFIGURE_APP_ID);
        // An absent or empty tag turns off the web API path.
        mIsAvailableWebApi = (mApp != null && !mApp.isEmpty());
        return true;
    }

    private void setScreenMargin() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.bottomMargin = insets.bottom;
            mlp.rightMargin = insets.right;
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void showLicenseScreenIfNeeded(Context context, LicenseInfo licenseInfo, UserSurveyInfo userSurveyInfo) {
        // Per the switch below: 0 lists both documents as updated, 1 the EULA only, 2 the privacy
        // statement only, 3 needs no agreement, and any other value, such as -1, shows the
        // agreement screen without a dialog.
        int agreement = licenseInfo.getLicenseAgreement(context);

        // Without the web API the agreement screen is always shown, whatever the code.
        if(!mIsAvailableWebApi) {
            setLicenseView();
            return;
        } else {
                if(Util.isDeviceOnline(context)) {
                    // Online on a new day: the first call starts the fetch and returns, and the
                    // Handler re-enters this method to take the branches below.
                    if(mIsAvailableWebApi && isDateChanged(context)) {
                        // 最新のバージョン番号を取り出す
                        if(!isConnect) {
                            getLatestLicenseVersion();
                            return;
                        }

                        // ライセンス更新を確認する
                        if(mLicensesVersion != null) {
                            // Stores the fetched versions and then recomputes the code against
                            // them.
                            licenseInfo.setLatestLicencesVersion(context,
                                    mLicensesVersion.privacyVersion,
                                    mLicensesVersion.eulaVersion);
                            // NOTE: 常にWebAPIを利用しているので、今の引数で取得してよい（取得した最新のバージョンを利用するようにしているため）
                            agreement = licenseInfo.getLicenseAgreement(context);
                        } else if (agreement == -1) {
                            // 初回起動時、WebAPIからバージョン情報を取得できない場合は古い規約で代替えする
                            mLicensesVersion = new LicenseInfo.LicensesVersion(1, 1);
                            // First launch with a failed fetch: the code stays -1, so the switch's
                            // default shows the agreement screen with 1/1 as the versions to agree
                            // to.
                            licenseInfo.setLatestLicencesVersion(context, mLicensesVersion.privacyVersion, mLicensesVersion.eulaVersion);
                        } else {
                            // 非同期の場合は自身で状態を持っているので、取得を取得できないときは
                            // それ以前にチェックしたときの結果をそのまま流用する。
                            agreement = 3;
                        }
                    } else {
                        // Online on a day already checked: the code becomes 3 and the screen
                        // finishes with RESULT_OK without asking.
                        agreement = 3;
                    }
                } else {
                    // Offline with a previous agreement on record.
                    if(agreement != -1) {
                        if(isDateChanged(context)) {
                            mLicensesVersion = null; // 今回チェックしたときのバージョンは無効のためnullにする。
                            // チェックができないので、前回のバージョンを維持するために、
                            // 同意を保存しない。

                            if(isForeground) {
                                // ダイアログを出したあとに設定画面を初期化しないと、背景テーマが切り替わったときに設定画面が表示される場合がある
                                setLicenseView();

                                // Because mLicensesVersion is null, agreeing from this screen
                                // returns RESULT_OK without recording an agreement.
                                OffLineOneButtonDialogFragment.show(this,
                                        "unable_get_legal_version");
                                isReshow = false;

                            } else {
                                // Deferred until onResume reruns the whole check.
                                isReshow = true;
                            }

                            return;
                        }
                        // Offline on a day already checked is treated as agreed.
                        agreement = 3;
                    } else {
                        // オフライン時の初回起動の処理
                        mLicensesVersion = new LicenseInfo.LicensesVersion(1, 1);
                        // Offline first launch: defaults 1/1 and shows the screen;
                        // mLicensesVersion is non-null, so agreeing records it.
                        licenseInfo.setLatestLicencesVersion(context, mLicensesVersion.privacyVersion, mLicensesVersion.eulaVersion);
                        setLicenseView();
                        return;
                    }
                }

        }

        String message;
        switch (agreement) {
            case 0:
                // Each listed title is prefixed with the same bullet character, with titles
                // separated by a newline.
                message = "\u30FB" + getString(R.string.EULA_Title) + "\n" + "\u30FB" + getString(R.string.Privacy_Statement_Title);
                break;
            case 1:
                message = "\u30FB" + getString(R.string.EULA_Title);
                break;
            case 2:
                message = "\u30FB" + getString(R.string.Privacy_Statement_Title);
                break;
            case 3:
                // Records today so later launches on the same day skip the fetch; the survey
                // invitation is offered only while its response status is below 2.
                saveCurrentDate(this);
                setResult(RESULT_OK);

                if(userSurveyInfo != null && userSurveyInfo.getResponseStatus(context) < 2) {
                    startUserSurveyInvitationActivity();
                } else {
                    finish();
                }

                return;
            default:
                setLicenseView();
                return;
        }

        // The Update_Message text goes above the bulleted list of changed documents.
        message = getString(R.string.Update_Message) + "\n" + message;
        DialogFragment dialogFragment = SimpleMessageDialogFragment.newInstance(message, DIALOG_ID_NEW_LICENSE);

        // In the background nothing is shown; the message is rebuilt when onResume reruns the
        // check.
        if(isForeground) {
            isReshow = false;
            setLicenseView();
            dialogFragment.show(getSupportFragmentManager(), DIALOG_ID);
        } else {
            isReshow = true;
        }
    }

    private void setLicenseView() {
        // Replaces whatever content is set, such as the loading layout, so the listeners are
        // attached again on each call.
        setContentView(R.layout.activity_license_top);

        findViewById(R.id.licenseViewGroup).setOnClickListener(view -> {
            if(mLicenseInfo != null) {
                // With the web API the document opens through InfoWebDisplayActivity; otherwise it
                // is shown in-app, with type 1 for the EULA and 2 for the privacy statement.
                if (mIsAvailableWebApi) {
                    startActivity(InfoWebDisplayActivity.getStartIntent(this,
                            mLicenseInfo, 1));
                } else {
                    startDocumentDisplayActivity(1);
                }
            }
        });

        findViewById(R.id.privacyStatementViewGroup).setOnClickListener(view -> {
            if (mLicenseInfo != null) {
                if (mIsAvailableWebApi) {
                    startActivity(InfoWebDisplayActivity.getStartIntent(this,
                            mLicenseInfo, 2));
                } else {
                    startDocumentDisplayActivity(2);
                }
            }
        });

        findViewById(R.id.agreeButton).setOnClickListener(v -> onAgree());

        findViewById(R.id.disagreeButton).setOnClickListener(v -> onDisagree());

        TextView appNameTextView = findViewById(R.id.appNameText);
        appNameTextView.setText(mLicenseInfo.getApplicationName(this));
    }

    private void onAgree() {
        if (mLicenseInfo == null) {
            finish();
            return;
        }

        saveCurrentDate(this);

        // Without a known version the agreement is not stored, but the result is still RESULT_OK.
        if(mLicensesVersion != null) {
            mLicenseInfo.setLicenceAgreement(this);
        }

        setResult(RESULT_OK);

        // RESULT_OK is already set, so whether the survey starts or the activity just finishes,
        // the caller sees success.
        startUserSurveyInvitationActivity();
    }

    private void startUserSurveyInvitationActivity() {

        if (mLicenseInfo == null) {
            finish();
            return;
        }

        if (mUserSurveyInfo == null) {
            finish();
            return;
        }

        // A response status of 2 or more means no invitation is shown.
        if (mUserSurveyInfo.getResponseStatus(this) >= 2) {
            finish();
            return;
        }

        Intent intent = UserSurveyInvitationActivity.getStartWithDialogIntent(this, mUserSurveyInfo, mLicenseInfo);
        activityResultLauncher.launch(intent);
    }

    private void onDisagree() {
        SimpleMessageDialogFragment dialogFragment = SimpleMessageDialogFragment.newInstance(
                getString(R.string.Disagree_License_Button_Message), DIALOG_ID_DISAGREE);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_ID);
    }

    private void startDocumentDisplayActivity(int documentKind) {
        if (mLicenseInfo == null) {
            return;
        }

        startActivity(InfoDisplayActivity.getStartIntent(this, mLicenseInfo, documentKind));
    }

    @Override
    public void onButtonClicked(int dialogId) {
        switch (dialogId) {
            case DIALOG_ID_DISAGREE:
                mLicenseInfo.setLatestLicencesVersion(this, 0, 0); // 利用できないようにするために、バージョンを0にする。
                mLicenseInfo.setLicenceAgreement(this);
                // The caller gets RESULT_CANCELED, the same result as a missing license info.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    private void getLatestLicenseVersion() {
        // The loading layout is set only on API 27 and above; on older versions the previous
        // content stays up during the fetch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setContentView(R.layout.layout_loading_dialog);
        }

        // Pads the fetch to at least WAIT_TIME: a 120 ms request sleeps 380 ms, and a 700 ms
        // request does not sleep.
        new Thread(() -> {
            long start = System.currentTimeMillis();

            mLicensesVersion = getLatestLicensesVersion(context);

            long progressTime = WAIT_TIME - (System.currentTimeMillis() - start);

            if(progressTime > 0) {
                try {
                    Thread.sleep(progressTime);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // The flag is set before the message is sent, so the handler's rerun sees it as true.
            isConnect = true;
            handler.sendEmptyMessage(MSG_SERVER_CONNECTED);
        }).start();
    }

    /**
     * Blocks the calling worker thread on execute().get(); any runtime, execution or interrupt
     * exception gives null, which callers treat as a failed fetch.
     */
    private LicenseInfo.LicensesVersion getLatestLicensesVersion(Context context) {

        LicenseInfo.LicensesVersion version;
        try {
            GetLicensesVersion getLicensesVersion = new GetLicensesVersion(context, mApp);

            version = (LicenseInfo.LicensesVersion) getLicensesVersion.execute().get();

        } catch (RuntimeException | ExecutionException | InterruptedException e) {
            version = null;
        }

        return version;
    }

    /**
     * The date is saved only with the web API and only when it differs, so it marks the last day a
     * check passed.
     */
    private void saveCurrentDate(Context context) {
        if(mIsAvailableWebApi) {
            if(isDateChanged(context)) {
                SharedPreferencesHelper.saveNumericCurrentDate(context, Util.getNumericCurrentDate());
            }
        }
    }

    /**
     * Any difference from today counts, including a stored date later than today.
     */
    private boolean isDateChanged(Context context) {
        return SharedPreferencesHelper.loadNumericCurrentDate(context) != Util.getNumericCurrentDate();
    }

    /**
     * インテントの取得
     * @param context コンテキスト
     * @param licenseInfo ライセンス情報
     * @param userSurveyInfo ユーザーサーベイの情報
     * @return インテント
     */
    @NonNull
    public static Intent getStartIntent(Context context,
                                        LicenseInfo licenseInfo,
                                        UserSurveyInfo userSurveyInfo
    ) {
        // A null tag makes the screen work without the web API.
        return getStartIntent(context, licenseInfo, userSurveyInfo, null);
    }

    /**
     * インテントの取得
     * @param context コンテキスト
     * @param licenseInfo ライセンス情報
     * @param userSurveyInfo ユーザーサーベイの情報
     * @param appSpecificTag アプリ固有タグ
     * @return インテント
     */
    @NonNull
    public static Intent getStartIntent(Context context,
                                        LicenseInfo licenseInfo,
                                        UserSurveyInfo userSurveyInfo,
                                        String appSpecificTag) {

        Intent intent = new Intent(context, LicenseTopActivity.class);
        intent.putExtra(KEY_LICENSE_INFO, licenseInfo);
        intent.putExtra(KEY_USER_SURVEY_INFO, userSurveyInfo);
        // Stored as the app id; null or empty turns off the version check.
        intent.putExtra(KEY_CONFIGURE_APP_ID, appSpecificTag);
        Util.checkActivityNoEnhancedDarkModeAndSetIntent(context, intent);
        return intent;
    }
}
