/*
 * Runs a three-step screen for a photographed document: the user drags four corners to crop it,
 * picks an enhancement (two PWC variants or the plain crop), can optionally adjust brightness,
 * contrast and saturation for the whole image or a painted region, and then saves the result or
 * returns its path for print preview. activityModeChange swaps the toolbars and the view mode for
 * each step, and onBack walks the steps in reverse. The image work is done by ImageCollect on
 * worker threads. Each thread reports back by posting a message code to a static Handler, which
 * forwards it to the live instance's executeMessage; that method chains the next step, opens and
 * closes the progress dialog through DialogProgressViewModel, and refreshes ImageCollectView. The
 * steps share several fields: mImageType, the cached mBitmapPreview, the crop corners in
 * mPointPreviewCropPoint, and mCorrectionHistory. MakePrintData reads all of them when it builds
 * the final image.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.cameracopy.alt.UiCommon;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.common.EpLog;

import epson.colorcorrection.ImageCollect;
import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.ExternalFileUtils;
import epson.common.Info_paper;
import epson.common.SAFUtils;
import epson.common.Utils;
import epson.common.helper.DisplayCompat;
import epson.print.ActivityIACommon;
import epson.print.ActivityRequestPermissions;
import epson.print.R;
import epson.print.Util.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Size;

/**
 * Registers itself as the click listener for the toolbar buttons and radio switches, as the change
 * listener for the three adjustment SeekBars, and as the touch listener feeding mGestureDetector.
 * The double-tap callbacks drive the hidden menu sequence tracked in mDebugMode.
 */
public class CropImageActivity extends ActivityIACommon implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, GestureDetector.OnDoubleTapListener {

    private static final String DIALOG_PROGRESS = "dialog_progress";
    /**
     * Public so that code outside this class can post it to mHandler. On receipt, edge detection
     * runs on the current mask, and the adjustment preview is refreshed if any slider has moved.
     */
    public static final int MSG_PREVIEW_EDGE_DETECTION = 301;
    /**
     * Also public. Its handler only cancels the current toast; DaemonView posts it on the first
     * touch after a toast is shown.
     */
    public static final int MSG_PREVIEW_TOUCH_EVENT_ACTION_DOWN = 311;

    /**
     * The private message codes below are all dispatched by executeMessage. Most background steps
     * come in EXECUTE/FINISH pairs: the worker thread runs the execute part and then posts the
     * matching finish code.
     */
    private static final int MSG_PREVIEW_CROP = 801;
    private static final int MSG_PREVIEW_PRINT_PREVIEW_EXECUTE = 841;
    private static final int MSG_PREVIEW_PRINT_PREVIEW_FINISH = 842;
    private static final int MSG_SDIC_PWC_EXECUTE = 811;
    private static final int MSG_SDIC_PWC_FINISH = 812;
    private static final int MSG_SDIC_BCSC_RESET = 823;
    private static final int MSG_SDIC_BCSC_FIX_PROC = 824;
    private static final int MSG_SDIC_BCSC_FIX_CANCEL = 825;
    private static final int MSG_SDIC_BCSC_FIX_QUIT = 826;
    private static final int MSG_PREVIEW_SAVE_EXECUTE = 831;
    private static final int MSG_PREVIEW_SAVE_FINISH = 832;
    private static final int MSG_PREVIEW_LOAD_DIALOG_SHOW = 901;
    private static final int MSG_PREVIEW_LOAD_DIALOG_DISMISS = 902;
    private static final int MSG_PREVIEW_LOAD_PHOTO = 911;
    private static final int MSG_PREVIEW_LOAD_FINISH = 912;
    /**
     * Used as the OK code of the storage-location notice, so tapping OK opens the system directory
     * picker.
     */
    private static final int MSG_CODE_SAF_DIALOG_CONFIRMATION = 200;
    /**
     * Values of mActivityMode. mActivityMode is set to -1 once the activity is finishing, so no
     * later back press or execute click matches any mode.
     */
    private static final int ACTIVITY_MODE_CROP_IMAGE = 0;
    private static final int ACTIVITY_MODE_ENHANCE_TEXT = 1;
    private static final int ACTIVITY_MODE_COLOR_ADJUSTMENT = 2;

    /**
     * Select which buttons MessageBox adds: Yes and No, only OK, or only Cancel.
     */
    private static final int MESSAGE_BOX_TYPE_YES_NO = 101;
    private static final int MESSAGE_BOX_TYPE_OK = 102;
    private static final int MESSAGE_BOX_TYPE_CANCEL = 103;
    /**
     * Intent extra carrying the full path of the input photo; it is handed unchanged to the
     * ImageCollect constructor.
     */
    public static final String IMAGE_FILE_NAME = "image_file_name";
    /**
     * Sub-folder created under the external cache directory by GetCacheFolder.
     */
    private static final String ICPD_FOLDER_PRINT_DATA = "ic";

    /**
     * Request codes that onActivityResult matches on to resume document-size, permission and
     * save-directory flows.
     */
    private static final int REQUEST_CODE_ORG_PAPER_SIZE_SELECT = 3;
    private static final int REQUEST_RUNTIMEPERMMISSION = 4;
    private static final int REQUEST_CODE_DIRECTORY_SELECT = 5;
    /**
     * Result extra key under which startPrintPreviewActivity returns the saved file path to the
     * caller.
     */
    public static final String RESULT_COLLECTED_FILE_NAME = "corrected_file_name";

    // SeekBarの最大値（0～SEEK_BAR_STEPで管理）
    private static final int SEEK_BAR_STEP = 10;

    private FrameLayout mCropImageFrameLayout = null;
    private RelativeLayout mImageCollectLayout = null;
    private LinearLayout mImageCollectPreviewLayout = null;
    private ImageCollectView mImageCollectView = null;
    private TextView mImageCollectPaperSizeInfo = null;
    private Button mImageCollectPalletButton = null;
    private LinearLayout mImageCollectSwitchLayout = null;
    private RadioGroup mImageCollectSwitch = null;
    private RadioButton mImageCollectSwitchLeft = null;
    private RadioButton mImageCollectSwitchMiddle = null;
    private RadioButton mImageCollectSwitchRight = null;
    private LinearLayout mImageCollectPalletLayout = null;
    private LinearLayout mImageCollectAdjustmentBrightness = null;
    private TextView mImageCollectAdjustmentBrightnessTitle = null;
    private SeekBar mImageCollectAdjustmentBrightnessSeekBar = null;
    private LinearLayout mImageCollectAdjustmentContrast = null;
    private TextView mImageCollectAdjustmentContrastTitle = null;
    private SeekBar mImageCollectAdjustmentContrastSeekBar = null;
    private LinearLayout mImageCollectAdjustmentSaturation = null;
    private TextView mImageCollectAdjustmentSaturationTitle = null;
    private SeekBar mImageCollectAdjustmentSaturationSeekBar = null;
    private RadioGroup mImageCollectAdjustmentSwitch = null;
    private RadioButton mImageCollectAdjustmentSwitchLeft = null;
    private RadioButton mImageCollectAdjustmentSwitchRight = null;
    private View mCropImageHeader = null;
    private LinearLayout mToolBartLayout = null;
    private LinearLayout mToolbarCropImage = null;
    private LinearLayout mToolbarEnhanceText = null;
    private LinearLayout mToolbarColorAdjustment = null;
    private Button mButtonDocSize = null;
    private Button mButtonExecute = null;
    private Button mButtonSave = null;
    private Button mButtonColorAdjustment = null;
    private Button mButtonReset = null;
    /**
     * Id of the radio button last acted on. onClick compares against it, so tapping the
     * already-active option does not rebuild the preview or clear the history.
     */
    private int mImageCollectSwitchId;
    private int mImageCollectAdjustmentSwitchId;

    private DisplayMetrics mMetrics = null;
    /**
     * Display size in pixels. It is passed to ImageCollect both to scale down the raw preview and
     * to size the CROP preview.
     */
    Size mDeviceSize = null;

    private ImageCollect mImageCollect = null;

    /**
     * The single Bitmap shown in ImageCollectView. GetPreviewImage recycles the previous one
     * before replacing it, so no other reference to an old preview may be kept.
     */
    private Bitmap mBitmapPreview = null;
    /**
     * The crop corners the current CROP image was built from. It is null until the first crop. It
     * is compared against the view's corners to skip needless rebuilds, and MakePrintData reuses
     * it for the full-size output.
     */
    private PointF[] mPointPreviewCropPoint = null;
    /**
     * Type number of the image currently cached in mBitmapPreview. It starts at -1 so the first
     * GetPreviewImage call always fetches a bitmap.
     */
    private int mPreviewType;

    // 画像タイプ
    // 0:RAW  １:CROP  ２:PWC  ３:PWC（Fix）  ４:BCSC
    private int mImageType = 2;
    /**
     * One of the ACTIVITY_MODE_* values, or -1 after the screen has started finishing.
     */
    private int mActivityMode;

    //　画像補正：コントラスト補正
    private int mBcscType;
    /**
     * Slider positions on the 0 to SEEK_BAR_STEP scale that map to the neutral values below.
     * Through SeekBarTracking, position 5 maps to 0 for brightness and saturation, and position 0
     * maps to 0 for contrast.
     */
    private int mBcscSeekBarBDefault;
    private int mBcscSeekBarCDefault;
    private int mBcscSeekBarSDefault;
    /**
     * Neutral adjustment values. Any current value that differs from these counts as a pending
     * change in StackBCSCParams and in the execute-button check.
     */
    private float mBcscBDefault;
    private float mBcscCDefault;
    private float mBcscSDefault;
    /**
     * Adjustment values converted from the slider positions by SeekBarTracking. They are reset to
     * the neutral values by InitBCSCParams.
     */
    private float mBcscBValue;
    private float mBcscCValue;
    private float mBcscSValue;

    //　画像補正：コントラスト補正のマスク種別
    private int mMaskType;

    private DialogProgress mProgressDialog = null;
    private DialogProgressViewModel mModelDialog;
    private AlertDialog mMessageDialog = null;

    /**
     * Current document size entry, refreshed by GetPaperInfo. Its paper id, width and height are
     * compared in the crop step to decide whether to rebuild.
     */
    DocumentSizeInfo mDocumentSizeInfo = null;
    Info_paper mInfoPaper = null;
    /**
     * Output size computed by GetPaperInfo. It stays 0 x 0 when the paper id is -1 or no paper
     * info is found. It is passed to every crop and save call.
     */
    Size mPaperSize = null;
    /**
     * Paper size chosen from the device locale in onCreate and passed only to the ImageCollect
     * constructor.
     */
    Size mCurrentPaperSize = null;

