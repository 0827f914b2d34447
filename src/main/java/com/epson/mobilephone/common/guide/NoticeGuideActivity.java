/*
 * Shows a swipeable series of HTML guide pages, each page in a GuideWebviewFragment, with a row of
 * page-indicator images and an optional OK/Cancel close area. All settings come from Intent extras
 * read in onCreate. In auto mode, the caller's version is compared with one stored in the default
 * SharedPreferences, and finish is requested when the stored one is equal or higher. The OK and
 * Cancel buttons, the back key and the listener method all close through onClickClose, which
 * stores the version in auto mode so that version is not shown automatically again. The pager
 * adapter creates one fragment per path, and the inner MyPageAdapter highlights the indicator of
 * the selected page.
 */
package com.epson.mobilephone.common.guide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.epson.guidelib.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * onClickClose is both the GuideWebviewFragment.MyClickListener method and the shared close path
 * for the buttons and the back key.
 */
public class NoticeGuideActivity extends AppCompatActivity implements GuideWebviewFragment.MyClickListener {

    // 起動モード
    public static int MODE_MANUAL = 10000;      // 手動表示
    /**
     * Only MODE_AUTO is compared in this class. Any other boot mode, including the default 0 when
     * the extra is missing, shows the guide with no version check and stores nothing on close.
     */
    public static int MODE_AUTO = 10001;        // 自動表示

    // ダイアログモード
    public static int DIALOG_MODE_ON = 20000;          // OKとキャンセルを出す(メッセージあり)
    /**
     * DIALOG_MODE_OFF, like any value other than ON and ONLY_BUTTON, leaves the close area's
     * visibility as the layout defines it.
     */
    public static int DIALOG_MODE_OFF = 20001;         // OKとキャンセルを出さない
    /**
     * In this mode the buttons appear, while the message text and the gray line are hidden.
     */
    public static int DIALOG_MODE_ONLY_BUTTON = 20002; // OKとキャンセルを出す(メッセージなし)

    // Intentパラメータのキー
    public static String KEY_HTML_PATH = "HTML_PATH";           // 画面表示するhtmlファイル
    public static String KEY_BOOT_MODE = "BOOT_MODE";           // 起動モード
    public static String KEY_DIALOG_MODE = "DIALOG_MODE";       // webviewを閉じるボタン(ok,cancel)設定
    public static String KEY_DIALOG_TITLE = "DIALOG_TITLE";     // 閉じるボタンエリアに表示するメッセージ
    public static String KEY_DIALOG_BUTTON_YES = "DIALOG_YES";  // 閉じるボタンの表示文字列 yes側
    public static String KEY_DIALOG_BUTTON_NO = "DIALOG_NO";    // 閉じるボタンの表示文字列 No側
    /**
     * An int extra that defaults to 0. It is compared with the stored version in auto mode and
     * written back when the guide closes.
     */
    public static String KEY_GUIDE_VER = "GUIDE_VER";           // 呼び出し元から渡されるバージョン(SP_KEY_GUIDE_VERに対して)
    /**
     * When present, this is appended to SP_KEY_GUIDE_VER so each group keeps its own stored
     * version.
     */
    public static String KEY_BOOT_GROUP = "BOOT_GROUP";         // 自動起動のグループ



    private String boot_group = null;                        // 自動起動のグループ
    private int boot_mode;                                   // 起動モード
    private int dialog_mode;                                 // 閉じるボタンのモード
    private ArrayList<String> htmlpath = new ArrayList<String>();  // 画面にのせるhtmlのパス
    /**
     * The caller's guide version, or 0 when the extra is absent.
     */
    private int version;

    private String mDialogTextMessage = ""; // 閉じるボタンエリアのメッセージ
    private String mDialogButtonYes = "";   // yesボタンの表示文字列
    private String mDialogButtonNo = "";    // Noボタンの表示文字列

    private MyFragmentStatePagerAdapter mAdapter;   // swipe切り替えのview作成用

    private Button mOK;                           // WebView閉じるボタン
    private Button mCancel;                       // WebView閉じるボタン
    private LinearLayout mGuideDialogView;        // WebView閉じるボタンエリア(上位)
    private LinearLayout mPageDisplayView;        // ページ表示のOBJ(イメージ表示)
    private View mGrayLine_Hor;                   // 灰色ライン(横方向)
    private TextView mDialogText;                 // 閉じるボタンエリアのメッセージ

    private ViewPager mViewPager;