    /**
     * Working folder under the external cache. It is created on demand by GetCacheFolder(true).
     */
    private File mCacheFolder = null;
    /**
     * Folder from GetCacheFolder(false). Below Android Q this is the external storage root; from Q
     * on it is the same cache sub-folder as mCacheFolder.
     */
    private File mUserFolder = null;

    /**
     * Save permission per image type, indexed by mImageType 0 to 4. Saving clears the entry for
     * the current type. Entering crop mode allows every type except 0, and fixing an adjustment
     * re-allows type 4.
     */
    private boolean[] mSaveApprovalTable = null;

    /**
     * Paper id used for the last CROP build. The value -999 matches no real id, so the first crop
     * always sees the paper as changed.
     */
    private int mPaperId = -999;

    /**
     * Width and height of the document size used for the last CROP build. They are compared only
     * when neither the old nor the new paper id is -1.
     */
    private double mPaperWidth = 0.0;
    private double mPaperHeight = 0.0;

    /**
     * Parameters stacked while the color adjustment screen is open. It is reset by InitBCSC and
     * applied by MakePreviewBCSC when the user confirms.
     */
    private CorrectionParamSet mCorrectionParamSet = null;
    /**
     * One cloned CorrectionParamSet per confirmed adjustment, replayed by MakeCropPrintSizeImage.
     * Switching the enhancement type clears it, because the entries were made on top of the
     * previous base image.
     */
    private List<CorrectionParamSet> mCorrectionHistory = null;

    private static WeakReference<Activity> mActivity = null;
    /**
     * Static target of mHandler, set in onCreate. Messages go to the most recently created
     * instance, and are dropped while this is null.
     */
    private static CropImageActivity mCropImageActivity = null;
    /**
     * Shared by all instances and by the worker threads. Posting here is how background work hands
     * control back to executeMessage on the Handler's looper.
     */
    private static Handler mHandler = new Handler(Utils.getAppropriateLooper()) {
        public void handleMessage(Message msg) {
            if (mCropImageActivity != null) {
                mCropImageActivity.executeMessage(msg);
            }
        }
    };

    /**
     * Ensures the crop hint toast appears only on the first progress-dialog dismissal, which
     * follows the initial photo load.
     */
    boolean mCropImageMessageShow = true;
    /**
     * Toast currently showing, or null. CancelToast cancels it and clears the field.
     */
    private CustomToast mCustomToast = null;

    /*** デバック用 ***/
    private GestureDetector mGestureDetector = null;
    /**
     * Transparent full-screen overlay used to notice the first touch while a toast is visible.
     */
    private DaemonView mDaemonView = null;
    /**
     * Index passed to Info_paper.getInfoPaper: 1 for the US and Canada regions unless the language
     * is French, otherwise 0.
     */
    private int mCurrentPaperId = 0;

    /**
     * Stage of the hidden menu unlock. Double taps on a toolbar, then the header, then a toolbar,
     * then the header raise it from 0 to 4. Only at 4 does a long press open the menu.
     */
    private int mDebugMode = 0;
    private int mDebugID = 0;
    /**
     * Index of the preselected entry in the resolution-threshold list, which is the third item in
     * the list.
     */
    private int mDebugResolutionThreshold = 2;
    /**
     * Index of the preselected entry in the small-preview-rate list, which is the third item in
     * the list.
     */
    private int mDebugSmallPreviewRate = 2;

    private static final int MSG_DEBUG_MODE = 390;
    private static final int MSG_DEBUG_RESOLUTION_THRESHOLD = 391;
    private static final int MSG_DEBUG_SMALL_PREVIEW_RATE = 392;


/********************************************************************************
 * Activityの制御メソッドのオーバライド
 ******************************************************************************/

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_image);

        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);
        mModelDialog.getDialogJob().observe(this, (list) -> {
            // checkQueue yields a pair of tag and action, or null when nothing is queued. Showing
            // and dismissing go through this observer rather than direct fragment calls.
            String[] buf = mModelDialog.checkQueue();
            if (buf != null) {
                final String tag = buf[0];
                if (buf[1].equals("do_show")) showDialog(tag);
                if (buf[1].equals("do_dismiss")) {
                    dismissDialog(tag);
                    EpLog.d("dismissDialog");
                    if (mCropImageMessageShow) {
                        EpLog.d("TOAST");
                        // Cleared before the toast is shown, so later dismissals after crop, PWC
                        // or save steps do not repeat the hint.
                        mCropImageMessageShow = false; //　ONce only

                        ToastMessage(getString(R.string.crop_image_message));
                    }
                }
            }
        });

        setActionBar(R.string.crop_image_title, true);

        ViewUtils.setWindowInsets(this);

        // Must run before the first message is posted; otherwise mHandler would find no target and
        // drop the load request.
        mCropImageActivity = this;
        mActivity = new WeakReference<>(this);

        // 処理中ダイアログを開く
        mModelDialog.doShow(DIALOG_PROGRESS);

        // Allocated before GetPaperInfo, because that method writes into the width and height of
        // this object rather than replacing it.
        mPaperSize = new Size(0, 0);
        // Also fills mDocumentSizeInfo. getDocumentSizeText depends on it a few lines below.
        GetPaperInfo();

        mDaemonView = new DaemonView(this); //トースト表示中のタッチ検出用ViewをtopレイアウトFrameLayoutに張り付ける

        // アクティビティレイアウト情報の取得
        mCropImageFrameLayout = (FrameLayout) findViewById(R.id.crop_image_frame_layout);
        // Added last to the FrameLayout, so it sits above the other children and receives touches
        // first.
        mCropImageFrameLayout.addView(mDaemonView);

        mImageCollectLayout = (RelativeLayout) findViewById(R.id.ImageCollectLayout);
        mImageCollectPreviewLayout = (LinearLayout) findViewById(R.id.ImageCollectPreviewLayout);
        mImageCollectView = (ImageCollectView) mImageCollectPreviewLayout.findViewById(R.id.ImageCollectView);
        // Gives the view the shared Handler, so it can post messages such as the edge-detection
        // and touch codes back here.
        mImageCollectView.SetHandler(mHandler);
        mImageCollectPaperSizeInfo = (TextView) mImageCollectPreviewLayout.findViewById(R.id.ImageCollectPaperSizeInfo);
        mImageCollectPaperSizeInfo.setSingleLine(true);
        mImageCollectPaperSizeInfo.setEllipsize(TextUtils.TruncateAt.END);
        mImageCollectPaperSizeInfo.setText(getDocumentSizeText());
        mImageCollectPalletButton = (Button) mImageCollectPreviewLayout.findViewById(R.id.ImageCollectPalletButton);
        mImageCollectPalletButton.setOnClickListener(this);
        // The palette toggle is shown only in color adjustment mode, by activityModeChange.
        mImageCollectPalletButton.setVisibility(View.INVISIBLE);

        mImageCollectSwitchLayout = (LinearLayout) findViewById(R.id.ImageCollectSwitchLayout);
        mImageCollectSwitch = (RadioGroup) findViewById(R.id.ImageCollectSwitch);
        mImageCollectSwitchLeft = (RadioButton) findViewById(R.id.ImageCollectSwitchLeft);
        mImageCollectSwitchLeft.setOnClickListener(this);
        mImageCollectSwitchMiddle = (RadioButton) findViewById(R.id.ImageCollectSwitchMiddle);
        mImageCollectSwitchMiddle.setOnClickListener(this);
        mImageCollectSwitchRight = (RadioButton) findViewById(R.id.ImageCollectSwitchRight);
        mImageCollectSwitchRight.setOnClickListener(this);

        mImageCollectPalletLayout = (LinearLayout) findViewById(R.id.ImageCollectPalletLayout);
        mImageCollectAdjustmentBrightness = (LinearLayout) findViewById(R.id.ImageCollectAdjustmentBrightness);
        mImageCollectAdjustmentBrightnessTitle = (TextView) mImageCollectAdjustmentBrightness.findViewById(R.id.AdjustmentBarTitle);
        mImageCollectAdjustmentBrightnessTitle.setText(R.string.brightness);
        mImageCollectAdjustmentBrightnessSeekBar = (SeekBar) mImageCollectAdjustmentBrightness.findViewById(R.id.AdjustmentBarSeekBar);
        mImageCollectAdjustmentBrightnessSeekBar.setOnSeekBarChangeListener(this);
        mImageCollectAdjustmentContrast = (LinearLayout) findViewById(R.id.ImageCollectAdjustmentContrast);
        mImageCollectAdjustmentContrastTitle = (TextView) mImageCollectAdjustmentContrast.findViewById(R.id.AdjustmentBarTitle);
        mImageCollectAdjustmentContrastTitle.setText(R.string.contrast);
        mImageCollectAdjustmentContrastSeekBar = (SeekBar) mImageCollectAdjustmentContrast.findViewById(R.id.AdjustmentBarSeekBar);
        mImageCollectAdjustmentContrastSeekBar.setOnSeekBarChangeListener(this);
        mImageCollectAdjustmentSaturation = (LinearLayout) findViewById(R.id.ImageCollectAdjustmentSaturation);
        mImageCollectAdjustmentSaturationTitle = (TextView) mImageCollectAdjustmentSaturation.findViewById(R.id.AdjustmentBarTitle);
        mImageCollectAdjustmentSaturationTitle.setText(R.string.saturation);
        mImageCollectAdjustmentSaturationSeekBar = (SeekBar) mImageCollectAdjustmentSaturation.findViewById(R.id.AdjustmentBarSeekBar);
        mImageCollectAdjustmentSaturationSeekBar.setOnSeekBarChangeListener(this);
        mImageCollectAdjustmentSwitch = (RadioGroup) findViewById(R.id.AdjustmentModeSwitch);
        mImageCollectAdjustmentSwitchLeft = (RadioButton) findViewById(R.id.AdjustmentModeSwitchLeft);
        mImageCollectAdjustmentSwitchLeft.setOnClickListener(this);
        mImageCollectAdjustmentSwitchRight = (RadioButton) findViewById(R.id.AdjustmentModeSwitchRight);
        mImageCollectAdjustmentSwitchRight.setOnClickListener(this);

        // アクティビティタイトル情報の取得
        mCropImageHeader = findViewById(R.id.navigation_bar);
        mToolBartLayout = (LinearLayout) findViewById(R.id.tool_bar);
        mToolbarCropImage = (LinearLayout) mToolBartLayout.findViewById(R.id.ImageCollectToolbarCropImage);
        mToolbarEnhanceText = (LinearLayout) mToolBartLayout.findViewById(R.id.ImageCollectToolbarEnhanceText);
        mToolbarColorAdjustment = (LinearLayout) mToolBartLayout.findViewById(R.id.ImageCollectToolbarColorAdjustment);

        //　デバッグようメニュ
        mCropImageHeader.setOnTouchListener(this);
        mCropImageHeader.setOnClickListener(this);
        mToolbarCropImage.setOnTouchListener(this);
        mToolbarCropImage.setOnClickListener(this);
        mToolbarEnhanceText.setOnTouchListener(this);
        mToolbarEnhanceText.setOnClickListener(this);

        // 画像補正：コントラスト補正のデフォルト値設定
        mBcscSeekBarBDefault = 5;
        // Contrast rests at position 0 because its value scale is 0 to 1 rather than -1 to +1.
        mBcscSeekBarCDefault = 0;
        mBcscSeekBarSDefault = 5;
        mBcscBDefault = 0;
        mBcscCDefault = 0;
        mBcscSDefault = 0;

        // Must follow the SeekBar lookups above, since it sets their maximum and progress.
        InitBCSCParams();

        // Allocated before the following activityModeChange call, which writes all five entries
        // when entering crop mode.
        mSaveApprovalTable = new boolean[5];

        // アクティビティのモード変更
        activityModeChange(ACTIVITY_MODE_CROP_IMAGE);

        // 引数からフルパスを取得（入力ファイル名）
        Intent intent = getIntent();
        // The intent extra may be absent; in that case ImageCollect receives null as its path.
        String path = intent.getStringExtra(IMAGE_FILE_NAME);

        // 他の画面サイズ関連情報の取得
        mMetrics = new DisplayMetrics();
        // DisplayCompat fills mMetrics. Its pixel size becomes mDeviceSize, and its density goes
        // to ImageCollect.
        DisplayCompat.getDisplayCompat(getWindowManager(), this).getMetrics(mMetrics);
        mDeviceSize = new Size(mMetrics.widthPixels, mMetrics.heightPixels);

        // 補正パラメータセットの作成
        mCorrectionParamSet = new CorrectionParamSet();
        // History starts empty, so a print with no confirmed adjustment replays nothing.
        mCorrectionHistory = new ArrayList<CorrectionParamSet>();

        // フォルダー名の取得
        mUserFolder = GetCacheFolder(false);
        // Cache folder comes second; both are handed to ImageCollect.SetPath together with the
        // camera save directory.
        mCacheFolder = GetCacheFolder(true);

        // カメラ設定の取得
        CameraPreviewControl controler = CameraPreviewControl.getInstance(this);

        // デバイスの用紙サイズの取得
        mCurrentPaperId = 0;
        // Example: a fr_CA locale keeps id 0 because the language is French, while en_CA or en_US
        // switch to id 1.
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        if ((country.equals(Locale.US.getCountry()) || country.equals(Locale.CANADA.getCountry())) && !language.equals(Locale.FRENCH.getLanguage())) {
            mCurrentPaperId = 1;
        }

        // Fallback size, kept only if Info_paper has no entry for mCurrentPaperId.
        mCurrentPaperSize = new Size(3048, 4321);
        Info_paper infoPaper = Info_paper.getInfoPaper(this, mCurrentPaperId);
        if (infoPaper != null) {
            mCurrentPaperSize.width = infoPaper.getPaper_width();
            mCurrentPaperSize.height = infoPaper.getPaper_height();
        }


        // 画像補正処理の初期化
        mImageCollect = new ImageCollect(path, mMetrics.density, mCurrentPaperSize);
        // The folders must be set before any preview or save call, since ImageCollect writes its
        // images there.
        mImageCollect.SetPath(mCacheFolder, mUserFolder, controler.getSaveDirecotry());

        // 補正画像の表示準備
        mPreviewType = -1;
        // Starts the raw-preview load. The chain is LOAD_PHOTO, worker thread, LOAD_FINISH, then
        // DIALOG_DISMISS, which also shows the crop hint.
        mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_PHOTO);

        // Created from a field initialized at construction, so the listener already exists when
        // onCreate runs.
        mGestureDetector = new GestureDetector(this, onGestureDetectorListener); //デバック用
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        EpLog.d();
        // A toast belongs to this screen only, so it is cancelled whenever the activity leaves the
        // foreground.
        CancelToast();
    }

    @Override
    public void onStop() {
        super.onStop();

        EpLog.d();
        CancelToast();
    }

    /**
     * Safe to call repeatedly: it does nothing when no toast is held, and it drops the reference
     * once the toast is cancelled.
     */
    private void CancelToast() {
        if (mCustomToast != null) {
            EpLog.d(" Toast Cancel");
            mCustomToast.cancel();
            mCustomToast = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the view, the ImageCollect and the preview bitmap before the framework tears down
        // the activity. The checks inside make a second call after onBack or print preview
        // harmless.
        releaseResource();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        // In crop mode, back leaves the screen. Resources are released and the mode is set to -1
        // first, so later back events or messages find no mode to act on.
        if (mActivityMode == ACTIVITY_MODE_CROP_IMAGE) {
            mActivityMode = -1;
            mImageCollectView.MessageOff();
            CancelToast();
            releaseResource();
            finish();
            return;
        }

        if (mActivityMode == ACTIVITY_MODE_ENHANCE_TEXT) {
            activityModeChange(ACTIVITY_MODE_CROP_IMAGE);
            // Restores the crop corners ImageCollect last used, and shows the raw image (type 0)
            // so the user can re-crop.
            PointF[] pointArray = mImageCollect.GetCornerPoints();
            GetPreviewImage(0);
            mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview, pointArray);
            return;
        }

        // Returns to the enhance step and shows the current base type. Any slider values not
        // confirmed with the execute button are left out of mCorrectionHistory.
        if (mActivityMode == ACTIVITY_MODE_COLOR_ADJUSTMENT) {
            activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);
            GetPreviewImage(mImageType);
            mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The document size screen may have changed the selection, so the paper size and its label
        // are recomputed for any result code.
        if (requestCode == REQUEST_CODE_ORG_PAPER_SIZE_SELECT) {
            GetPaperInfo();
            mImageCollectPaperSizeInfo.setText(getDocumentSizeText());
        }

        // Repeats the storage-location check that MSG_PREVIEW_SAVE_EXECUTE would have done if the
        // permission had already been granted.
        if (requestCode == REQUEST_RUNTIMEPERMMISSION && resultCode == RESULT_OK) {
            if (!SAFUtils.isSAFSaveDirectoryAvailable(getApplicationContext()) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MessageBox(MESSAGE_BOX_TYPE_OK, -1, R.string.str_SAFsave_confirmation_message, MSG_CODE_SAF_DIALOG_CONFIRMATION);
            } else {
                savePreviewExecute();
            }
        }

        // The chosen directory is stored through SAFUtils, so later saves skip the picker.
        if (requestCode == REQUEST_CODE_DIRECTORY_SELECT && resultCode == RESULT_OK) {
            Uri uri = intent.getData();
            SAFUtils.setSAFSaveDirectory(getApplicationContext(), uri);
            savePreviewExecute();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.execute_button: {
                // In crop mode the execute button starts the crop chain (CROP, then optionally
                // PWC, then the enhance screen).
                if (mActivityMode == ACTIVITY_MODE_CROP_IMAGE) {
                    mImageCollectView.MessageOff();
                    mHandler.sendEmptyMessage(MSG_PREVIEW_CROP);
                    return;
                }
                if (mActivityMode == ACTIVITY_MODE_ENHANCE_TEXT) {
                    MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.finish_adjustment_message, MSG_PREVIEW_PRINT_PREVIEW_EXECUTE);
                    return;
                }
                // Color adjustment asks for confirmation only when something would change: either
                // the sliders are off neutral or earlier parameters were already stacked by
                // switching between whole and partial mode.
                if (mActivityMode == ACTIVITY_MODE_COLOR_ADJUSTMENT) {
                    boolean changeFlag = false;
                    if (mBcscBValue != mBcscBDefault ||
                            mBcscCValue != mBcscCDefault ||
                            mBcscSValue != mBcscSDefault) changeFlag = true;
                    // Covers the case where the sliders were reset to neutral after their values
                    // had been stacked by a mode switch.
                    if (mCorrectionParamSet.Size() > 0) changeFlag = true;
                    if (changeFlag) {
                        MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.finish_color_adjustment_message, MSG_SDIC_BCSC_FIX_PROC, MSG_SDIC_BCSC_FIX_CANCEL);
                    } else {
                        // Nothing to apply, so it returns straight to the enhance step with the
                        // current base image.
                        activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);
                        GetPreviewImage(mImageType);
                        mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
                    }
                    return;
                }
                return;
            }
            case R.id.save_button: {
                mHandler.sendEmptyMessage(MSG_PREVIEW_SAVE_EXECUTE);
                return;
            }
            // Opens DocumentSizeSettingActivity. The result is handled under
            // REQUEST_CODE_ORG_PAPER_SIZE_SELECT in onActivityResult.
            case R.id.document_size_button: {
                mImageCollectView.MessageOff();
                setDocumentSize();
                return;
            }
            case R.id.color_adjustment_button: {
                // Mode change comes first, because it resets the adjustment switch to whole-image.
                // InitBCSC then sets up the adjustment state for the current mImageType.
                activityModeChange(ACTIVITY_MODE_COLOR_ADJUSTMENT);
                InitBCSC();
                return;
            }
            case R.id.reset_button: {
                MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.reset_color_adjustment_message, MSG_SDIC_BCSC_RESET);
                return;
            }
            // The left option shows PWC type 2, the middle one PWC type 3, and the right one the
            // plain CROP type 1. Each switch clears the adjustment history.
            case R.id.ImageCollectSwitchLeft: {
                if (mImageCollectSwitchId != R.id.ImageCollectSwitchLeft) {
                    mImageCollectSwitchId = R.id.ImageCollectSwitchLeft;
                    ImageCollectSwitchPWC(1);
                }
                return;
            }
            case R.id.ImageCollectSwitchMiddle: {
                if (mImageCollectSwitchId != R.id.ImageCollectSwitchMiddle) {
                    mImageCollectSwitchId = R.id.ImageCollectSwitchMiddle;
                    ImageCollectSwitchPWC(2);
                }
                return;
            }
            case R.id.ImageCollectSwitchRight: {
                if (mImageCollectSwitchId != R.id.ImageCollectSwitchRight) {
                    mImageCollectSwitchId = R.id.ImageCollectSwitchRight;
                    ImageCollectSwitchCROP();
                }
                return;
            }
            case R.id.AdjustmentModeSwitchLeft: {
                if (mImageCollectAdjustmentSwitchId != R.id.AdjustmentModeSwitchLeft) {
                    mImageCollectAdjustmentSwitchId = R.id.AdjustmentModeSwitchLeft;
                    AdjustmentModeSwitchALL();
                }
                return;
            }
            case R.id.AdjustmentModeSwitchRight: {
                if (mImageCollectAdjustmentSwitchId != R.id.AdjustmentModeSwitchRight) {
                    mImageCollectAdjustmentSwitchId = R.id.AdjustmentModeSwitchRight;
                    AdjustmentModeSwitchPART();
                }
                return;
            }
            case R.id.ImageCollectPalletButton: {
                palletShow();
                return;
            }
        }
    }

    //デバック用
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Records which view was touched, so onDoubleTap can tell the header from the toolbars.
        // Returning false lets the views handle the touch normally.
        mDebugID = v.getId();
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // A header double tap advances the unlock only from stage 1 to 2 or from 3 to 4. Reaching
        // 4 tints all three toolbars as a visible sign.
        if (mDebugID == mCropImageHeader.getId()) {
            if (mDebugMode == 1) mDebugMode++;
            if (mDebugMode == 3) {
                mDebugMode++;
                mToolbarCropImage.setBackgroundColor(Color.rgb(8, 35, 130));
                mToolbarEnhanceText.setBackgroundColor(Color.rgb(8, 35, 130));
                mToolbarColorAdjustment.setBackgroundColor(Color.rgb(8, 35, 130));
            }
        } else if (mDebugID == mToolbarCropImage.getId() || mDebugID == mToolbarEnhanceText.getId()) {
            // A toolbar double tap advances only from stage 0 to 1 or from 2 to 3. A tap at any
            // other stage leaves the stage unchanged.
            if (mDebugMode == 0) mDebugMode++;
            if (mDebugMode == 2) mDebugMode++;
        }
        mDebugID = 0;
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags trigger a preview. setProgress calls from InitBCSCParams report fromUser
        // false, so a reset does not re-render.
        if (fromUser) SeekBarTracking();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /********************************************************************************
     * ハンドラ(JAVA上のMessageLoop)
     ******************************************************************************/
    private void executeMessage(final Message msg) {
        // Runs on mHandler's looper, so view updates happen here while the long image steps run on
        // the threads started below. Codes not listed fall through with no effect.
        switch (msg.what) {
            case MSG_PREVIEW_LOAD_FINISH: {  // Preview作成 完了
                EpLog.d("MSG_PREVIEW_LOAD_FINISH");
                // 補正画像の表示
                if (mBitmapPreview != null) {
                    // Uses the corners stored in ImageCollect, so the crop frame starts where
                    // ImageCollect placed it. No bitmap means the view is left unchanged, though
                    // the dialog is still closed.
                    PointF[] pointArray = mImageCollect.GetCornerPoints();
                    mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview, pointArray);
                }
                // 処理中ダイアログを閉じる
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
                return;
            }
            // The worker thread decides whether the CROP image must be rebuilt. It posts
            // PWC_EXECUTE after a rebuild, or PWC_FINISH to reuse the previous images.
            case MSG_PREVIEW_CROP: {    // 0:CROP
                // 処理中ダイアログを開く
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);
                // 前回と範囲情報（切取位置、サイズ）が異なる場合は、作り直し（RAW->PWC(仮)）
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int newPaperId = mDocumentSizeInfo.getPaperId();
                        double newPaperWidth = mDocumentSizeInfo.getWidth();
                        double newPaperHeight = mDocumentSizeInfo.getHeight();
                        PointF[] newPointPreviewCropPoint = mImageCollectView.GetCropPoint();

                        boolean changePoint = false;
                        boolean changePaper = false;
                        // Corner changes count only when both the old and new arrays exist. On the
                        // first crop the old array is null, so a rebuild there depends on the
                        // paper comparison.
                        if (mPointPreviewCropPoint != null && newPointPreviewCropPoint != null) {
                            if (mPointPreviewCropPoint[0].x != newPointPreviewCropPoint[0].x || mPointPreviewCropPoint[0].y != newPointPreviewCropPoint[0].y ||
                                    mPointPreviewCropPoint[1].x != newPointPreviewCropPoint[1].x || mPointPreviewCropPoint[1].y != newPointPreviewCropPoint[1].y ||
                                    mPointPreviewCropPoint[2].x != newPointPreviewCropPoint[2].x || mPointPreviewCropPoint[2].y != newPointPreviewCropPoint[2].y ||
                                    mPointPreviewCropPoint[3].x != newPointPreviewCropPoint[3].x || mPointPreviewCropPoint[3].y != newPointPreviewCropPoint[3].y) {
                                changePoint = true;
                            }
                        }

                        // Two concrete sizes are compared by their dimensions. If either id is -1,
                        // only the ids are compared. Example: on the first crop mPaperId is -999
                        // with stored 0.0 x 0.0, so any new size other than 0 x 0 counts as
                        // changed.
                        if (mPaperId != -1 && newPaperId != -1) {
                            if (mPaperWidth != newPaperWidth || mPaperHeight != newPaperHeight) {
                                changePaper = true;
                            }
                        } else {
                            if (mPaperId != newPaperId) {
                                changePaper = true;
                            }
                        }

                        // A paper change forces a rebuild even when the corners are unchanged,
                        // because the CROP output size depends on the paper.
                        if (!changePoint) {
                            changePoint = changePaper;
                        }

                        // Recorded in every case, so the next comparison is against the size just
                        // used.
                        mPaperId = newPaperId;
                        mPaperWidth = newPaperWidth;
                        mPaperHeight = newPaperHeight;

                        // The new corners are stored only when a rebuild happens. MakePrintData
                        // later crops the full image with exactly these corners.
                        if (changePoint) {
                            mPointPreviewCropPoint = newPointPreviewCropPoint;
                            mImageCollect.MakePreviewImageCROP(mPointPreviewCropPoint, mPaperSize, mDeviceSize);
                            mHandler.sendEmptyMessage(MSG_SDIC_PWC_EXECUTE);
                        } else {
                            mHandler.sendEmptyMessage(MSG_SDIC_PWC_FINISH);
                        }
                    }
                }).start();
                return;
            }
            case MSG_SDIC_PWC_EXECUTE: {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // -1 is passed straight through to MakePreviewImagePWC. Its finish step is
                        // the same as for a skipped rebuild.
                        mImageCollect.MakePreviewImagePWC(-1);
                        mHandler.sendEmptyMessage(MSG_SDIC_PWC_FINISH);
                    }
                }).start();
                return;
            }
            case MSG_SDIC_PWC_FINISH: {
                // ImageCollectSwitch==ImageCollectSwitchLeft
                mImageCollectSwitchId = mImageCollectSwitchLeft.getId();
                mImageCollectSwitch.check(mImageCollectSwitchId);

                // Set before the mode change, so any save-button update made during the switch
                // uses type 2's approval entry.
                mImageType = 2;
                activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);
                ImageCollectSwitchPWC(1);

                // 処理中ダイアログを閉じる
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
                return;
            }
            case MSG_PREVIEW_EDGE_DETECTION: {
                // The edge result replaces the view's mask edge before the preview re-renders, so
                // a partial adjustment uses the newly detected region.
                mImageCollectView.SetMaskEdge(mImageCollect.DetectEdge(mImageCollectView.GetMaskImage()));
                // 各SeekBarのProgressを取得
                float newBcscBValue = mImageCollectAdjustmentBrightnessSeekBar.getProgress();
                float newBcscCValue = mImageCollectAdjustmentContrastSeekBar.getProgress();
                float newBcscSValue = mImageCollectAdjustmentSaturationSeekBar.getProgress();

                // 元に戻すボタン
                UiCommon.setButtonEnabled(mButtonReset, true);

                // Compares raw slider positions, not converted values. A re-render is needed only
                // when some slider is away from its neutral position.
                if (newBcscBValue != mBcscSeekBarBDefault ||
                        newBcscCValue != mBcscSeekBarCDefault ||
                        newBcscSValue != mBcscSeekBarSDefault) {
                    PreviewImageBCSC();
                }
                return;
            }
            case MSG_PREVIEW_TOUCH_EVENT_ACTION_DOWN: {
                // After the break, execution reaches the method's final return; only the toast is
                // affected.
                CancelToast();
                break;
            }
            case MSG_SDIC_BCSC_RESET: {
                // Reset also disables the reset button, because the state now equals the neutral
                // start.
                InitBCSC();
                UiCommon.setButtonEnabled(mButtonReset, false);
                break;
            }
            case MSG_SDIC_BCSC_FIX_PROC: {
                // Stacks the current slider values as one more parameter, using the mask type of
                // the active whole or partial mode.
                AdjustmentModeSwitchEXECUTE();
                // The new adjustment produces a fresh type 4 image, so saving it is allowed again
                // even after an earlier type 4 save.
                mSaveApprovalTable[4] = true;
                // 処理中ダイアログを開く
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);
                // MaskType = < 7:左側補正/8:右側補正>に対するコントラスト補正実行
                mCorrectionParamSet.SetImageType(mImageType);
                // A clone is stored because mCorrectionParamSet keeps being changed and is reset
                // by the next InitBCSC. The history must keep this confirmed snapshot.
                mCorrectionHistory.add(mCorrectionParamSet.Clone());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Applies the live set, not the clone, to rebuild the preview. The same
                        // parameters are replayed from the history at save time.
                        mImageCollect.MakePreviewBCSC(mCorrectionParamSet);
                        mHandler.sendEmptyMessage(MSG_SDIC_BCSC_FIX_QUIT);
                    }
                }).start();
                return;
            }
            case MSG_SDIC_BCSC_FIX_QUIT: {
                activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);
                // Type 4 is always refetched by GetPreviewImage, so the freshly built adjusted
                // image is shown, not a cached one.
                GetPreviewImage(4);
                mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);

                // 処理中ダイアログを閉じる
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
                return;
            }
            case MSG_PREVIEW_SAVE_EXECUTE: {
                // On platforms with runtime permissions, saving waits for the media permission.
                // The permission flow resumes through onActivityResult with
                // REQUEST_RUNTIMEPERMMISSION.
                if (ActivityRequestPermissions.isRuntimePermissionSupported()) {
                    String[] permissions = Utils.getMediaPermission();
                    String[] messageTitles = new String[2];
                    messageTitles[0] = getString(R.string.permission_dialog_title);
                    messageTitles[1] = getString(R.string.permission_dialog_title);
                    String[] messageContents = new String[2];
                    messageContents[0] = ActivityRequestPermissions.DialogParameter.setMessage2(this,
                            getString(R.string.permission_dialog_message_storage));
                    messageContents[1] = ActivityRequestPermissions.DialogParameter.setMessage3A(this,
                            getString(R.string.permission_dialog_message_storage),
                            getString(R.string.permission_function_storage));
                    // Two titles and two messages are supplied to the permission helper, which
                    // chooses how to use them.
                    ActivityRequestPermissions.Permission permission = new ActivityRequestPermissions.Permission(permissions[0], messageTitles, messageContents);
                    // Returns early while a permission request is pending. The rest of the flow
                    // continues in onActivityResult only when the result is RESULT_OK.
                    if (!ActivityRequestPermissions.checkPermission(this, permissions)) {
                        ActivityRequestPermissions.requestPermission(this, permission, REQUEST_RUNTIMEPERMMISSION);
                        return;
                    }
                }
                // From Android Q on, saving needs a chosen SAF directory. Without one, the user is
                // first told and then sent to the directory picker through
                // MSG_CODE_SAF_DIALOG_CONFIRMATION.
                if (!SAFUtils.isSAFSaveDirectoryAvailable(getApplicationContext()) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MessageBox(MESSAGE_BOX_TYPE_OK, -1, R.string.str_SAFsave_confirmation_message, MSG_CODE_SAF_DIALOG_CONFIRMATION);
                } else {
                    savePreviewExecute();
                }
                return;
            }
            case MSG_PREVIEW_SAVE_FINISH: {
                // 処理中ダイアログを閉じる
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);

                // A null path from ImageCollect is treated as a failed save and shows the error
                // text instead of the location.
                String filePath = mImageCollect.GetSavePath(false);
                String message = null;
                if (filePath != null) {
                    message = String.format(getString(R.string.image_save_message), filePath);
                } else {
                    message = getString(R.string.file_save_error_message);
                }
                // Informational OK box with -1 codes, so closing it posts nothing.
                MessageBox(MESSAGE_BOX_TYPE_OK, -1, message, -1, -1);
                return;
            }
            case MSG_PREVIEW_PRINT_PREVIEW_EXECUTE: {
                // 処理中ダイアログを開く
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);
                MakePrintData(true, MSG_PREVIEW_PRINT_PREVIEW_FINISH);
                return;
            }
            case MSG_PREVIEW_PRINT_PREVIEW_FINISH: {
                // The path may be null, in which case startPrintPreviewActivity returns
                // RESULT_CANCELED instead of a file name.
                String path = mImageCollect.GetSavePath(true);
                startPrintPreviewActivity(path);
                // Set after startPrintPreviewActivity has already released resources and called
                // finish, so any later back press does nothing.
                mActivityMode = -1;
                // 処理中ダイアログを閉じる
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
                return;
            }
            case MSG_PREVIEW_LOAD_DIALOG_SHOW: {
                LoadProgressShow();
                return;
            }
            case MSG_PREVIEW_LOAD_DIALOG_DISMISS: {
                LoadProgressHide();
                return;
            }
            case MSG_PREVIEW_LOAD_PHOTO: {
                // 処理中ダイアログを開く
                mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);
                // Work is off the Handler thread because scaling the raw photo is slow.
                // LOAD_FINISH then shows whatever bitmap GetPreviewImage(0) stored.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Viewの実サイズを渡して、RAWイメージの縮小イメージを作成
                        mImageCollect.MakePreviewImageRAW(mDeviceSize.width, mDeviceSize.height);
                        // 補正前のプレビュー画像の取得
                        GetPreviewImage(0);
                        // Posted even if no preview bitmap was produced. LOAD_FINISH checks for
                        // null and still closes the dialog.
                        mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_FINISH);
                    }
                }).start();
                return;
            }
            // The picker's result arrives under REQUEST_CODE_DIRECTORY_SELECT, which stores the
            // URI and starts the save.
            case MSG_CODE_SAF_DIALOG_CONFIRMATION: {
                // 保存先ディレクトリの選択画面を開く
                startActivityForResult(SAFUtils.getSAFSaveDirectorySelectionIntent(getApplicationContext().getApplicationContext(), null),
                        REQUEST_CODE_DIRECTORY_SELECT);
                return;
            }
            // Hidden menu, posted by a long press once mDebugMode reaches 4. Each item posts the
            // code for its sub-dialog.
            case MSG_DEBUG_MODE: {
                String[] items = {"Resolution Threshold", "Small Preview Rate"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Menu");
                builder.setCancelable(false);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0:
                                mHandler.sendEmptyMessage(MSG_DEBUG_RESOLUTION_THRESHOLD);
                                break;
                            case 1:
                                mHandler.sendEmptyMessage(MSG_DEBUG_SMALL_PREVIEW_RATE);
                                break;
                        }
                    }
                });
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return;
            }
            case MSG_DEBUG_RESOLUTION_THRESHOLD: {
                String[] items = {"360dpi", "300dpi", "240dpi", "180dpi", "120dpi"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Resolution Threshold");
                builder.setCancelable(false);
                // The chosen index is stored so the list reopens with the same entry selected. The
                // value is applied immediately, before OK is tapped.
                builder.setSingleChoiceItems(items, mDebugResolutionThreshold, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0:
                                mImageCollect.SetResolutionThreshold(360.0);
                                break;
                            case 1:
                                mImageCollect.SetResolutionThreshold(300.0);
                                break;
                            case 2:
                                mImageCollect.SetResolutionThreshold(240.0);
                                break;
                            case 3:
                                mImageCollect.SetResolutionThreshold(180.0);
                                break;
                            case 4:
                                mImageCollect.SetResolutionThreshold(120.0);
                                break;
                        }
                        mDebugResolutionThreshold = which;
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return;
            }
            case MSG_DEBUG_SMALL_PREVIEW_RATE: {
                String[] items = {"1/1.0", "1/1.5", "1/2.0", "1/2.5", "1/3.0", "1/3.5", "1/4.0"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Small Preview Rate");
                builder.setCancelable(false);
                // Same pattern as the threshold list: the index is remembered, and the matching
                // rate is sent to ImageCollect at once.
                builder.setSingleChoiceItems(items, mDebugSmallPreviewRate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0:
                                mImageCollect.SetSmallPreviewRate(1.0f);
                                break;
                            case 1:
                                mImageCollect.SetSmallPreviewRate(1.5f);
                                break;
                            case 2:
                                mImageCollect.SetSmallPreviewRate(2.0f);
                                break;
                            case 3:
                                mImageCollect.SetSmallPreviewRate(2.5f);
                                break;
                            case 4:
                                mImageCollect.SetSmallPreviewRate(3.0f);
                                break;
                            case 5:
                                mImageCollect.SetSmallPreviewRate(3.5f);
                                break;
                            case 6:
                                mImageCollect.SetSmallPreviewRate(4.0f);
                                break;
                        }
                        mDebugSmallPreviewRate = which;
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return;
            }
        }
        return;
    }

    // 保存処理の実行
    private void savePreviewExecute() {
        //　SAVED flag : DisableボタンとSAVE済みの表示する
        SaveButtonDisable();
        // The save button is disabled for the current type before the work starts, so repeated
        // taps cannot queue a second save of the same image.
        mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);
        MakePrintData(false, MSG_PREVIEW_SAVE_FINISH);
    }