    // バージョンを記録するSharedPreferencesのキー(グループ指定時は末尾にグループ名を付加)
    public String SP_KEY_GUIDE_VER = "GuideVersion";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice_guide);


        // preferenceデータ
        SharedPreferences sharedPref;

        Intent intent = getIntent();

        // Without an Intent, the fields keep their initial values: an empty path list and boot
        // mode 0, which behaves as manual display.
        if (intent != null) {
            //
            // パラメタの取り出し
            //

            // 表示するhtmlパスのarray
            htmlpath = intent.getStringArrayListExtra(KEY_HTML_PATH);
            // htmlのパスが空なら画面を終了
            if (htmlpath.size() == 0) {
                // Requests that the activity close when the path list is empty.
                this.finish();
            }
            // 表示モードの取り出し
            boot_mode = intent.getIntExtra(KEY_BOOT_MODE, 0);
            // 自動表示モードのグループの取り出し
            boot_group = intent.getStringExtra(KEY_BOOT_GROUP);
            // ダイアログ設定の取り出し
            dialog_mode = intent.getIntExtra(KEY_DIALOG_MODE, 0);
            // 呼び出し元から渡されたバージョンを取り出す
            version = intent.getIntExtra(KEY_GUIDE_VER, 0);
            // ダイアログに表示するメッセージ
            mDialogTextMessage = intent.getStringExtra(KEY_DIALOG_TITLE);
            // ダイアログに表示するメッセージ yes側
            mDialogButtonYes = intent.getStringExtra(KEY_DIALOG_BUTTON_YES);
            // ダイアログに表示するメッセージ No側
            mDialogButtonNo = intent.getStringExtra(KEY_DIALOG_BUTTON_NO);

            // グループが指定された場合はバージョン管理のキーをグループごとに分ける
            if (boot_group != null) {
                // Example: the group "setup" gives the key "GuideVersion-setup". The key is built
                // before the version check below, so both the check and onClickClose use the group
                // key.
                SP_KEY_GUIDE_VER = SP_KEY_GUIDE_VER + "-" + boot_group;
            }

        }

        // 自動表示の場合、記録済みバージョン以下なら表示せずに終了する
        if (MODE_AUTO == boot_mode) {
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing stored value reads as 0. Example: if the caller passes 3 and the stored
            // value is 3, finish is requested; if the stored value is 2, the guide is shown and
            // closing it stores 3.
            if (version <= sharedPref.getInt(SP_KEY_GUIDE_VER, 0)) {
                this.finish();
            }
        }

        // pagerアダプタにhtmlパスをセットしViewを構築させる。
        MyPageAdapter myPageAdapter = new MyPageAdapter();
        // The pager adapter receives the same path list, and its page count is that list's size.
        mAdapter = new MyFragmentStatePagerAdapter(getSupportFragmentManager(), htmlpath);

        mViewPager = (ViewPager) findViewById(R.id.guideViewPager);
        mViewPager.setAdapter(mAdapter);
        // スワイプ時のfragment生成数を変更する(前後2ページ分生成する)
        mViewPager.setOffscreenPageLimit(2);

        // 独自実装アダプタ(ページの●や◎を切り替えるadapter)にpositionをセットしviewを切り替える。
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // 選択されたページに合わせて"●"・"◎"を切り替える
            @Override
            public void onPageSelected(int position) {
                // Runs on every page selection and moves the highlighted indicator to that page.
                myPageAdapter.changePage(position);
            }
        });
        // 独自実装アダプタにpageSizeを設定(viewpagerのadapter設定後、position切り替え前)
        mPageDisplayView = (LinearLayout) findViewById(R.id.pageDisplayViewGroup);
        // Must run before any changePage call, because changePage iterates the image array created
        // here.
        myPageAdapter.setPageSize(mPageDisplayView, mAdapter.getCount());
        // 独自実装アダプタに初期位置を設定する
        myPageAdapter.changePage(mViewPager.getCurrentItem());

        // 閉じるボタンエリアのビュー取得
        mGuideDialogView = (LinearLayout) findViewById(R.id.guide_dialog_layout);
        mGrayLine_Hor = findViewById(R.id.guide_dialog_horizon_gray_line);
        mDialogText = (TextView) findViewById(R.id.guide_dialog_message);

        // The close area is made visible only for DIALOG_MODE_ON and DIALOG_MODE_ONLY_BUTTON.
        if (dialog_mode == DIALOG_MODE_ON || dialog_mode == DIALOG_MODE_ONLY_BUTTON) {
            // 表示モード
            mGuideDialogView.setVisibility(View.VISIBLE);
            mOK = (Button) findViewById(R.id.ok_button);
            mCancel = (Button) findViewById(R.id.cancel_btn);

            // A missing extra leaves the button text defined in the layout.
            if (mDialogButtonYes != null) {
                mOK.setText(mDialogButtonYes);
            }
            if (mDialogButtonNo != null) {
                mCancel.setText(mDialogButtonNo);
            }

            mOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 結果 yes を設定
                    setResult(RESULT_OK);
                    // OK sets RESULT_OK before closing, so the caller can tell which button was
                    // pressed.
                    onClickClose();
                }
            });
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 結果 No を設定
                    setResult(RESULT_CANCELED);
                    // Cancel reports RESULT_CANCELED. The back-key path sets no result and returns
                    // the activity's default.
                    onClickClose();
                }
            });

            if (dialog_mode == DIALOG_MODE_ON) {
                // メッセージ表示がある場合に設定
                if (mDialogTextMessage != null) {
                    // With no title extra, the message view keeps its layout text.
                    mDialogText.setText(mDialogTextMessage);
                }
            }
            if (dialog_mode == DIALOG_MODE_ONLY_BUTTON) {
                //メッセージ非表示
                mGrayLine_Hor.setVisibility(View.GONE);
                mDialogText.setVisibility(View.GONE);
                // Without the message area, the buttons switch to left and right rectangle
                // backgrounds.
                mOK.setBackground(getResources().getDrawable(R.drawable.rectangle_left_button));
                mCancel.setBackground(getResources().getDrawable(R.drawable.rectangle_right_button));
            }
        }

        // Back handling is registered last, after the content and close area are set up.
        setupDataPersistence(this);
    }

    //
    // Internalメソッド
    //

    /**
     * 戻るキーの設定
     */
    private void setupDataPersistence(AppCompatActivity activity) {
        // Created enabled, so every back press closes through onClickClose. Passing the activity
        // as lifecycle owner ties the callback to the activity's lifecycle, and it is removed when
        // the activity is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onClickClose();
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(activity, callback);
    }


    @Override
    public void onClickClose() {

        //自動表示なら、バージョンを記録する
        if (MODE_AUTO == boot_mode) {
            // apply writes asynchronously. The key includes the group suffix when a group was
            // given, so only that group's version changes.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(SP_KEY_GUIDE_VER, version).apply();
        }

        NoticeGuideActivity.this.finish();
    }


    //
    // 別クラス管理
    //


    /**
     * WebViewの現在のページ数に応じて"●"と"◎"の表示を切り替える
     */
    class MyPageAdapter {

        // "●"・"◎"これらのリスト
        private ImageView[] mPagePosition;

        /**
         * Created only by the enclosing activity; setPageSize must run before changePage.
         */
        private MyPageAdapter() {
        }

        /**
         * PageSizeを設定しPageの数だけ"●"・"◎"を作成する。
         *
         * @param pageSize PageSize
         */
        private void setPageSize(ViewGroup parentView, int pageSize) {
            // The array length equals the page count. With zero pages it is empty and changePage
            // changes nothing.
            mPagePosition = new ImageView[pageSize];

            // Because addView gets ++i, the images go to child indices 1 to pageSize, after the
            // parent's child at index 0, and into array slots i-1. For example, three pages fill
            // parent indices 1, 2 and 3 and array slots 0, 1 and 2. The parent must therefore
            // already hold at least one child.
            int i = 0;
            // lengthは最大ページ数
            while (i < mPagePosition.length) {
                ImageView imageView = new ImageView(getApplicationContext());
                // Every indicator starts as the non-current image; changePage then marks the
                // current one.
                imageView.setImageResource(R.drawable.cycle02);
                imageView.setContentDescription(null);
                // The indicators are decorative and hidden from accessibility services.
                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                // layout
                parentView.addView(imageView, ++i);
                // obj参照 set
                mPagePosition[i - 1] = imageView;
            }
        }

        /**
         * "●"・"◎"を切り替える
         *
         * @param position ページ
         */
        void changePage(int position) {
            // A position outside 0 to length-1 leaves every indicator showing the non-current
            // image.
            for (int i = 0; i < mPagePosition.length; i++) {
                ImageView imageView = mPagePosition[i];
                if (imageView != null) {
                    if (position == i) {
                        // 現在ページの画像
                        imageView.setImageResource(R.drawable.cycle03);
                    } else {
                        // 現在ページ以外の画像
                        imageView.setImageResource(R.drawable.cycle02);
                    }
                }
            }
        }
    }

    /**
     * ViewPagerのPageで表示するFragmentを構築する
     */
    public static class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        // ビューにはめるhtmlのpathデータ
        private ArrayList<String> HTML_PAGE = new ArrayList<>();

        // ページ数
        private int PAGE_LENGTH = 0;

        /**
         * コンストラクタ
         *
         * @param fragmentManager FragmentManager
         * @param htmlPage 表示するhtmlのパス
         */
        private MyFragmentStatePagerAdapter(FragmentManager fragmentManager, ArrayList<String> htmlPage) {
            super(fragmentManager);

            // Keeps the caller's list reference rather than a copy.
            HTML_PAGE = htmlPage;
            // The page count is taken once here, so later changes to the list do not change
            // getCount.
            PAGE_LENGTH = HTML_PAGE.size();
        }

        /**
         * ViewPagerのPageで表示する位置に応じたFragmentを取得する
         */
        @Override
        public Fragment getItem(int position) {
            // htmlパス中の書式指定にページ番号(1始まり)を埋め込む
            Fragment fragment = GuideWebviewFragment.newInstance(String.format(Locale.US, HTML_PAGE.get(position), position + 1));
            // Each path is used as a format string with the 1-based page number. For example,
            // "page%d.html" at position 0 becomes "page1.html"; a path without a specifier is used
            // unchanged. Locale.US keeps the digits ASCII.
            return fragment;
        }

        /**
         * ページの長さの設定
         */
        @Override
        public int getCount() {
            // The ViewPager shows exactly this many pages.
            return PAGE_LENGTH;

        }
    }
}