/********************************************************************************
 * メニューイベント
 ******************************************************************************/

    private void ImageCollectSwitchPWC(final int checkType) {
        // checkType 1 selects image type 2, and any other value selects type 3. GetPreviewImage
        // records the type and updates the save button.
        GetPreviewImage((checkType == 1) ? 2 : 3);
        mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
        // Earlier adjustments were made on the previous base image, so they no longer apply.
        mCorrectionHistory.clear();
    }

    private void ImageCollectSwitchCROP() {
        // Set before GetPreviewImage, although that method would set it too for type 1.
        mImageType = 1;
        GetPreviewImage(mImageType);
        mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
        mCorrectionHistory.clear();
    }

    private void AdjustmentModeSwitchALL() {
        // The first argument is the mask kind of the mode being left. Switching to whole-image
        // stacks pending values as a partial, region-based parameter with its stroke points. The
        // switch to partial below does the reverse.
        AdjustmentModeProc(false, true, 0, 2);
    }

    private void AdjustmentModeSwitchPART() {
        // Stacks pending values as a whole-image parameter, then shows a hint on how to mark the
        // region.
        AdjustmentModeProc(true, true, R.string.start_adjustment_partly_message, 3);
    }

    private void AdjustmentModeSwitchEXECUTE() {
        // On confirm, the mode still checked decides how the last pending values are stacked.
        // Partial records the painted points, and whole-image does not.
        int radioButtonId = mImageCollectAdjustmentSwitch.getCheckedRadioButtonId();
        if (radioButtonId == mImageCollectAdjustmentSwitchRight.getId()) {
            AdjustmentModeProc(false, true, 0, 3);
        } else {
            AdjustmentModeProc(true, true, 0, 2);
        }
    }

    private void AdjustmentModeProc(boolean bMaskType, boolean bSaveParams, final int messageId, final int viewMode) {
        // Runs before the type is handed to ImageCollect, so values made in the old mode are saved
        // before the sliders return to neutral.
        StackBCSCParams(bMaskType, bSaveParams);
        mBcscType = mImageType;
        mImageCollect.SiwtchPreviewImageBCSC(mBcscType);
        // A messageId of 0 means no toast.
        if (messageId > 0) {
            String message = getString(messageId);
            ToastMessage(message);
        }
        mImageCollectView.SetViewMode(viewMode);
        mImageCollectView.invalidate();
    }

    private void InitBCSC() {
        // Order matters: sliders and values return to neutral, the stacked parameters are dropped,
        // and only then does ImageCollect rebuild its adjustment base from the current image type.
        InitBCSCParams();
        mCorrectionParamSet.Reset();
        mImageCollect.ResetPreviewImageBCSC();
        mBcscType = mImageType;
        mImageCollect.MakePreviewImageBCSC_Init(mBcscType, true);

        // View mode 3 is the partial, region-painting display and 2 the whole-image display,
        // matching the viewMode values in AdjustmentModeSwitchPART and AdjustmentModeSwitchALL.
        int checkedRadioButtonId = mImageCollectAdjustmentSwitch.getCheckedRadioButtonId();
        if (checkedRadioButtonId == mImageCollectAdjustmentSwitchRight.getId()) {
            mImageCollectView.SetViewMode(3);
        } else {
            mImageCollectView.SetViewMode(2);
        }

        // mImageType was the type last made current through GetPreviewImage, so this shows the
        // unadjusted base image again.
        GetPreviewImage(mImageType);
        mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
    }

    private void InitBCSCParams() {
        // 各SeekBarのProgress項目を０～１０に設定（0,1,2,3...10)
        mImageCollectAdjustmentBrightnessSeekBar.setMax(SEEK_BAR_STEP);
        // The maximum is set before the progress, so a default above the old maximum is not
        // clamped.
        mImageCollectAdjustmentBrightnessSeekBar.setProgress(mBcscSeekBarBDefault);
        mImageCollectAdjustmentContrastSeekBar.setMax(SEEK_BAR_STEP);
        mImageCollectAdjustmentContrastSeekBar.setProgress(mBcscSeekBarCDefault);
        mImageCollectAdjustmentSaturationSeekBar.setMax(SEEK_BAR_STEP);
        mImageCollectAdjustmentSaturationSeekBar.setProgress(mBcscSeekBarSDefault);

        // 各Valueをデフォルト値に戻す
        mBcscBValue = mBcscBDefault;
        mBcscCValue = mBcscCDefault;
        mBcscSValue = mBcscSDefault;
    }

    /**
     * Adds a parameter only when at least one value is off neutral, so mode switches with
     * untouched sliders leave mCorrectionParamSet unchanged.
     */
    private void StackBCSCParams(boolean bMaskType, boolean bSaveParams) {
        // コントラスト補正のValue変更検出
        boolean changeFlag = false;
        if (mBcscBValue != mBcscBDefault) changeFlag = true;
        if (mBcscCValue != mBcscCDefault) changeFlag = true;
        if (mBcscSValue != mBcscSDefault) changeFlag = true;
        if (changeFlag) {
            CorrectionParam correctionParam = new CorrectionParam();
            correctionParam.mMaskType = bMaskType;
            correctionParam.mBcscBValue = mBcscBValue;
            correctionParam.mBcscCValue = mBcscCValue;
            correctionParam.mBcscSValue = mBcscSValue;
            // Region data is captured only for partial parameters. Whole-image entries keep a null
            // point list and a 0 x 0 preview size.
            if (bMaskType == false) {
                correctionParam.mPointArray = mImageCollectView.GetBcscPointArray();
                correctionParam.mScale = mImageCollectView.GetBcscScale();
                correctionParam.mStrokeWidth = mImageCollectView.GetBcscStrokeWidth();
                correctionParam.mPreviewImageSize = mImageCollect.GetMakedPreviewImageSize();
            }
            mCorrectionParamSet.AddParam(correctionParam);
            // Resets the sliders once the values are stacked, so the same change is not stacked
            // twice.
            if (bSaveParams) InitBCSCParams();
        }
    }

    private void SeekBarTracking() {
        // 各SeekBarのProgressを取得
        float newBcscBValue = mImageCollectAdjustmentBrightnessSeekBar.getProgress();
        float newBcscCValue = mImageCollectAdjustmentContrastSeekBar.getProgress();
        float newBcscSValue = mImageCollectAdjustmentSaturationSeekBar.getProgress();

        // 各SeekBarのProgress => 各Value変換
        //　　mBcscBValueは-1～＋１ mImageCollectAdjustmentBrightnessSeekBarは０～１０
        //　　mBcscCValueは０～１ mImageCollectAdjustmentContrastSeekBarは０～１０
        //　　mBcscSValueは-1～＋１ mImageCollectAdjustmentSaturationSeekBarは０～１０
        newBcscBValue = (newBcscBValue * 0.2f) - 1;
        newBcscCValue = newBcscCValue * 0.1f;
        newBcscSValue = (newBcscSValue * 0.2f) - 1;

        // 画像補正：コントラスト補正のValue変更検出
        if (newBcscBValue != mBcscBValue ||
                newBcscCValue != mBcscCValue ||
                newBcscSValue != mBcscSValue) {
            // The preview is re-rendered only when a converted value actually changes, so repeated
            // progress events at the same position do no work.
            mBcscBValue = newBcscBValue;
            mBcscCValue = newBcscCValue;
            mBcscSValue = newBcscSValue;

            PreviewImageBCSC();
            // 元に戻すボタン
            UiCommon.setButtonEnabled(mButtonReset, true);
        }
    }

    private void PreviewImageBCSC() {
        // The mask code follows the adjustment switch: the left option adjusts the whole image,
        // the right one only the marked region.
        int radioButtonId = mImageCollectAdjustmentSwitch.getCheckedRadioButtonId();
        if (radioButtonId == mImageCollectAdjustmentSwitchLeft.getId()) {
            //　MaskTypeが７の場合は画像全体にコントラスト補正を行う
            mMaskType = 7;
        } else {
            //　MaskTypeが８の場合は指定範囲にコントラスト補正を行う
            mMaskType = 8;
        }
        // 前画像にコントラスト補正
        boolean previewFlag = true;
        // previewFlag true asks for the screen-sized result. The view's current scale maps the
        // painted strokes onto the preview image.
        mImageCollect.MakePreviewImageBCSC_Exec(mMaskType, previewFlag, mBcscBValue, mBcscCValue, mBcscSValue, mImageCollectView.GetBcscScale());
        // Type 6 is the live adjustment preview; it is never recorded as mImageType.
        GetPreviewImage(6);
        mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
    }

    private void GetPreviewImage(final int nNum) {
        // 画像タイプが主要タイプの場合、処理切替のボタン状態を保存
        //１ CROP  ２:PWC  ３:PWC（Fix）  ４:BCSC
        if (nNum == 1 || nNum == 2 || nNum == 3 || nNum == 4) {
            // Only the four main types become the current image type and refresh the save button;
            // 0 (raw) and 6 (live adjustment) do not.
            mImageType = nNum;
            SaveButtonState();
        }

        // Types 4 and 6 are rebuilt in place by ImageCollect, so they are always refetched. Other
        // types are fetched only when they differ from the cached mPreviewType. Example: showing
        // type 2 twice in a row reuses the same bitmap.
        if (nNum != mPreviewType || nNum == 6 || nNum == 4) {
            Bitmap bitmap = mImageCollect.GetPreviewImage(nNum);
            // A null result leaves both the old bitmap and mPreviewType unchanged, so the view
            // keeps showing the previous image.
            if (bitmap != null) {
                // The old bitmap is recycled before the field is replaced, so callers must not
                // hold on to a preview they got earlier.
                if (mBitmapPreview != null) mBitmapPreview.recycle();
                mBitmapPreview = bitmap;
                mPreviewType = nNum;
            }
        }
    }

    protected void setDocumentSize() {
        // The result is handled under REQUEST_CODE_ORG_PAPER_SIZE_SELECT, which recomputes the
        // paper size and its label.
        Intent intent = new Intent(this, DocumentSizeSettingActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ORG_PAPER_SIZE_SELECT);
    }

    private File GetCacheFolder(boolean bCopy) {
        // bCopy false below Android Q returns the public storage root without creating anything.
        // Every other case creates or reuses the "ic" folder under the external cache.
        if (bCopy == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStorageDirectory();
        }
        // getExternalCacheDir is app-specific storage; ExternalFileUtils creates the sub-folder if
        // needed.
        File folder = new File(getExternalCacheDir(), ICPD_FOLDER_PRINT_DATA);
        ExternalFileUtils fileUtils = ExternalFileUtils.getInstance(this);
        fileUtils.createTempFolder(folder.getPath());
        return folder;
    }

    /**
     * Shared by save and print preview. bForPrinting selects which output ImageCollect writes, and
     * nextAction is the finish code posted when the thread ends.
     */
    private void MakePrintData(final boolean bForPrinting, final int nextAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds from the full image using the stored crop corners, the paper size, the
                // base type and every confirmed adjustment in order.
                mImageCollect.MakeCropPrintSizeImage(mPointPreviewCropPoint, mPaperSize, mImageType, mCorrectionHistory);
                boolean saveResult = mImageCollect.SaveExecute(bForPrinting, mImageType, mPaperSize);
                // Below Android Q a saved file is not indexed automatically, so the image is
                // registered in MediaStore with its file path in the DATA column.
                if (saveResult && bForPrinting == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // 保存した画像をギャラリーに登録
                    Uri imageUri = Uri.fromFile(new File(mImageCollect.GetSavePath(true)));
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.TITLE, imageUri.getLastPathSegment());
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageUri.getLastPathSegment());
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.ImageColumns.DATA, imageUri.getPath());
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                // Posted whether or not the save succeeded. The finish handlers read the save path
                // from ImageCollect to decide what to report.
                mHandler.sendEmptyMessage(nextAction);
            }
        }).start();
    }

    private void GetPaperInfo() {
        // Reset first, so a paper id of -1 or a missing paper entry leaves the size at 0 x 0.
        mPaperSize.width = 0;
        mPaperSize.height = 0;

        RegistedDocumentSizeList docInstance = RegistedDocumentSizeList.getInstance(this);
        mDocumentSizeInfo = docInstance.getCurrentDocumentSize();
        int paperId = mDocumentSizeInfo.getPaperId();
        int scaleId = mDocumentSizeInfo.getScaleId();

        // Non-negative ids are predefined sizes looked up in Info_paper. Ids below -1 are user
        // sizes given as width and height.
        if (paperId > -1) {
            mInfoPaper = Info_paper.getInfoPaper(this, mDocumentSizeInfo.getPaperId());
            if (mInfoPaper != null) {
                mPaperSize.width = mInfoPaper.getPaper_width();
                mPaperSize.height = mInfoPaper.getPaper_height();
            }
        } else if (paperId < -1) {
            // Width and height are in millimetres when scaleId is 1 and in inches otherwise, and
            // are scaled to inches times 360.
            double width = mDocumentSizeInfo.getWidth();
            double height = mDocumentSizeInfo.getHeight();
            // Example: 210 mm gives 210 / 25.4 × 360 ≈ 2976.4, and 8.5 in gives 8.5 × 360 = 3060.
            if (scaleId == 1) {
                mPaperSize.width = (width / 25.4) * 360;
                mPaperSize.height = (height / 25.4) * 360;
            } else {
                mPaperSize.width = width * 360;
                mPaperSize.height = height * 360;
            }
        }
    }

    private String getDocumentSizeText() {

        String ret = new String();
        // Only id -2 has its dimensions appended; other ids show just the size name.
        if (mDocumentSizeInfo.getPaperId() == -2) {
            String format = null;
            if (mDocumentSizeInfo.getScaleId() == 2) { // inch
                format = "%s (%.1f x %.1f in)";
            } else {  // mili
                format = "%s (%.0f x %.0f mm)";
            }
            // Locale.US keeps a period as the decimal mark. Example: 210 by 297 with the
            // millimetre format gives "Name (210 x 297 mm)".
            ret = String.format(Locale.US, format, mDocumentSizeInfo.getDocSizeName(this), (float) mDocumentSizeInfo.getWidth(), (float) mDocumentSizeInfo.getHeight());
        } else {
            ret = mDocumentSizeInfo.getDocSizeName(this);
        }
        return ret;
    }

    private void startPrintPreviewActivity(String savePath) {
        releaseResource();

        // RESULT_OK carries the saved path, and RESULT_CANCELED signals that no file is available.
        final int viewRESULT = RESULT_OK;
        final int viewFINISH = RESULT_CANCELED;

        // Resources were released above, so only the path string from ImageCollect is used here.
        if (savePath != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(RESULT_COLLECTED_FILE_NAME, savePath);
            setResult(viewRESULT, resultIntent);

        } else {
            setResult(viewFINISH);
        }

        logRecordImageImageProcessingType();
        finish();
    }

    private void logRecordImageImageProcessingType() {
        if (mImageCollectSwitchMiddle.isChecked()) {
            return;
        }
        mImageCollectSwitchRight.isChecked();
    }

    private void palletShow() {
        // Toggles the slider panel, with the button label pointing up when the panel is hidden and
        // down when it is shown.
        if (mImageCollectPalletLayout.getVisibility() == View.VISIBLE) {
            mImageCollectPalletLayout.setVisibility(View.GONE);
            mImageCollectPalletButton.setText("\u25b2");
        } else {
            mImageCollectPalletLayout.setVisibility(View.VISIBLE);
            mImageCollectPalletButton.setText("\u25bc");
        }
    }

    private void LoadProgressShow() {
        // Goes through the ViewModel queue instead of touching fragments directly; the observer in
        // onCreate performs the actual show.
        mModelDialog.doShow(DIALOG_PROGRESS);
    }

    private void LoadProgressHide() {
        mModelDialog.doDismiss(DIALOG_PROGRESS);
    }

    /**
     * Convenience overload with no No/Cancel action. The No/Cancel code -1 means that button, if
     * present, only closes the box.
     */
    private void MessageBox(final int messageBoxType, final int title, final int message, final int yesorokCode) {
        String addMessage = getString(message);
        MessageBox(messageBoxType, title, addMessage, yesorokCode, -1);
    }

    private void MessageBox(final int messageBoxType, final int title, final int message, final int yesorokCode, final int noCancelCode) {
        String addMessage = getString(message);
        MessageBox(messageBoxType, title, addMessage, yesorokCode, noCancelCode);
    }

    /**
     * A title of -1 means no title, and a code of -1 means the button only closes the box. Any
     * other code is posted to mHandler when its button is tapped.
     */
    private void MessageBox(final int messageBoxType, final int title, String addMessage, final int yesorokCode, final int noCancelCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable, so the box closes only through its buttons and a chained action is never
        // skipped by tapping outside.
        builder.setCancelable(false);

        if (title != -1) {
            builder.setTitle(title);
        }
        if (addMessage != null) {
            builder.setMessage(addMessage);
        }

        DialogInterface.OnClickListener yesorok = null;
        // The code is captured as final, so each dialog posts the value it was built with.
        if (yesorokCode != -1) {
            yesorok = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.sendEmptyMessage(yesorokCode);
                }
            };
        }

        DialogInterface.OnClickListener noCancel = null;
        if (noCancelCode != -1) {
            noCancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.sendEmptyMessage(noCancelCode);
                }
            };
        }

        switch (messageBoxType) {
            case MESSAGE_BOX_TYPE_YES_NO:
                builder.setPositiveButton(R.string.str_yes, yesorok);
                builder.setNegativeButton(R.string.str_no, noCancel);
                break;
            case MESSAGE_BOX_TYPE_OK:
                builder.setPositiveButton(R.string.str_ok, yesorok);
                break;
            case MESSAGE_BOX_TYPE_CANCEL:
                builder.setNegativeButton(R.string.str_cancel, noCancel);
                break;
        }

        // Only the most recent box is kept in mMessageDialog; earlier ones are not dismissed here.
        mMessageDialog = builder.create();
        mMessageDialog.show();
    }

    /**
     * Each reference is nulled after release, so later calls skip it.
     */
    private void releaseResource() {
        if (mImageCollectView != null) {
            mImageCollectView.ReleaseResource();
            mImageCollectView = null;
        }
        if (mImageCollect != null) {
            mImageCollect.ReleaseImageCollect();
            mImageCollect = null;
        }
        if (mBitmapPreview != null) {
            mBitmapPreview.recycle();
            mBitmapPreview = null;
        }

        // Only requests a collection to reclaim the large bitmaps sooner; the runtime may ignore
        // it.
        System.gc();

    }

    private void SaveButtonState() {
        // mImageType indexes the five-entry table directly, so it must stay within 0 to 4.
        UiCommon.setButtonEnabled(mButtonSave, mSaveApprovalTable[mImageType]);
    }

    private void SaveButtonDisable() {
        // Only the current type is blocked. Switching to another type re-enables saving if that
        // type has not been saved yet.
        mSaveApprovalTable[mImageType] = false;
        UiCommon.setButtonEnabled(mButtonSave, false);
    }

    private void activityModeChange(final int activityMode) {
        // Each mode shows exactly one toolbar. Button fields are looked up again from that
        // toolbar, because every toolbar has its own execute_button with the same id.
        if (activityMode == ACTIVITY_MODE_CROP_IMAGE) {
            mImageCollectPreviewLayout.setVisibility(View.VISIBLE);
            mImageCollectPaperSizeInfo.setVisibility(View.VISIBLE);
            mImageCollectPalletButton.setVisibility(View.INVISIBLE);
            mImageCollectSwitchLayout.setVisibility(View.GONE);
            mImageCollectPalletLayout.setVisibility(View.GONE);

            setTitle(R.string.crop_image_title);
            mToolbarCropImage.setVisibility(View.VISIBLE);
            mToolbarEnhanceText.setVisibility(View.GONE);
            mToolbarColorAdjustment.setVisibility(View.GONE);
            // Listeners are reattached on every switch. setOnClickListener replaces the previous
            // listener, so this does not stack handlers.
            mButtonDocSize = (Button) mToolbarCropImage.findViewById(R.id.document_size_button);
            mButtonDocSize.setOnClickListener(this);
            mButtonExecute = (Button) mToolbarCropImage.findViewById(R.id.execute_button);
            mButtonExecute.setText(R.string.execute_button);
            mButtonExecute.setOnClickListener(this);

            // ビューモードの設定
            mImageCollectView.SetViewMode(0);
            // Entering crop mode forgets earlier saves: types 1 to 4 become saveable again and the
            // raw type 0 never is.
            mSaveApprovalTable[0] = false;
            mSaveApprovalTable[1] = true;
            mSaveApprovalTable[2] = true;
            mSaveApprovalTable[3] = true;
            mSaveApprovalTable[4] = true;
        } else if (activityMode == ACTIVITY_MODE_ENHANCE_TEXT) {
            mImageCollectPreviewLayout.setVisibility(View.VISIBLE);
            mImageCollectPaperSizeInfo.setVisibility(View.INVISIBLE);
            mImageCollectPalletButton.setVisibility(View.INVISIBLE);
            mImageCollectSwitchLayout.setVisibility(View.VISIBLE);
            mImageCollectPalletLayout.setVisibility(View.GONE);

            setTitle(R.string.enhance_text_title);
            mToolbarCropImage.setVisibility(View.GONE);
            mToolbarEnhanceText.setVisibility(View.VISIBLE);
            mToolbarColorAdjustment.setVisibility(View.GONE);
            // mButtonSave exists only after the first switch to this mode. SaveButtonState and
            // SaveButtonDisable use whatever this lookup found.
            mButtonSave = (Button) mToolbarEnhanceText.findViewById(R.id.save_button);
            mButtonSave.setOnClickListener(this);
            mButtonColorAdjustment = (Button) mToolbarEnhanceText.findViewById(R.id.color_adjustment_button);
            mButtonColorAdjustment.setOnClickListener(this);
            mButtonExecute = (Button) mToolbarEnhanceText.findViewById(R.id.execute_button);
            mButtonExecute.setText(R.string.print_preview_button);
            mButtonExecute.setOnClickListener(this);

            // ビューモードの設定
            mImageCollectView.SetViewMode(1);
        } else if (activityMode == ACTIVITY_MODE_COLOR_ADJUSTMENT) {
            mImageCollectPreviewLayout.setVisibility(View.VISIBLE);
            mImageCollectPaperSizeInfo.setVisibility(View.INVISIBLE);
            mImageCollectPalletButton.setVisibility(View.VISIBLE);
            mImageCollectPalletButton.setText("\u25bc");
            mImageCollectSwitchLayout.setVisibility(View.GONE);
            mImageCollectPalletLayout.setVisibility(View.VISIBLE);

            setTitle(R.string.color_adjustment_title);
            mToolbarCropImage.setVisibility(View.GONE);
            mToolbarEnhanceText.setVisibility(View.GONE);
            mToolbarColorAdjustment.setVisibility(View.VISIBLE);
            // The reset button starts disabled and is enabled once a slider moves or edge
            // detection runs.
            mButtonReset = (Button) mToolbarColorAdjustment.findViewById(R.id.reset_button);
            mButtonReset.setOnClickListener(this);
            UiCommon.setButtonEnabled(mButtonReset, false);
            mButtonExecute = (Button) mToolbarColorAdjustment.findViewById(R.id.execute_button);
            mButtonExecute.setText(R.string.execute_button);
            mButtonExecute.setOnClickListener(this);
            // Each entry starts in whole-image mode. AdjustmentModeSwitchALL stacks any values
            // still pending from an earlier visit.
            mImageCollectAdjustmentSwitchId = R.id.AdjustmentModeSwitchLeft;
            mImageCollectAdjustmentSwitch.check(mImageCollectAdjustmentSwitchId);
            AdjustmentModeSwitchALL();
            // ビューモードの設定
            mImageCollectView.SetViewMode(2);
        }
        // Assigned last, so during the calls above mActivityMode still holds the previous mode.
        mActivityMode = activityMode;
    }

    /**
     * Only one toast exists at a time. The overlay is armed so the next touch anywhere on the
     * screen dismisses the toast.
     */
    private void ToastMessage(CharSequence message) {
        CancelToast();
        mDaemonView.SetHandler(mHandler);

        // Example: a 1600-pixel preview area inside an 1800-pixel layout gives an offset of -100,
        // used when positioning the toast below Android R.
        int yoffset = (mImageCollectPreviewLayout.getHeight() - mImageCollectLayout.getHeight()) / 2;

        mCustomToast = new CustomToast();
        mCustomToast.makeText(this, message, Toast.LENGTH_SHORT, yoffset);
        mCustomToast.show();
    }

    /**
     * Wraps a Toast with a cancel flag, so a toast cancelled before show() never appears.
     */
    private class CustomToast {

        private Toast mToast = null;
        /**
         * Set by cancel and cleared by makeText; show() does nothing while it is set.
         */
        private boolean mBreak;

        public CustomToast() {
            mToast = null;
            mBreak = false;
        }

        public void makeText(Context context, CharSequence message, int duration, int yoffset) {
            mBreak = false;
            // The toast is always created with LENGTH_LONG.
            mToast = Toast.makeText(context, message, Toast.LENGTH_LONG);

            // タッチでトーストをキャンセルする
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below Android R the default toast view can still be fetched, so it is restyled
                // with a dark gray background and white text, and made to cancel on touch.
                mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, duration, yoffset);
                View toastView = mToast.getView();
                toastView.setBackgroundColor(Color.DKGRAY);
                if (toastView instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) toastView;
                    for (int i = 0; i < group.getChildCount(); ++i) {
                        View textView = group.getChildAt(i);
                        if (textView instanceof TextView) {
                            ((TextView) textView).setTextColor(Color.WHITE);
                        }
                    }
                }
                // Returning false leaves the touch unconsumed after cancelling the toast.
                toastView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            cancel();
                        }
                        return false;
                    }
                });
            }
        }

        public void show() {
            EpLog.d("show :");
            // Prevents a toast cancelled between makeText and show() from appearing.
            if (!mBreak) {
                EpLog.d("run:show");
                mToast.show();
            } else {
                EpLog.d("run:break");
            }
        }

        public void cancel() {
            EpLog.d("cancel");
            // Sets the flag before cancelling, so a later show() on the same object is ignored.
            mBreak = true;
            mToast.cancel();
        }
    }

    /**
     * Stays invisible until armed by SetHandler. It catches only the first press after a toast is
     * shown, then disarms itself.
     */
    private class DaemonView extends View {
        private Handler mHandlerAvtivity = null;

        public DaemonView(Context context) {
            super(context);
            Init();
        }

        public DaemonView(Context context, AttributeSet attrs) {
            super(context, attrs);
            Init();
        }

        public DaemonView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            Init();
        }

        public void SetHandler(Handler handlerAvtivity) {
            mHandlerAvtivity = handlerAvtivity;
            // Made visible only while armed, so the overlay does not see touches when no toast is
            // showing.
            this.setVisibility(View.VISIBLE);
        }

        private void Init() {
            this.setVisibility(View.INVISIBLE);
            // Alpha 0 makes the overlay fully transparent; it is sized to fill the whole
            // FrameLayout.
            this.setBackgroundColor(Color.argb(255 * 0, 0, 0, 0));
            this.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // ACTION_MASK strips the pointer index, so a press by any finger counts as a down
            // event.
            if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                if (mHandlerAvtivity != null) {
                    mHandlerAvtivity.sendEmptyMessage(MSG_PREVIEW_TOUCH_EVENT_ACTION_DOWN);
                    // Disarms after one message, so later touches do not keep posting cancel
                    // requests.
                    mHandlerAvtivity = null;
                    this.setVisibility(View.INVISIBLE);
                }
            }
            // Not consuming the event lets the FrameLayout pass the same touch to the views
            // underneath.
            return false;
        }
    }

    /**
     * A new non-cancelable DialogProgress is shown under the tag, so the dialog cannot be
     * dismissed by the user mid-process.
     */
    private void showDialog(String dialogTag) {
        mProgressDialog = DialogProgress.newInstance(dialogTag, 0, getString(R.string.processing_image_message));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getSupportFragmentManager(), dialogTag);
    }

    private void dismissDialog(String dialogTag) {
        // Looks the dialog up by tag instead of using mProgressDialog, so it still finds the
        // fragment shown under that tag if mProgressDialog now refers to a different instance.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * One brightness, contrast and saturation step. Region data is filled only for partial-mask
     * entries.
     */
    public class CorrectionParam {

        /**
         * True for a whole-image adjustment and false for a region-based one, as set by
         * StackBCSCParams.
         */
        private boolean mMaskType;
        private float mBcscBValue;
        private float mBcscCValue;
        private float mBcscSValue;
        private float mScale;
        private float mStrokeWidth;
        private Point mPreviewImageSize = new Point(0, 0);
        /**
         * Stroke points painted in the view, one inner list per stroke. It is null for whole-image
         * entries.
         */
        private List<List<PointF>> mPointArray;

        public boolean GetMaskType() {
            return mMaskType;
        }

        public float GetBcscBValue() {
            return mBcscBValue;
        }

        public float GetBcscCValue() {
            return mBcscCValue;
        }

        public float GetBcscSValue() {
            return mBcscSValue;
        }

        public Point GetPreviewImageSize() {
            return mPreviewImageSize;
        }

        public List<List<PointF>> GetPointArray() {
            return mPointArray;
        }

        public float GetScale() {
            return mScale;
        }

        public float GetStrokeWidth() {
            return mStrokeWidth;
        }

        /**
         * A null point list becomes an empty list in the copy. New outer and inner lists are
         * built, while each PointF element is added as the same instance.
         */
        public CorrectionParam Clone() {
            CorrectionParam correctionParam = new CorrectionParam();
            correctionParam.mMaskType = mMaskType;
            correctionParam.mBcscBValue = mBcscBValue;
            correctionParam.mBcscCValue = mBcscCValue;
            correctionParam.mBcscSValue = mBcscSValue;
            correctionParam.mPreviewImageSize = new Point(mPreviewImageSize.x, mPreviewImageSize.y);
            // The copy always gets a non-null list, so later code reading the cloned point array
            // gets an empty list rather than null.
            correctionParam.mPointArray = new ArrayList<List<PointF>>();
            if (mPointArray != null) {
                for (List<PointF> pointOneLine : mPointArray) {
                    List<PointF> pointOneLineClone = new ArrayList<PointF>();
                    for (PointF pointF : pointOneLine) {
                        PointF pointFClone = pointF;
                        pointOneLineClone.add(pointFClone);
                    }
                    correctionParam.mPointArray.add(pointOneLineClone);
                }
            }
            correctionParam.mScale = mScale;
            correctionParam.mStrokeWidth = mStrokeWidth;
            return correctionParam;
        }
    }

    /**
     * Ordered list of CorrectionParam entries stacked during one color adjustment session, plus
     * the image type they were made on.
     */
    public class CorrectionParamSet {

        private List<CorrectionParam> mParamArray = new ArrayList<CorrectionParam>();
        private int mImageType = 0;
        /**
         * Stored and returned through its accessors, and carried over by Clone.
         */
        private int mAfterPWCtype = 0;

        public void SetImageType(final int imageType) {
            mImageType = imageType;
        }

        public int GetImageType() {
            return mImageType;
        }

        public void AddParam(final CorrectionParam correctionParam) {
            mParamArray.add(correctionParam);
        }

        public CorrectionParam GetParam(final int i) {
            return mParamArray.get(i);
        }

        public void SetAfterPWC(final int afterPWCtype) {
            mAfterPWCtype = afterPWCtype;
        }

        public int GetAfterPWC() {
            return mAfterPWCtype;
        }

        public void Reset() {
            mParamArray.clear();
        }

        public int Size() {
            return mParamArray.size();
        }

        /**
         * Each parameter is cloned, so the copy stored in mCorrectionHistory is not affected when
         * the live set is later reset.
         */
        public CorrectionParamSet Clone() {
            CorrectionParamSet correctionParamSet = new CorrectionParamSet();
            List<CorrectionParam> paramArrayClone = new ArrayList<CorrectionParam>();
            for (CorrectionParam param : mParamArray) {
                paramArrayClone.add(param.Clone());
            }
            correctionParamSet.mParamArray = paramArrayClone;
            correctionParamSet.mImageType = mImageType;
            correctionParamSet.mAfterPWCtype = mAfterPWCtype;

            return correctionParamSet;
        }

    }

    /**
     * Thin wrapper over android.util.Log. Every level except d writes only while a debugger is
     * attached.
     */
    static class EPxLog {

        public static final void v(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.v(tag, msg);
            }
        }

        /**
         * Always logs, with or without a debugger.
         */
        public static final void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static final void i(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.i(tag, msg);
            }
        }

        public static final void w(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.w(tag, msg);
            }
        }

        public static final void e(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.e(tag, msg);
            }
        }
    }

    /**
     * A long press opens the hidden menu only after the double-tap sequence has set mDebugMode to
     * 4. The long press must be on the header or one of the two toolbars wired to onTouch.
     */
    private final GestureDetector.SimpleOnGestureListener onGestureDetectorListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public void onLongPress(final MotionEvent e) {
                    // The menu is shown by posting a message rather than directly, so it opens
                    // from executeMessage like the other dialogs.
                    if (mDebugMode == 4) mHandler.sendEmptyMessage(MSG_DEBUG_MODE);
                    super.onLongPress(e);
                }
            };
}
