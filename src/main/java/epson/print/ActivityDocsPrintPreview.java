/*
 * Shows a page-by-page preview of a document and starts printing it, either rendering PDF pages on
 * the device or uploading the file to a remote print server that renders preview pages itself.
 * Nearly all control flow runs as messages on mUiHandler: onInitEnd binds the print service and
 * posts message 10, which picks the printMode bit set from the printer kind and file type. Message
 * 11 or 13 then starts remote or local preview, message 22 begins a print, and message 7 tears
 * everything down and leaves. Background RxAsynctask subclasses create and upload server jobs,
 * poll rendering and fetch pages, and they report back through the same handler. The handler, the
 * tasks and the activity callbacks share printMode, the page counters, isCreateJobDone and the
 * settings snapshot, and mConnect keeps the polling and next-page server calls from interleaving.
 */
package epson.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.GDConversionSetupParams;
import com.epson.iprint.prtlogger.model.PrintLog;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.ReviewInvitationDialog;
import com.epson.mobilephone.common.ReviewInvitationViewModel;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.wifidirect.NfcTagUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.ExternalFileUtils;
import epson.common.Info_paper;
import epson.common.IprintLicenseInfo;
import epson.common.IprintLicenseManager;
import epson.common.RxAsynctask;
import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.helper.DisplayCompat;
import epson.common.helper.ExtrasCompat;
import epson.print.Util.EPLog;
import epson.print.Util.Photo;
import epson.print.Util.ViewUtils;
import epson.print.gdconv.ConvertProgressActivity;
import epson.print.pdf.pdfRender;
import epson.print.screen.LocalDocumentParams;
import epson.print.screen.PaperSourceInfo;
import epson.print.screen.PaperSourceSetting;
import epson.print.screen.PaperSourceSettingScr;
import epson.print.screen.PrintProgress;
import epson.print.screen.PrintSetting;
import epson.print.screen.SettingScr;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.CustomTitleAlertDialogBuilder;
import epson.server.utils.MyUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ActivityDocsPrintPreview extends ActivityIACommon implements
    CommonDefine, View.OnClickListener, ReviewInvitationDialog.OnClickListener,
    CustomDialog.DialogCallback, CustomDialog.ClickListener {

  private static final String TAG = "ActivityDocsPrintPreview";

  /**
   * Dialog tags that CustomDialogManager passes back to onCreateDialog and onClickDialog; a tag
   * must appear in both switches for its dialog to be built and for its buttons to be answered.
   */
  private static final String CONFIRM_GDOC_COV = "tag_confirm_gdoc_cov";
  private static final String CONFIRM_GOOGLE_PLAY_NOT_AVAILABLE = "tag_confirm_google_play_not_available";
  private static final String NOAVAILABLE_NETWORK = "tag_dialog_no_available_network";
  private static final String CONFIRM_REMOTEPRINT = "tag_dialog_confirm_remote_print";
  private static final String CONFIRM_REMOTEPRINT_PREVIEW = "tag_dialog_confirm_remote_print_preview";
  private static final String GDOC_CONVERT_FAIL = "tag_dialog_gdoc_convert_fail";
  private static final String GDOC_CONVERT_INTERNET_PROBLEM = "tag_dialog_gdoc_convert_internet_problem";
  private static final String GDOC_CONVERT_SIZEOVER_DOC = "tag_dialog_gdoc_convert_sizeover_doc";
  private static final String GDOC_CONVERT_SIZEOVER_PPT = "tag_dialog_gdoc_convert_sizeover_ppt";
  private static final String GDOC_CONVERT_SIZEOVER_XLS = "tag_dialog_gdoc_convert_sizeover_xls";
  private static final String NOT_PRINTER_SELECTED = "tag_dialog_not_printer_selected";
  private static final String DIALOG_PASS = "tag_dialog_pass";

  private static final String DIALOG_TAG_SIGN_IN_FAILED = "sign-in_failed";

  /**
   * Extra key under which onCreate reads a serialized PrintLog from the starting intent.
   */
  public static final String PARAMS_KEY_DOC_PRINT_LOG = "print_log";
  public static final String PARAMS_KEY_GD_CONVERT_DOC_MODE = "gd_convert_document_mode";
  /**
   * Request code for the conversion activity; every result code it returns is handled in the first
   * branch of onActivityResult.
   */
  private static final int CONVERT_AUTHENTICATE = 1;
  /**
   * Bit flags OR-ed into printMode. A remote printer with preview on and a server-rendered file
   * gives 1 | 2 | 4 = 7, a local PDF gives 2, and a local convertible file gives 2 | 8 = 10.
   * PRINT_LOCAL is zero, so local is tested as the PRINT_REMOTE bit being clear.
   */
  private static final int PRINT_LOCAL = 0;
  private static final int PRINT_REMOTE = 1;
  private static final int PRINT_SHOWPREVIEW = 2;
  private static final int PRINT_RENDER_SERVER = 4;
  private static final int PRINT_GDOC_COV = 8;

  /**
   * Name of the SharedPreferences file that holds PRINTER_NAME, PRINTER_ID and SOURCE_TYPE, read
   * by loadConfig and written before opening settings or printing.
   */
  private static final String PREFS_NAME = "PrintSetting";
  /**
   * Default-preferences key that stays true until the user ticks the box in the conversion consent
   * dialog and presses OK.
   */
  private static final String confirmDlgShowPref = "ConfirmDlgShow";

  private DocsPrintPreviewViewModel docsPrintPreviewViewModel;
  private ReviewInvitationViewModel mReviewInvitationViewModel;
  /**
   * Builds dialogs on demand by tag through onCreateDialog and delivers button presses to
   * onClickDialog.
   */
  private CustomDialogManager mCustomDialogManager;

  /**
   * Analytics route for the conversion flow, chosen in onCreate from whether another app sent the
   * file; passed to the conversion activity, the view model and each analytics event.
   */
  private String gDocConvertDocumentMode;

  /**
   * 1-based number of the page now shown; together with mStartPageView and mEndPageView it drives
   * the page label and the prev/next buttons.
   */
  private int mCurrentPageView;

  private TextView mPageNum;

  private TextView mSizeInfo;

  private Button mPrint;
  private Button mPre;
  private Button mNext;
  private LinearLayout mLn_zoomview;
  private RelativeLayout mRl_zoomview;

  private ImageView mImageView;

  private TextView mDisablePreviewMsg;

  private View mProgress;

  /**
   * Image list handed to the progress screen for remote printing; assigned on the UI thread in
   * PreparePrintTask.onPostExecute before startPrintActivity reads it.
   */
  private EPImageList mPrintImageList;

  private PrintLog mPrintLog;
  /**
   * Parameters for printing a PDF on a local printer, built by PreparePrintTask;
   * startPrintActivity returns without starting anything while this is null.
   */
  private PrintProgress.ProgressParams mLocalPrintProgressParams;

  /**
   * Layout size computed by setOrentationView for the paper frame; the no-preview message reuses
   * it so both fill the same box.
   */
  private RelativeLayout.LayoutParams Relative_para;

  /**
   * Printer paper sources delivered by message 100; when non-null, tapping the size label opens
   * the paper source screen instead of the full settings.
   */
  private ArrayList<PaperSourceSetting> aPaperSourceSetting;

  /**
   * Values cached by loadConfig from the stored document settings; they are refreshed before each
   * preview image and each layout pass.
   */
  private int paperSize;
  private int mColorMode;
  private int mLayout;
  private int mLayoutMulti;
  private Info_paper mPaperSize;
  private String mPrinterName;
  private String printerId;
  /**
   * Swipe tracking on the preview image: x at touch down, and at touch up the distance travelled,
   * positive when the finger moved left.
   */
  private float mStartX;
  private float mMoveX;
  private String docFileName;
  /**
   * Path resolved in onCreate; message 10 copies it back into docFileName because a successful
   * conversion replaces docFileName with the downloaded file.
   */
  private String docFileName_org;
  /**
   * mStartPage..mEndPage is the print range from settings, mStartPageView..mEndPageView the range
   * the preview can show; mStartPageView is only ever set to 1.
   */
  private int mStartPage;
  private int mEndPage;
  private int mStartPageView;
  private int mEndPageView;
  /**
   * Set while the server is still rendering, so the page total is open; it keeps the next button
   * visible and is sent to the settings screen as PRINTAREA until message 32 clears it.
   */
  private boolean disablePrintArea = false;
  /**
   * Sent to the settings screen as lock_print_range; set again when remote settings change and
   * cleared once message 32 reports the page total.
   */
  private boolean isLockPrintRange = true;

  /**
   * Page total seen by the previous message 32, so the print range is reset only when the total
   * actually changed.
   */
  private int mPreviousTotalPage = 0;
  private int printMode = PRINT_SHOWPREVIEW;
  private Bitmap mBitmap = null;
  /**
   * Written by setOrentationView on the UI thread and read by PreparePrintTask on a background
   * thread, hence volatile; true when the preview frame is laid out landscape.
   */
  private volatile boolean mPreviewPaperAreaLandscape;
  /**
   * Orientation of the preview frame: set from the renderer's rotate result for local page 1, or
   * from the bitmap's width and height for each remote page.
   */
  private boolean mIsPortrait = true;
  /**
   * Paths of downloaded server preview images in page order; index n holds page n + 1, which
   * prevPage and nextPage rely on.
   */
  private EPImageList mRemotePreviewImageList = new EPImageList();
  /**
   * Whether the printer was remote when saveCurSettings ran; a different value after settings or
   * NFC forces a full restart through message 10.
   */
  private boolean isRemotePrinterOld = false;
  /**
   * Snapshot taken by saveCurSettings and compared by resetPageRangeBySettings and
   * isRemotePrintSettingsChanged after another screen may have changed the settings.
   */
  private PrintSetting mCurPrintSetting = null;
  private pdfRender mPdfRender = null;
  private String mCurPrinterName;
  private String mCurPrinterEmailAdress;
  /**
   * Password for an encrypted PDF, empty until typed into the password dialog; PreparePrintTask
   * passes it on so the print screen can open the file too.
   */
  private String pdfpass = "";
  /**
   * True once a server job exists; message 22 then skips the upload, and teardown ends the job
   * through the service.
   */
  boolean isCreateJobDone = false;
  /**
   * Gate for NFC tags in onNewIntent; raised only once a preview page is displayed or preview is
   * turned off.
   */
  boolean isEnableNFCTouch = false;
  /**
   * Cleared while the progress bar is up so onBack ignores the back key during work.
   */
  private boolean isBackKeyOK = true;
  private boolean confirmDlgShow = true;
  private boolean remoteEnableShowWarning = true;
  private boolean remoteEnableShowPreview = true;
  private EditText etPW;

  private ImageView paperMissmath = null;

  private IEpsonService mEpsonService = null;

  /**
   * The running server preview poller; cancelLoadRemotePreviewTask cancels it under mConnect and
   * drops the reference.
   */
  LoadRemotePreviewTask loadRemotePreviewTask = null;

  PaperSourceInfo paperSourceInfo = null;

  /**
   * Set after a printer change so the next preview page shown by message 0 or 31 presses Print
   * automatically; cleared once used.
   */
  boolean bAutoStartPrint = false;

  /**
   * Return codes checked here: EPS_ERR_NONE for server job creation, and the conversion activity's
   * result codes handled in onActivityResult.
   */
  private static final int EPS_ERR_NONE = 0;
  final static int CONVERTED_OK = 100;
  final static int CONVERT_FAIL = 101;
  final static int AUTHENTICATE_RECOVERABLE = 107;

  /**
   * Local code sent in message 39 for a file name longer than 256 characters; it shares that
   * switch with the server's error codes.
   */
  private static final int ERR_FILENAME_OVER_256_CHARACTERS = -1;

  // Intent request codes
  final static int REQUEST_CODE_PRINTER_CHANGE = 5;
  /**
   * The paper source screen and the settings screen both return under this code, and
   * onActivityResult ends with the shared settings-changed check for it.
   */
  final static int REQUEST_CODE_PRINT_PREFERENCE_ACTIVITY = 6;
  final static int REQUEST_CODE_TURN_ON_WIFI = 7294; // Turn on wifi.

  // リモートプレビュー取得処理の排他用
  private static final Object mConnect = new Object();

  /**
   * Preferences file and keys for the remote print options read in onCreate: whether to warn
   * before remote printing and whether to fetch server previews.
   */
  private static final String PREFS_EPSON_CONNECT = "PREFS_EPSON_CONNECT";
  private static final String ENABLE_SHOW_WARNING = "ENABLE_SHOW_WARNING";
  private static final String ENABLE_SHOW_PREVIEW = "ENABLE_SHOW_PREVIEW";

  // ---------------------------------------------------------------------------------------------------
  // メッセージハンドラ
  //
  final Handler mUiHandler = new Handler(Utils.getAppropriateLooper(),
      new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
          // Only message 7, the teardown, still runs while finishing; every other code handled
          // below is dropped so no view update or new work starts on a closing screen.
          if (isFinishing()) {
            // 終了処理中は画面更新系のメッセージを無視する
            switch (msg.what) {
              case 0:
              case 1:
              case 4:
              case 6:
              case 10:
              case 11:
              case 13:
              case 22:
              case 30:
              case 31:
              case 32:
              case 33:
              case 39:
              case 50:
              case 100:
                return true;
              default:
                break;
            }
          }

          // Codes returned by pdfRender.openPdfFile are posted here unchanged, so they share this
          // switch with the screen's own codes; a code not listed reaches the default and throws.
          switch (msg.what) {
            // ----------------------------------------------
            // ローカルプレビュー描画完了
            case 0:
              EPLog.d(TAG, "handleMessage : CONVERTED_OK");
              enableProgressBar(false);
              // CONVERTED_PAGE names the page the renderer just converted; it becomes current
              // before the label and buttons are redrawn and getConvertedPagePreview supplies its
              // image path.
              mCurrentPageView = msg.getData().getInt("CONVERTED_PAGE");
              updatePageTextView();
              updatePrevNextButtonView();
              setNewImageView(mPdfRender.getConvertedPagePreview());
              // Orientation is decided once, from page 1; later pages are drawn into the frame
              // laid out then.
              if (mCurrentPageView == 1) {
                mIsPortrait = !mPdfRender.rotate();
                setOrentationView(mIsPortrait);
              }
              isEnableNFCTouch = true;
              // After a printer change in onActivityResult, the first freshly shown page starts
              // printing as if Print had been tapped.
              if (bAutoStartPrint) {
                onClick(mPrint);
                EPLog.d(TAG, "onClick(mPrint)");
                bAutoStartPrint = false;
              }
              break;

            // パスワード付きPDF
            case 1:
              mCustomDialogManager.showDialog(DIALOG_PASS);
              break;

            // ----------------------------------------------
            // Renderingアニメーション
            case 4:
              EPLog.d(TAG, "handleMessage : STAR_CONVERT");
              enableProgressBar(true);
              break;

            // Bitmap decoding failed in setNewImageView; the error dialog's OK posts message 7 and
            // closes the screen.
            case 6:
              enableProgressBar(false);
              showErrorDialog(getString(R.string.str_error_tile), getString(R.string.str_error_ms));
              break;

            // ----------------------------------------------
            // 終了処理
            case 7: {
              // Teardown first stops the renderer's preview and printing flags, then stops server
              // polling, so no more pages are produced while leaving.
              if ((mPdfRender != null)) {
                mPdfRender.setMIsPreviewCon(false);
                mPdfRender.setPrintingStt(false);
              }

              // キャンセル処理
              cancelLoadRemotePreviewTask();

              // A created server job is ended here; the flag is cleared only when the call returns
              // without a RemoteException.
              if (isCreateJobDone) {
                try {
                  mEpsonService.EpsonConnectEndJob();
                  isCreateJobDone = false;
                } catch (RemoteException e) {
                  e.printStackTrace();
                }
              }

              // Runs the same directory initialisers onCreate used, for the view, copy and image
              // conversion directories and the conversion cache, before the screen closes.
              ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this).initTempViewDir();
              ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this).initTempCRDir();
              ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this).getPrintDir();
              ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this).initTempImageConversionDir();

              ExternalFileUtils.getInstance(getApplicationContext())
                  .initTempCacheDirectory(ExternalFileUtils.TempCacheDirectory.GOOGLE_DRIVE_CONVERT);

              // An analytics Delete event is sent on every teardown, whether or not a conversion
              // ran.
              ManualInjector.getAnalyticsInstance()
                  .sendEventSetupGDConversion(
                      ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(),
                          gDocConvertDocumentMode, GDConversionSetupParams.Process.Delete,
                          null, GDConversionSetupParams.Status.Success));

              // Activity 終了
              if (msg.arg1 == 200) {
                // arg1 200 comes from the print screen's result under request 255. A document sent
                // by VIEW or SEND from another app just finishes back to that app; otherwise the
                // user goes to the home screen.
                final Intent intent = getIntent();
                if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(
                    intent.getAction())) {
                  finish();
                } else {
                  gotoHome();
                }
              } else {
                finish();
              }
              break;
            }

            // ----------------------------------------------
            // 初期化終了 印刷モード判定
            case 10:
              // Waits for the service binding by re-posting itself every 100 ms until
              // onServiceConnected has set mEpsonService, with the progress bar up meanwhile.
              enableProgressBar(true);
              if (mEpsonService == null) {
                mUiHandler.sendEmptyMessageDelayed(10, 100);
              } else {
                enableProgressBar(false);

                // Resets to a one-page view and a 1..1 print range before the file has been
                // opened.
                mStartPageView = 1;
                mCurrentPageView = 1;
                mEndPageView = 1;
                resetPageRange();

                // Starts again from the original path because a previous conversion may have
                // replaced docFileName.
                docFileName = docFileName_org;

                isEnableNFCTouch = false;

                // Remote printers: server-convertible files, and PDFs whose open call returns 13,
                // are rendered by the server; convertible office files are converted first and
                // then also go to the server. A PDF whose open call returns another code, such as
                // a password request, keeps local rendering. Other types end with a toast and
                // teardown.
                if (MyPrinter.isRemotePrinter(ActivityDocsPrintPreview.this)) {
                  printMode = PRINT_REMOTE | (remoteEnableShowPreview ? PRINT_SHOWPREVIEW : 0);
                  if (Utils.isECConvertFile(docFileName)) {
                    printMode |= PRINT_RENDER_SERVER;
                  } else if (Utils.checkMimeType(docFileName, "application/pdf")) {
                    if (mPdfRender.openPdfFile(docFileName, "", ActivityDocsPrintPreview.this)
                        == 13) {
                      printMode |= PRINT_RENDER_SERVER;
                    }
                  } else if (Utils.isGConvertFile(docFileName)) {
                    printMode |= PRINT_GDOC_COV;
                    printMode |= PRINT_RENDER_SERVER;
                  } else {
                    Toast.makeText(ActivityDocsPrintPreview.this,
                        getString(R.string.file_size_notsupport), Toast.LENGTH_LONG)
                        .show();
                    mUiHandler.sendEmptyMessage(7);
                    return false;
                  }
                } else {
                  // Local printers render PDFs themselves and accept convertible files only after
                  // conversion; every other type ends with a toast and teardown.
                  printMode = PRINT_SHOWPREVIEW;
                  if (Utils.isGConvertFile(docFileName)) {
                    printMode |= PRINT_GDOC_COV;
                  } else if (!Utils.checkMimeType(docFileName, "application/pdf")) {
                    Toast.makeText(ActivityDocsPrintPreview.this,
                        getString(R.string.file_size_notsupport), Toast.LENGTH_LONG)
                        .show();
                    mUiHandler.sendEmptyMessage(7);
                    return false;
                  }
                }

                // Without preview the page label and buttons are hidden and a message fills the
                // frame instead.
                if ((printMode & PRINT_SHOWPREVIEW) != 0) {
                  mDisablePreviewMsg.setVisibility(View.GONE);
                } else {
                  mPageNum.setVisibility(View.INVISIBLE);
                  mPre.setVisibility(View.INVISIBLE);
                  mNext.setVisibility(View.INVISIBLE);
                  mImageView.setImageBitmap(null);
                  mDisablePreviewMsg.setVisibility(View.VISIBLE);
                }
                mImageView.setImageBitmap(null);
                setOrentationView(mIsPortrait);

                // Convertible files need Google Play services and a network; the network check
                // runs off the UI thread, then the no-network dialog, the consent dialog or the
                // conversion itself follows.
                if ((printMode & PRINT_GDOC_COV) != 0) {
                  // Google API :
                  if (Utils.isGooglePlayServiceAvailable(ActivityDocsPrintPreview.this)) {
                    new RxAsynctask<Void, Void, Boolean>() {

                      @Override
                      protected void onPreExecute() {
                        super.onPreExecute();
                        mProgress.setVisibility(View.VISIBLE);
                      }

                      @Override
                      protected Boolean doInBackground(Void... params) {
                        MyUtility mUtil = new MyUtility();

                        // 回線接続有無
                        if (!epson.print.Util.Utils.getInstance().isNetworkAvailable(
                            ActivityDocsPrintPreview.this) ||
                            mUtil.doNet(ActivityDocsPrintPreview.this) == "") {
                          return false;
                        }

                        return true;
                      }


                      @Override
                      protected void onPostExecute(Boolean result) {

                        mProgress.setVisibility(View.GONE);

                        // The screen may have closed while the network check ran, so nothing is
                        // shown then.
                        if (isFinishing()) {
                          return;
                        }

                        super.onPostExecute(result);

                        if (!result) {
                          // 回線接続が無い場合
                          mCustomDialogManager.showDialog(NOAVAILABLE_NETWORK);
                        } else {
                          // Google Drive 変換 確認ダイアログ
                          if (confirmDlgShow) {
                            // confirmDlgShow is false once the user ticked the box in an earlier
                            // consent dialog and saved it, so the conversion starts directly.
                            mCustomDialogManager.showDialog(CONFIRM_GDOC_COV);
                          } else {
                            // 変換 開始 Activity 起動
                            startConvertActivity();
                          }
                        }
                      }
                    }.execute();
                  } else {
                    // Google Play開発者サービスが利用できない場合
                    mCustomDialogManager.showDialog(CONFIRM_GOOGLE_PLAY_NOT_AVAILABLE);

                    ManualInjector.getAnalyticsInstance()
                        .sendEventSetupGDConversion(ManualInjector
                            .getGDConversionModel(MyPrinter.getCurPrinter(),
                                gDocConvertDocumentMode, GDConversionSetupParams.Process.Login,
                                null,
                                GDConversionSetupParams.Status.GooglePlayServiceIsNotInstalled));
                  }
                } else {
                  // Non-convertible files: pushes the stored settings to the service in the
                  // background, then continues to the preview through message 11.
                  new RxAsynctask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                      super.onPreExecute();

                      enableProgressBar(true);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                      adjustPrintSettings();

                      return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                      super.onPostExecute(result);

                      enableProgressBar(false);

                      mUiHandler.sendEmptyMessage(11);
                    }
                  }.execute();
                }
              }
              break;

            // ----------------------------------------------
            // プレビュー表示
            case 11:
              if ((printMode & PRINT_RENDER_SERVER) != 0) {
                // A converted document arrives as a downloaded PDF that must also open locally
                // with code 13; only then does the server preview path continue.
                if (Utils.checkMimeType(docFileName, "application/pdf")
                    && (printMode & PRINT_GDOC_COV) != 0
                    && mPdfRender.openPdfFile(docFileName, "", ActivityDocsPrintPreview.this) != 13) {
                  return false;
                }
                if (Utils.checkMimeType(docFileName, "application/pdf") && isPdfFileNotPrintable()) {
                  return false;
                }
                // The server has not reported a page count yet, so the print range stays open
                // until message 32.
                disablePrintArea = true;
                if ((printMode & PRINT_SHOWPREVIEW) != 0) {
                  // With warnings enabled the user must accept the remote print notice first; the
                  // answer arrives in onClickDialog, and Yes posts message 30.
                  if (remoteEnableShowWarning) {
                    mCustomDialogManager.showDialog(CONFIRM_REMOTEPRINT_PREVIEW);
                  } else {
                    mUiHandler.sendEmptyMessage(30);
                  }
                } else {
                  isEnableNFCTouch = true;
                }
              } else {
                // Locally rendered PDFs are opened by message 13.
                mUiHandler.sendEmptyMessage(13);
              }
              break;

            // PDFファイルを開いてプレビュー描画開始
            case 13: {
              // Opens with the current password, empty at first. Code 13 continues to preview; any
              // other code is posted back as a message, so for example a return of 1 shows the
              // password dialog.
              int rc = mPdfRender.openPdfFile(docFileName, pdfpass, ActivityDocsPrintPreview.this);
              if (rc == 13) {
                if (isPdfFileNotPrintable()) {
                  return false;
                }
                // The renderer's page total becomes the end of both the view range and the print
                // range.
                mEndPageView = mPdfRender.totalPages();
                resetPageRange();

                if ((printMode & PRINT_SHOWPREVIEW) == PRINT_SHOWPREVIEW) {
                  // Renders only the current page for display; with preview off the file stays
                  // open and only NFC is enabled.
                  mPdfRender.startConvertPage(mCurrentPageView, 1, 0);
                } else {
                  isEnableNFCTouch = true;
                }
              } else {
                mUiHandler.sendEmptyMessage(rc);
              }
              break;
            }

            // 印刷開始
            case 22:
              // Removes queued duplicates so repeated taps, or the upload task's own re-post,
              // start a single print.
              mUiHandler.removeMessages(22);
              // Server-rendered files need a job first: PrintUploadTask creates and uploads it,
              // sets isCreateJobDone and re-posts 22, which then goes to PreparePrintTask.
              if ((printMode & PRINT_RENDER_SERVER) != 0 && !isCreateJobDone) {
                new PrintUploadTask().execute(docFileName);
              } else {
                new PreparePrintTask().execute();
              }
              break;

            // リモートプレビュー取得開始
            case 30:
              // Starts job creation, upload and polling; the reference is kept so the back key,
              // the waiting dialog's button and teardown can cancel it.
              enableProgressBar(false);
              loadRemotePreviewTask = new LoadRemotePreviewTask();
              loadRemotePreviewTask.execute(docFileName);
              break;

            // リモートプレビュー画像の表示
            case 31: {
              EPLog.d(TAG, "handleMessage : CONVERTED_OK_EC");
              enableProgressBar(false);
              // msg.obj holds the local path of the downloaded page image and CONVERTED_PAGE its
              // page number.
              String strMsg = (String) msg.obj;
              mCurrentPageView = msg.getData().getInt("CONVERTED_PAGE");
              updatePageTextView();
              updatePrevNextButtonView();
              setNewImageView(strMsg);
              // Each remote page carries its own orientation: an image wider than tall switches
              // the frame to landscape.
              if (mBitmap != null) {
                if (mBitmap.getWidth() > mBitmap.getHeight()) {
                  mIsPortrait = false;
                } else {
                  mIsPortrait = true;
                }
                setOrentationView(mIsPortrait);
              }

              isEnableNFCTouch = true;
              if (bAutoStartPrint) {
                onClick(mPrint);
                EPLog.d(TAG, "onClick(mPrint)");
                bAutoStartPrint = false;
              }
              break;
            }

            // Sent when the server has finished rendering or the page total is settled. The
            // open-range state is cleared, and the print range resets only on a changed total,
            // e.g. a previous total 0 and a new 5 resets the range to 1..5.
            case 32:
              // 表示可能な全ページ数が変わった場合
              disablePrintArea = false;
              isLockPrintRange = false;
              if (mPreviousTotalPage != mEndPageView) {
                // ページ範囲の変更
                resetPageRange();
              }
              updatePrevNextButtonView();
              updatePageTextView();
              mPreviousTotalPage = mEndPageView;
              break;

            // 印刷設定変更後の再表示
            case 33:
              // After settings or a printer change, a different printer name first resets the
              // stored range. Server rendering restarts its job only when
              // isRemotePrintSettingsChanged reports a change; local previews reload the settings
              // and re-render from page 1.
              resetPageRangeBySettings();
              if ((printMode & PRINT_RENDER_SERVER) != 0) {
                if (isRemotePrintSettingsChanged()) {
                  isLockPrintRange = true;
                  cancelLoadRemotePreviewTask();
                  if ((printMode & PRINT_SHOWPREVIEW) != 0) {
                    mUiHandler.sendEmptyMessage(30);
                    break;
                  }
                  // Without preview the job is not recreated now; clearing the flag makes the next
                  // print upload again.
                  isCreateJobDone = false;
                  setOrentationView(mIsPortrait);
                }
                break;
              }
              if ((printMode & PRINT_SHOWPREVIEW) != 0) {
                // Local preview restarts at page 1 with the new settings.
                loadConfig();
                mPdfRender.startConvertPage(1, 1, 0);
                break;
              }
              setOrentationView(mIsPortrait);
              break;

            // Maps the server return code in arg1 to a title and message; unknown codes keep the
            // general server error. Some codes are shown in hex, e.g. -1056 becomes 0XFFFFFBE0.
            case 39: {
              String title = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
              String message = getString(R.string.ECC_ERR_SVR_GENERAL);
              // Back is enabled again because the failing step may have left the progress bar up.
              isBackKeyOK = true;
              switch (msg.arg1) {
                case -1100:
                  title = getString(R.string.EC_ERR_COMM_ERROR_TITLE);
                  message = getString(R.string.EC_ERR_COMM_ERROR);
                  break;
                case -1056:
                case -1204:
                case -1200:
                  title = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
                  message = getString(R.string.ECC_ERR_SVR_GENERAL)
                      + getString(R.string.ECC_ERR_SVR_GENERAL2)
                      + "0X" + Integer.toHexString(msg.arg1).toUpperCase()
                      + getString(R.string.ECC_ERR_SVR_GENERAL3);
                  break;
                case ERR_FILENAME_OVER_256_CHARACTERS:
                  title = getString(R.string.epsonconnect_str_error_filename_too_long_title);
                  message = getString(R.string.epsonconnect_str_error_filename_too_long);
                  break;
                case -1209:
                case -1208:
                  title = getString(R.string.ECC_ERR_SVR_BUSY_TITLE);
                  message =
                      getString(R.string.ECC_ERR_SVR_BUSY) + "0X" +
                          Integer.toHexString(msg.arg1).toUpperCase() +
                          getString(R.string.ECC_ERR_SVR_BUSY2);
                  break;
                // The only case whose dialog does not close the screen: it returns early and
                // leaves the preview open.
                case -1207: {
                  message = getString(R.string.ECC_ERR_SVR_PAGE_NOT_PREPARED);
                  AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDocsPrintPreview.this)
                      .setCancelable(false)
                      .setTitle(title)
                      .setMessage(message)
                      .setNegativeButton(getString(R.string.ok),
                          new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              enableProgressBar(false);
                              dialog.cancel();
                            }
                          });
                  builder.create().show();
                  return false;
                }
                case -1206:
                  title = getString(R.string.epsonconnect_str_print_job_too_many_title);
                  message = getString(R.string.epsonconnect_str_print_job_too_many);
                  break;
                case -1205:
                  title = getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG_TITLE);
                  // The service reports the size limit in bytes and it is shown in whole
                  // megabytes, e.g. 10485760 / 1024 / 1024 = 10; if the call throws, the general
                  // message stays.
                  try {
                    message = String.format(getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG_FORMAT),
                        mEpsonService.EpsonConnectGetRemotePrintMaxFileSize() / 1024 / 1024);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  break;
                case -1203:
                  title = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY_TITLE);
                  message = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY);
                  break;
                case -1202:
                  title = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID_TITLE);
                  message = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID);
                  break;
                case -1201:
                  title = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED_TITLE);
                  message = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED);
                  break;
                default:
                  break;
              }

              showErrorDialog(title, message);
              break;
            }

            // プレビュー領域の再描画
            case 50:
              // Delayed redraw posted by setOrentationView so the new padding and layout params
              // are drawn.
              mLn_zoomview.invalidate();
              mRl_zoomview.invalidate();
              break;

            // 用紙情報の表示
            case 100:
              // Paper sources from the printer highlight the size label and show the mismatch icon
              // when they disagree with the stored settings; null restores the plain style and
              // hides the icon.
              aPaperSourceSetting = ExtrasCompat
                  .getParcelableArrayListCompat(msg.getData(), "PAPERSOURCEINFO",
                      PaperSourceSetting.class);
              if (aPaperSourceSetting != null) {
                mSizeInfo.setBackgroundColor(getResources().getColor(R.color.epson_blue));
                mSizeInfo.setTextColor(getResources().getColor(R.color.all_white));

                // Settings are loaded fresh for each check because the user may have changed them
                // since the previous report.
                PrintSetting setting = new PrintSetting(ActivityDocsPrintPreview.this,
                    PrintSetting.Kind.document);
                setting.loadSettings();
                if (paperSourceInfo.checkPaperMissmatch(setting, aPaperSourceSetting)) {
                  paperMissmath.setVisibility(View.VISIBLE);
                } else {
                  paperMissmath.setVisibility(View.GONE);
                }
              } else {
                mSizeInfo.setBackground(getResources().getDrawable(R.drawable.text_view_boder));
                mSizeInfo.setTextColor(getResources().getColor(R.color.epson_blue));
                paperMissmath.setVisibility(View.GONE);
              }
              break;

            default:
              throw new IllegalStateException("Unexpected value: " + msg.what);
          }
          return false;
        }
      }
  );

  /**
   * Keeps mEpsonService in step with the binding and registers the callback on connect; message 10
   * polls this field to know when the service is ready.
   */
  private ServiceConnection mEpsonConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      try {
        mEpsonService.unregisterCallback(mCallback);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
      mEpsonService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      mEpsonService = IEpsonService.Stub.asInterface(service);
      if (mEpsonService != null) {
        try {
          mEpsonService.registerCallback(mCallback);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
  };


  /**
   * Callback registered with the service on connect; this screen ignores every notification.
   */
  private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
    @Override
    public void onFindPrinterResult(String value0, String value1,
                                    String value2, String value3, String value4)
        throws RemoteException {
    }

    @Override
    public void onGetInkState() throws RemoteException {
    }

    @Override
    public void onGetStatusState() throws RemoteException {
    }

    @Override
    public void onNotifyProgress(int value0, int value1)
        throws RemoteException {
    }

    @Override
    public void onNotifyError(int value0, int value1, boolean value2)
        throws RemoteException {
    }

    @Override
    public void onNotifyEndJob(int value) throws RemoteException {
    }

    @Override
    public void onNotifyContinueable(int value) throws RemoteException {
    }
  };

  /**
   * Sets up the view models, temp directories, views and touch handlers, resolves the document
   * path from the intent and reads the dialog and remote-preview preferences; preview work starts
   * only in onInitEnd.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ManualInjector.getNewLoggerController().stopLoggerIfNotAgreed();

    mReviewInvitationViewModel =
        new ViewModelProvider(this)
            .get(ReviewInvitationViewModel.class);

    // The review view model raises this event when the store review invitation should appear.
    mReviewInvitationViewModel.getShowInvitationLiveData().observe(
        this, new Observer<Boolean>() {
          @Override
          public void onChanged(Boolean showInvitationEvent) {
            if (showInvitationEvent) {
              showStoreDialog();
            }
          }
        });

    observeData();

    Intent intent = getIntent();

    mCustomDialogManager = CustomDialogManager.initDialog(this);

    // A missing or wrongly typed extra leaves mPrintLog null; the code that needs it creates one
    // later.
    try {
      mPrintLog = ExtrasCompat
          .getSerializableExtraCompat(intent, PARAMS_KEY_DOC_PRINT_LOG, PrintLog.class);
    } catch (ClassCastException e) {
    }

    epson.print.Util.Utils.getInstance();
    ExternalFileUtils.getInstance(this).initTempViewDir();
    ExternalFileUtils.getInstance(this).initTempCRDir();
    ExternalFileUtils.getInstance(this).initPrintDir();
    ExternalFileUtils.getInstance(this).initTempImageConversionDir();

    ExternalFileUtils.getInstance(getApplicationContext())
        .initTempCacheDirectory(ExternalFileUtils.TempCacheDirectory.GOOGLE_DRIVE_CONVERT);

    setContentView(R.layout.doc_print_preview);

    setActionBar(R.string.document_btn_label, true);

    ViewUtils.setWindowInsets(this);

    mProgress = findViewById(R.id.progress);

    mPageNum = (TextView) findViewById(R.id.tv_page_num);
    mSizeInfo = (TextView) findViewById(R.id.tv_page_size);
    mPre = (Button) findViewById(R.id.btn_pre);
    mNext = (Button) findViewById(R.id.btn_next);
    mPrint = (Button) findViewById(R.id.btn_print);
    mLn_zoomview = (LinearLayout) findViewById(R.id.ln_zoomview);
    mRl_zoomview = (RelativeLayout) findViewById(R.id.rl_zoomview);
    mImageView = (ImageView) findViewById(R.id.zoomview);
    mDisablePreviewMsg = (TextView) findViewById(R.id.textViewNoPreviewMsg);

    paperMissmath = (ImageView) findViewById(R.id.icon_papermissmatch);
    mSizeInfo.setOnClickListener(this);
    mPrint.setOnClickListener(this);
    mPre.setOnClickListener(this);
    // The touch listeners only swap the button artwork and return false so the click listener
    // still fires.
    mPre.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            mPre.setBackgroundResource(R.drawable.bt_left_hover);
            break;
          case MotionEvent.ACTION_UP:
            mPre.setBackgroundResource(R.drawable.bt_left);
            break;
        }
        return false;
      }
    });
    mNext.setOnClickListener(this);
    mNext.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            mNext.setBackgroundResource(R.drawable.bt_right_hover);
            break;
          case MotionEvent.ACTION_UP:
            mNext.setBackgroundResource(R.drawable.bt_right_1);
            break;
        }
        return false;
      }
    });
    // Swipe paging: a drag longer than a tenth of the screen's shorter side turns the page. On a
    // 1080x1920 screen the threshold is 108 px, so a 150 px drag to the left calls next and 150 px
    // to the right calls previous. The listener consumes every event.
    mImageView.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        float x;
        float y;
        {

          Display display = DisplayCompat.getDisplayCompat(getWindowManager(),
              ActivityDocsPrintPreview.this);
          Point size = new Point();
          display.getSize(size);
          x = size.x;
          y = size.y;
        }

        float minval;
        if (y > x) {
          minval = x;
        } else {
          minval = y;
        }

        // With preview off the image swallows touches and never pages.
        if ((printMode & PRINT_SHOWPREVIEW) == 0) {
          return true;
        }
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            mStartX = event.getX();
            mMoveX = 0;
            break;
          case MotionEvent.ACTION_UP:
            mMoveX = mStartX - event.getX();
            break;
        }
        // 画面短辺の1/10以上スワイプでページ送り
        if (mMoveX > minval / 10) {
          // No wrap-around: swiping past the last page, or before page 1, is ignored.
          if (mCurrentPageView == mEndPageView) {
            return true;
          }
          onClick(mNext);
        } else if (mMoveX < -1 * minval / 10) {
          if (mCurrentPageView == 1) {
            return true;
          }
          onClick(mPre);
        }
        return true;
      }
    });

    // The renderer is given mUiHandler so its results come back as handler messages.
    mPdfRender = new pdfRender(this, mUiHandler);

    // 他のアプリからのドキュメントを取得
    if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND
        .equals(intent.getAction())) {
      // A document shared by another app is copied or resolved to a path; failure ends the screen
      // with a toast. Otherwise the caller passes a path in the "send document" extra.
      docFileName = getDocFileNameFromIntent(intent);
      gDocConvertDocumentMode = AnalyticsData.ROUTE_SETUP_GDC_INTENT_DOC;

      if (docFileName == null || docFileName.length() == 0) {
        EPLog.e(TAG, "onCreate : Error ACTION_VIEW or ACTION_SEND");
        Toast.makeText(this, getString(R.string.file_size_notsupport),
            Toast.LENGTH_LONG).show();
        finish();
        return;
      }

      setPrintLogForExternalApp(docFileName);
    } else {
      docFileName = intent.getStringExtra("send document");

      gDocConvertDocumentMode = AnalyticsData.ROUTE_SETUP_GDC_PRINT_DOC;
    }
    docFileName_org = docFileName;

    this.setTitle(getString(R.string.document_btn_label));

    // Preferences are read once here; confirmDlgShow can then change in the consent dialog.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    confirmDlgShow = prefs.getBoolean(confirmDlgShowPref, true);

    SharedPreferences prefsec = getSharedPreferences(PREFS_EPSON_CONNECT, Context.MODE_PRIVATE);
    remoteEnableShowPreview = prefsec.getBoolean(ENABLE_SHOW_PREVIEW, true);
    remoteEnableShowWarning = prefsec.getBoolean(ENABLE_SHOW_WARNING, true);

    paperSourceInfo = PaperSourceInfo.getInstance(this);

    // A fresh start goes through the license check, which calls onInitEnd when done; a recreated
    // activity continues only if the current license version was agreed.
    if (savedInstanceState == null) {
      IprintLicenseManager
          .startLicenseCheckIfFromIntentFilter(this, this::onInitEnd);
    } else if (!IprintLicenseInfo.isAgreedCurrentVersion(getApplicationContext())) {
      finish();
    } else {
      onInitEnd();
    }
  }

  /**
   * Routes one-shot view-model events: a failed conversion shows the fail dialog and a conversion
   * request starts the conversion activity. Events whose isHandled is already true are skipped.
   */
  private void observeData() {

    docsPrintPreviewViewModel =
        new ViewModelProvider(this).get(DocsPrintPreviewViewModel.class);

    docsPrintPreviewViewModel.getUiState().getDialogState().observe(this, state -> {
      if (!state.getEvent().isHandled()) {
        switch (state) {
          case OnGDocConvertFailed:
            mCustomDialogManager.showDialog(GDOC_CONVERT_FAIL);
            return;
          default:
            return;
        }
      }
    });

    docsPrintPreviewViewModel.getUiState().getBehaviorState().observe(this, state -> {
      if (!state.getEvent().isHandled()) {
        switch (state) {
          case OnGDocConversion:
            startConvertActivity();
            return;
          default:
            return;
        }
      }
    });

  }

  private void showStoreDialog() {
    ReviewInvitationDialog.newInstance()
        .show(getSupportFragmentManager());
  }

  /**
   * Binds the print service unless already bound and posts message 10, which waits for the binding
   * before choosing the print mode; also reused after the Wi-Fi screen returns OK.
   */
  private void onInitEnd() {
    if (mEpsonService == null) {
      bindService(new Intent(this, EpsonService.class),
          mEpsonConnection, Context.BIND_AUTO_CREATE);
    }

    mUiHandler.sendEmptyMessage(10);
  }

  /**
   * 外部アプリから遷移した場合のみ PrintLog初期化
   * @param fileName
   */
  private void setPrintLogForExternalApp(String fileName) {

    // 初期化
    if (mPrintLog == null) {
      mPrintLog = new PrintLog();
    }

    if (mPrintLog == null) {
      mPrintLog = new PrintLog();
    }
    // 呼び出し元プロセス名
    if (mPrintLog.callerPackage == null) {
      // Fields already set in an incoming PrintLog are kept; getCallingPackage is non-null only
      // when this activity was started for a result.
      mPrintLog.callerPackage = getCallingPackage();
    }
    // A route of zero or below counts as unset.
    if (mPrintLog.uiRoute <= 0) {
      mPrintLog.uiRoute = 4098;
    }

    // 拡張子
    if (mPrintLog.originalFileExtension == null) {
      mPrintLog.originalFileExtension = PrintLog.getFileExtension(fileName);
    }
  }

  /**
   * Returns a readable path for a VIEW or SEND intent: content URIs are copied into the temp copy
   * directory under a generated name, and file URIs are used in place unless they point into the
   * app's data directory. Any other scheme, action or a missing URI returns null, which onCreate
   * treats as unsupported.
   */
  String getDocFileNameFromIntent(Intent intent) {
    Uri cUrl = null;
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      EPLog.i(TAG, "getDocFileNameFromIntent : Intent.ACTION_VIEW.equals(intent.getAction())");

      cUrl = intent.getData();
    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
      EPLog.i(TAG, "getDocFileNameFromIntent : Intent.ACTION_SEND.equals(intent.getAction())");

      cUrl = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    } else {
      cUrl = null;
    }

    if (cUrl != null) {
      EPLog.i(TAG, "getDocFileNameFromIntent : Call by Intent url =" + cUrl);

      String scheme = cUrl.getScheme();
      if (scheme.equals("content")) {
        EPLog.i(TAG, "getDocFileNameFromIntent : content");

        String fType;
        String fName;
        ContentResolver cr = getContentResolver();
        try {
          fType = intent.getType();
          // Without a MIME type the extension of the URI path decides the type, so the temp file
          // gets a matching name; a path without extension leaves fType null.
          if (fType == null) {
            EPLog.w(TAG, "getDocFileNameFromIntent : Not set Type");

            String path = cUrl.getPath();
            String extention = Utils.getExtention(path);
            if (extention != null) {
              fType = Utils.getExtType(extention);

              EPLog.i(TAG, "getDocFileNameFromIntent : fType = " + fType);
            }
          }
          fName = Utils.makeTempFileName(fType);

          // 一時フォルダへコピー
          InputStream is = cr.openInputStream(cUrl);

          File docFile = new File(ExternalFileUtils.getInstance(this).getTempCRDir(), fName);
          FileOutputStream fos = new FileOutputStream(docFile);

          byte[] b = new byte[1024];
          int i = 0;
          // Copies in 1 KB chunks until read reports no more bytes.
          while ((i = is.read(b)) > 0) {
            fos.write(b, 0, i);
          }
          fos.close();
          return docFile.getPath();
        } catch (IOException ioe) {
          // Read and permission failures finish the activity here and return null; onCreate then
          // also shows its toast and calls finish.
          EPLog.e(TAG, "getDocFileNameFromIntent : " + ioe.toString());

          Toast.makeText(getApplicationContext(), getString(R.string.file_size_notsupport),
              Toast.LENGTH_LONG).show();
          finish();
        } catch (SecurityException se) {
          EPLog.e(TAG, "getDocFileNameFromIntent : " + se.toString());

          Toast.makeText(getApplicationContext(), getString(R.string.file_size_notsupport),
              Toast.LENGTH_LONG).show();
          finish();
        }
        return null;
      } else if (scheme.equals("file")) {
        String path = cUrl.getPath();
        // Strips a leading "/file:" of 6 characters, e.g. "/file:/sdcard/a.pdf" becomes
        // "/sdcard/a.pdf".
        if (path.startsWith("/file:")) // remove wrong scheme
        {
          path = path.substring(6);
        }
        // Paths inside this app's own data directory return null, as an unsupported file.
        if (isInAppDataDir(path)) {
          EPLog.e(TAG, "getDocFileNameFromIntent : not accessible path");
          return null;
        }
        return path;
      }
    }
    return null;
  }

  /**
   * Compares canonical paths so ".." segments and links are resolved before the prefix test; the
   * appended separator stops a sibling such as "/data/app.x2" from matching "/data/app.x". If
   * canonicalising fails the path counts as inside.
   */
  private boolean isInAppDataDir(String path) {
    try {
      String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    } catch (IOException e) {
      return true;
    }
  }

  /**
   * Recycles the preview bitmap and unbinds the service, unregistering the callback before the
   * unbind.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (mBitmap != null) {
      mBitmap.recycle();
      mBitmap = null;
    }
    if (mImageView != null) {
      mImageView = null;
    }

    if (mEpsonService != null) {
      try {
        mEpsonService.unregisterCallback(mCallback);
        unbindService(mEpsonConnection);
        mEpsonService = null;
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Back is ignored while the progress bar shows; otherwise it runs the message 7 teardown, which
   * ends server work before leaving.
   */
  @Override
  public void onBack(OnBackPressedCallback callback) {
    if (isBackKeyOK == false) {
      return;
    }

    mUiHandler.sendEmptyMessage(7);
    return;
  }

  /**
   * NFC foreground dispatch and paper-source monitoring run only while resumed; paper info arrives
   * as message 100, and the mismatch icon stays hidden until the first report.
   */
  @Override
  protected void  onResume() {
    super.onResume();

    NfcTagUtils.enableForegroundDispatch(this, 0, null, null);
    paperMissmath.setVisibility(View.GONE);
    paperSourceInfo.start(this, mUiHandler);
  }

  @Override
  protected void  onPause() {
    super.onPause();

    NfcTagUtils.disableForegroundDispatch(this);
    paperSourceInfo.stop();
  }

  /**
   * An NFC tag read while the preview is ready switches printers: server polling is cancelled, the
   * settings are snapshotted for later comparison, and the NFC printer screen returns under
   * REQUEST_CODE_PRINTER_CHANGE.
   */
  @Override
  protected void  onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    String action = intent.getAction();
    if (isEnableNFCTouch && "android.nfc.action.NDEF_DISCOVERED".equals(action)) {
      NfcTagUtils.EpsonNfcConnectInfo connectInfo = NfcTagUtils.parseNECTag(this, intent);
      if (connectInfo == null) {
        return;
      }

      // NFC印刷開始時リモートプレビュー取得を終了
      cancelLoadRemotePreviewTask();

      saveCurSettings();
      Intent nfcintent = new Intent();
      nfcintent.setClass(ActivityDocsPrintPreview.this, ActivityNfcPrinter.class);
      nfcintent.putExtra("connectInfo", connectInfo);
      nfcintent.putExtra("changeMode", 1);
      startActivityForResult(nfcintent, REQUEST_CODE_PRINTER_CHANGE);
    }
  }

  /**
   * Handles conversion results, the print screen's return (255), Wi-Fi enabling, printer changes
   * and the settings screens; only the settings request falls through to the check at the end.
   */
  @Override
  protected void  onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Suffix of the current document, used only in the analytics events below.
    String suffix = Utils.getSuffix(docFileName);

    switch (requestCode) {
      case CONVERT_AUTHENTICATE:
        switch (resultCode) {
          case CONVERTED_OK:
            EPLog.i(TAG, "onActivityResult : CONVERT_OK");

            // A successful conversion replaces docFileName with the downloaded file; settings are
            // pushed to the service and preview resumes through message 11.
            docFileName = data.getStringExtra("downloadPath");
            new RxAsynctask<Void, Void, Void>() {
              @Override
              protected void onPreExecute() {
                super.onPreExecute();

                enableProgressBar(true);
              }

              @Override
              protected Void doInBackground(Void... params) {
                adjustPrintSettings();
                return null;
              }

              @Override
              protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                enableProgressBar(false);
                mUiHandler.sendEmptyMessage(11);
              }
            }.execute();
            break;

          case CONVERT_FAIL:
            EPLog.i(TAG, "onActivityResult : CONVERT_FAIL");
            mCustomDialogManager.showDialog(GDOC_CONVERT_FAIL);

            break;

          // Codes 102, 104, 105 and 106 each log an analytics event and show their own dialog;
          // pressing OK there closes the screen.
          case 102:
            // 回線に問題がある場合
            ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
                ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(),
                    gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload,
                    suffix, GDConversionSetupParams.Status.InternetUnavailable));
            EPLog.i(TAG, "onActivityResult : SIZE_ERROR");
            mCustomDialogManager.showDialog(GDOC_CONVERT_INTERNET_PROBLEM);
            break;

          case 104:
            ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
                ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(),
                    gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload,
                    suffix, GDConversionSetupParams.Status.DocSizeExceedsLimit));
            EPLog.i(TAG, "onActivityResult : SIZE_ERROR");
            mCustomDialogManager.showDialog(GDOC_CONVERT_SIZEOVER_DOC);
            break;
          case 105:
            ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
                ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(),
                    gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload,
                    suffix, GDConversionSetupParams.Status.DocSizeExceedsLimit));
            EPLog.i(TAG, "onActivityResult : SIZE_ERROR");
            mCustomDialogManager.showDialog(GDOC_CONVERT_SIZEOVER_XLS);
            break;
          case 106:
            ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
                ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(),
                    gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload,
                    suffix, GDConversionSetupParams.Status.DocSizeExceedsLimit));
            EPLog.i(TAG, "onActivityResult : SIZE_ERROR");
            mCustomDialogManager.showDialog(GDOC_CONVERT_SIZEOVER_PPT);
            break;
          // Recoverable sign-in failures are handed to the view model together with the analytics
          // route.
          case AUTHENTICATE_RECOVERABLE:
            docsPrintPreviewViewModel.onAuthRecoverable(gDocConvertDocumentMode);

            break;
          case 108:
            ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
                ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(),
                    gDocConvertDocumentMode, GDConversionSetupParams.Process.Login,
                    null, GDConversionSetupParams.Status.SignInAccountIsNull));
            EPLog.i(TAG, "onActivityResult : CONVERT_FAIL");

            mCustomDialogManager.showDialog(DIALOG_TAG_SIGN_IN_FAILED);

            break;

          // Any other result, including a cancelled conversion, tears the screen down.
          default:
            EPLog.i(TAG, "onActivityResult : ELSE");
            mUiHandler.sendEmptyMessage(7);
            break;
        }
        break;

      case 255:
        // 印刷画面から戻った場合
        mReviewInvitationViewModel.setStoreReviewCount(resultCode);
        if (resultCode == 200) {
          Message msg = new Message();
          msg.what = 7;
          msg.arg1 = 200;
          EpLog.i("SCREEN_HOME -> FINISH");
          mUiHandler.sendMessage(msg);
          return;
        }
        // Coming back without finishing re-enables Print, which PreparePrintTask disabled.
        if (mPdfRender != null) {
          mPdfRender.setPrintingStt(false);
        }
        mPrint.setEnabled(true);
        return;

      case REQUEST_CODE_TURN_ON_WIFI:
        // Declining Wi-Fi ends the screen; accepting restarts through onInitEnd.
        if (resultCode != RESULT_OK) {
          finish();
          return;
        }
        onInitEnd();
        return;

      case REQUEST_CODE_PRINTER_CHANGE:
        if (resultCode == RESULT_OK) {
          // If the printer flipped between local and remote, the mode must be rebuilt, so after a
          // disconnect call for the current printer's IP the screen restarts at message 10.
          // Otherwise settings are pushed and message 33 refreshes with bAutoStartPrint set.
          if (isRemotePrinterOld != MyPrinter.isRemotePrinter(this)) {
            Toast.makeText(this, R.string.nfc_connect_printpreview, Toast.LENGTH_LONG).show();
            WiFiDirectManager.disconnect(this, "printer", MyPrinter.getCurPrinter(this).getIp());
            mUiHandler.sendEmptyMessage(10);
            return;
          }
          new RxAsynctask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
              super.onPreExecute();
              enableProgressBar(true);
            }

            @Override
            protected Void doInBackground(Void... params) {
              adjustPrintSettings();
              return null;
            }

            @Override
            protected void onPostExecute(Void result) {
              super.onPostExecute(result);
              enableProgressBar(false);
              bAutoStartPrint = true;
              mUiHandler.sendEmptyMessage(33);
            }
          }.execute();
        }
        return;

      // Both the settings and paper source screens return here and continue to the check below.
      case REQUEST_CODE_PRINT_PREFERENCE_ACTIVITY:
        break;

      default:
        return;
    }

    // 印刷設定が変更された場合
    if (resultCode == 3) {
      // A result of 3 is treated as a settings change: a printer-kind flip restarts from message
      // 10, any other change refreshes through message 33.
      if (isRemotePrinterOld != MyPrinter.isRemotePrinter(this)) {
        mUiHandler.sendEmptyMessage(10);
        return;
      }
      mUiHandler.sendEmptyMessage(33);
    }
  }

  /**
   * Print first checks that a printer is chosen: an unset PRINTER_NAME loads as the placeholder
   * label string, which shows the not-selected dialog. Remote printing may ask for confirmation
   * first; otherwise message 22 starts the print.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_next:
        nextPage();
        break;
      case R.id.btn_pre:
        prevPage();
        break;
      case R.id.btn_print:
        if (mPrinterName.equalsIgnoreCase(getString(R.string.str_lbl_title_scan))) {
          mCustomDialogManager.showDialog(NOT_PRINTER_SELECTED);
        } else if ((printMode & PRINT_REMOTE) != 0 && remoteEnableShowWarning) {
          mCustomDialogManager.showDialog(CONFIRM_REMOTEPRINT);
        } else {
          mUiHandler.sendEmptyMessage(22);
        }
        break;
      case R.id.tv_page_size:
        if (aPaperSourceSetting != null) {
          Intent intent = new Intent();
          intent.setClass(this, PaperSourceSettingScr.class);
          intent.putExtra("print-setting-type", PrintSetting.Kind.document.name());
          intent.putParcelableArrayListExtra("PAPERSOURCEINFO", aPaperSourceSetting);
          startActivityForResult(intent, REQUEST_CODE_PRINT_PREFERENCE_ACTIVITY);
        } else {
          callPrintSetting();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Remote pages are already downloaded, so going back reposts the stored image of page current -
   * 1 as message 31; from page 3 that is list index 1, page 2. Local pages are rendered again.
   * Nothing happens on the first page.
   */
  private void prevPage() {
    if ((printMode & PRINT_RENDER_SERVER) != 0) {
      if (mCurrentPageView <= 1 || mCurrentPageView <= mStartPageView) {
        return;
      }

      EPImage image = mRemotePreviewImageList.get(mCurrentPageView - 2);
      Message msg = new Message();
      msg.what = 31;
      msg.obj = image.loadImageFileName;
      msg.getData().putInt("CONVERTED_PAGE", mCurrentPageView - 1);
      mUiHandler.sendMessage(msg);
    } else {
      if (mCurrentPageView <= 1 || mCurrentPageView <= mStartPageView) {
        return;
      }
      mPdfRender.startConvertPage(mCurrentPageView - 1, 1, 0);
    }
  }

  /**
   * Remote: a page already in the list is shown directly from index current; otherwise
   * LoadRemotePreviewNext fetches it. With 2 cached pages and page 2 shown, the size is not above
   * 2, so page 3 is fetched. Local: renders the next page unless the last is shown.
   */
  private void nextPage() {
    if ((printMode & PRINT_RENDER_SERVER) != 0) {
      if (mCurrentPageView < mRemotePreviewImageList.size()) {
        EPImage image = mRemotePreviewImageList.get(mCurrentPageView);
        Message msg = new Message();
        msg.what = 31;
        msg.obj = image.loadImageFileName;
        msg.getData().putInt("CONVERTED_PAGE", mCurrentPageView + 1);
        mUiHandler.sendMessage(msg);
      } else {
        // 未取得のページはサーバーから取得
        new LoadRemotePreviewNext().execute();
      }
    } else {
      if (mCurrentPageView >= mEndPageView || mCurrentPageView >= mEndPageView) {
        return;
      }

      mPdfRender.startConvertPage(mCurrentPageView + 1, 1, 0);
    }
  }

  /**
   * GoogleDrive Convert Activity Start
   */
  private void startConvertActivity() {
    // Results arrive in onActivityResult under CONVERT_AUTHENTICATE.
    startActivityForResult(
        ConvertProgressActivity.getStartIntent(ActivityDocsPrintPreview.this, docFileName, gDocConvertDocumentMode),
        CONVERT_AUTHENTICATE);
  }

  /**
   * Snapshots the settings so changes can be detected on return, writes SOURCE_TYPE 1 and passes
   * the page count: for server rendering the total so far plus the range flags, otherwise the
   * local renderer's total.
   */
  public void callPrintSetting() {
    saveCurSettings();
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("SOURCE_TYPE", 1);
    editor.apply();

    Intent intent = new Intent(this, SettingScr.class);
    intent.putExtra("PRINT_DOCUMENT", true);
    if ((printMode & PRINT_RENDER_SERVER) != 0) {
      intent.putExtra("SHEETS", mEndPageView);
      intent.putExtra("PRINTAREA", disablePrintArea);
      intent.putExtra("lock_print_range", isLockPrintRange);
    } else {
      intent.putExtra("SHEETS", mPdfRender.totalPages());
    }
    intent.setAction(Intent.ACTION_VIEW);

    startActivityForResult(intent, REQUEST_CODE_PRINT_PREFERENCE_ACTIVITY);
  }

  /**
   * Answers from the dialogs built in onCreateDialog; most error dialogs close the screen through
   * message 7 when OK is pressed.
   */
  @Override
  public void onClickDialog(String tag, int which) {
    switch (tag) {
      case GDOC_CONVERT_FAIL:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;

      case CONFIRM_REMOTEPRINT:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(22);
          return;
        }
        break;

      case CONFIRM_REMOTEPRINT_PREVIEW:
        if (which == DialogInterface.BUTTON_NEGATIVE) {
          mUiHandler.sendEmptyMessage(7);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(30);
        }
        return;

      case GDOC_CONVERT_SIZEOVER_DOC:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;

      case GDOC_CONVERT_SIZEOVER_PPT:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;

      case GDOC_CONVERT_SIZEOVER_XLS:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;
      case CONFIRM_GDOC_COV:
        if (which == DialogInterface.BUTTON_NEGATIVE) {
          // Convert Cancel:
          mUiHandler.sendEmptyMessage(7);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
          // Convert Start:
          if (!confirmDlgShow) {
            // Only a ticked box is written, turning the consent dialog off for later runs.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(confirmDlgShowPref, confirmDlgShow);
            edit.apply();
          }
          startConvertActivity();
        }
        return;


      case DIALOG_TAG_SIGN_IN_FAILED:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;
      case DIALOG_PASS:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // Reopens with the typed password and posts the return code as a message, the same path
          // message 13 uses.
          pdfpass = etPW.getText().toString();
          int rc = mPdfRender.openPdfFile(docFileName, pdfpass, ActivityDocsPrintPreview.this);
          mUiHandler.sendEmptyMessage(rc);
          return;
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;
      case NOAVAILABLE_NETWORK:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          // Opens the system wireless settings and closes this screen at the same time.
          startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;
      case GDOC_CONVERT_INTERNET_PROBLEM:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;
      case CONFIRM_GOOGLE_PLAY_NOT_AVAILABLE:
        if (which == DialogInterface.BUTTON_POSITIVE) {
          mUiHandler.sendEmptyMessage(7);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Builds the dialog for a tag and returns null for unknown tags; every button reports to
   * onClickDialog through this activity.
   */
  @Override
  public CustomDialog.Builder onCreateDialog(String tag) {
    CustomDialog.Builder builder = null;

    switch (tag) {
      case CONFIRM_GDOC_COV:
        final View checkBoxView = LayoutInflater.from(ActivityDocsPrintPreview.this)
            .inflate(R.layout.dlg_mes_checkbox, (ViewGroup) findViewById(R.id.layout_root));

        builder = new CustomDialog.Builder()
            .setView(checkBoxView)
            .setTitle(getString(R.string.google_drive))
            .setMessage(getString(R.string.agreement_google_docs_convert))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNegativeButton(getString(R.string.str_no), this)
            .setCancelable(false)
            .setNotDefaultButtonStyle(true);
        // Each tap copies the box's state to confirmDlgShow; it is saved only if the user then
        // presses OK.
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox1);
        checkBox.setText(getString(R.string.not_display_next_time));
        checkBox.setChecked(false);
        checkBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            confirmDlgShow = (cb.isChecked()) ? false : true;
          }
        });
        break;
      case NOAVAILABLE_NETWORK:
        builder = new CustomDialog.Builder()
            .setTitle(getString(R.string.str_warnig))
            .setMessage(getString(R.string.str_no_internet))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);

        break;
      case GDOC_CONVERT_FAIL:

        builder = new CustomDialog.Builder()
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.err_convert_gdocs))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);

        break;
      case CONFIRM_REMOTEPRINT:
      case CONFIRM_REMOTEPRINT_PREVIEW:

        builder = new CustomDialog.Builder()
            .setMessage(getString(R.string.epsonconnect_str_remote_print_warning) + "\n\n" +
                getString(R.string.epsonconnect_str_remote_print_warning2))
            .setPositiveButton(getString(R.string.str_yes), this)
            .setNegativeButton(getString(R.string.str_no), this)
            .setNotDefaultButtonStyle(true);

        break;


      case GDOC_CONVERT_INTERNET_PROBLEM:

        builder = new CustomDialog.Builder()
            .setTitle(getString(R.string.error))
            .setMessage(getString(R.string.network_error_mes))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);
        break;
      case GDOC_CONVERT_SIZEOVER_DOC:
        // The number formatted into the size message is 10 here and for presentations, and 20 for
        // spreadsheets.
        builder = new CustomDialog.Builder()
            .setTitle(getString(R.string.err_title_file_size_gdocs))
            .setMessage(String.format(getString(R.string.err_file_size_gdocs), 10))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);
        break;
      case GDOC_CONVERT_SIZEOVER_PPT:

        builder = new CustomDialog.Builder()
            .setTitle(getString(R.string.err_title_file_size_gdocs))
            .setMessage(String.format(getString(R.string.err_file_size_gdocs), 10))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);
        break;
      case GDOC_CONVERT_SIZEOVER_XLS:
        builder = new CustomDialog.Builder()
            .setTitle(getString(R.string.err_title_file_size_gdocs))
            .setMessage(String.format(getString(R.string.err_file_size_gdocs), 20))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);
        break;


      case DIALOG_TAG_SIGN_IN_FAILED:
        builder = new CustomDialog.Builder()
            .setMessage(getString(R.string.authenticate_error_mes))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);
        break;


      case NOT_PRINTER_SELECTED:

        builder = new CustomDialog.Builder()
            .setTitle(getString(R.string.printer_not_select))
            .setMessage(getString(R.string.printer_notselect_warning))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNotDefaultButtonStyle(true);
        break;

      case DIALOG_PASS:
        LayoutInflater li = LayoutInflater.from(this);
        View v = li.inflate(R.layout.pdf_file_password, null);
        // The password field is kept in etPW so onClickDialog can read it.
        etPW = (EditText) v.findViewById(R.id.etPassword);
        builder = new CustomDialog.Builder()
            .setIcon(R.drawable.file)
            .setTitle(getString(R.string.str_enter_pass))
            .setView(v)
            .setPositiveButton(getString(R.string.str_ok), this)
            .setNegativeButton(getString(R.string.str_cancel), this)
            .setCancelable(false)
            .setNotDefaultButtonStyle(true);
        break;

      case CONFIRM_GOOGLE_PLAY_NOT_AVAILABLE:

        builder = new CustomDialog.Builder()
            .setCustomTitle(null)
            .setMessage(getString(R.string.str_google_service_not_supported))
            .setPositiveButton(getString(R.string.str_ok), this)
            .setCancelable(false)
            .setNotDefaultButtonStyle(true);
        break;
      default:
        break;
    }

    return builder;
  }

  /**
   * 印刷開始
   */
  void check3GAndStartPrint() {
    startPrintActivity();
  }

  /**
   * プリント開始
   */
  void startPrintActivity() {
    // Local printers get the PDF parameters built by PreparePrintTask; remote printers get the
    // image list, which for server rendering holds just the original file. Both return under
    // request 255.
    if ((printMode & PRINT_REMOTE) == 0) {
      // local printer:
      if (mLocalPrintProgressParams == null) {
        return;
      }
      Intent intent = PrintProgress.getPdfPrintIntent(
          ActivityDocsPrintPreview.this, mLocalPrintProgressParams);
      startActivityForResult(intent, 255);
    } else {
      // remote print
      if (mPrintLog == null) {
        mPrintLog = new PrintLog();
      }
      mPrintLog.previewType = 2;

      Intent intent = PrintProgress.getPrintIntent(
          ActivityDocsPrintPreview.this, mPrintImageList, true, false, mPrintLog);
      startActivityForResult(intent, 255);
    }
  }

  /**
   * Tells the review view model that the invitation was answered, whichever button was pressed.
   */
  @Override
  public void invitationDialogClicked(boolean isPositive) {
    mReviewInvitationViewModel.setStartStoreEnd();
  }

  /**
   * Creates a server job for the document, uploads it and polls rendering every 5 s, downloading
   * page 1 once it exists and raising the page total as more pages render. Back, the dialog button
   * or cancelLoadRemotePreviewTask cancels it; a cancel before any page appeared also cancels the
   * server side and closes the screen.
   */
  private class LoadRemotePreviewTask extends RxAsynctask<String, Void, Void> {

    CustomProDialog serverConnectDialog;

    @Override
    protected void onPreExecute() {
      // Starts from an empty page cache because a new job is about to render.
      mRemotePreviewImageList.clear();
      updatePageTextView();
      loadConfig();
      serverConnectDialog = new CustomProDialog(ActivityDocsPrintPreview.this,
          R.style.AppTheme_Translucent_Gray, R.layout.work_dialog_transparent, true);
      serverConnectDialog.setCancelable(false);
      // Back while waiting cancels the task; returning false lets the dialog handle the key as
      // well.
      serverConnectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadRemotePreviewTask != null) {
              loadRemotePreviewTask.cancel(true);
            }
          }

          return false;
        }
      });

      serverConnectDialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
      int rc = 0;
      boolean visibleFlg = false;
      try {
        PrintSetting setting = new PrintSetting(ActivityDocsPrintPreview.this, PrintSetting.Kind.document);
        setting.loadSettings();
        int paperSize = setting.paperSizeValue;
        int paperType = setting.paperTypeValue;
        int layoutType = setting.layoutValue;
        int quality = setting.qualityValue;
        int paperSource = setting.paperSourceValue;
        int color = setting.colorValue;
        int levelBrightness = setting.brightnessValue;
        int levelContrast = setting.contrastValue;
        int levelSaturation = setting.saturationValue;
        int duplex = setting.duplexValue;
        int duplexBinding = setting.feedDirectionValue;
        int copies = setting.copiesValue;

        // Any earlier job is ended before a new one is created.
        mEpsonService.EpsonConnectEndJob();
        if (checkJobNameLength(params[0])) {
          rc = mEpsonService.EpsonConnectCreateJob(1, params[0], paperSize, paperType,
              layoutType, quality, paperSource, color, levelBrightness, levelContrast,
              levelSaturation, duplexBinding, duplex, copies, 1403, 1403);
        } else {
          rc = ERR_FILENAME_OVER_256_CHARACTERS;
          throw new Exception();
        }
        if (rc != EPS_ERR_NONE) {
          throw new Exception();
        }

        // Set before the upload so teardown ends the job even when the upload fails.
        isCreateJobDone = true;

        if (isCancelled()) {
          throw new InterruptedException();
        }

        rc = mEpsonService.EpsonConnectUploadFile(params[0], 1);
        if (rc != 0) {
          throw new Exception();
        }

        int[] status = new int[2];
        int currentPage = 0;

        // 描画状況をポーリング
        while (true) {
          Thread.sleep(5000);

          if (isCancelled()) {
            throw new InterruptedException();
          }

          // Server calls run under mConnect so LoadRemotePreviewNext and cancellation cannot
          // interleave with them.
          synchronized (mConnect) {
            rc = mEpsonService.EpsonConnectGetRenderingStatus(status);
            if (rc != 0) {
              throw new Exception();
            }
            // status holds a state code and the rendered page count; state 2 ends polling, and
            // state 0 or 4 is reported as error -1056.
            if (status[0] == 0 || status[0] == 4) {
              rc = -1056;
              throw new Exception();
            }
            // ページ数に変化がなければ再度待つ
            if (currentPage == status[1] && status[0] != 2) {
              continue;
            }

            // Only page 1 is downloaded here, once; later pages are fetched on demand by nextPage.
            if (!visibleFlg && status[1] >= 1) {
              mCurrentPageView = 1;

              String imgPath =
                  new File(ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this)
                      .getTempViewDir(),
                      "preview_" + mCurrentPageView + ".jpg")
                      .getPath();

              rc = mEpsonService.EpsonConnectGetPreview(mCurrentPageView, imgPath);
              if (rc != 0) {
                throw new Exception();
              }

              mRemotePreviewImageList.add(imgPath);

              Message msg = new Message();
              msg.what = 31;
              msg.obj = imgPath;
              msg.getData().putInt("CONVERTED_PAGE", 1);

              mUiHandler.sendMessage(msg);

              if (serverConnectDialog != null && serverConnectDialog.isShowing()) {
                serverConnectDialog.dismiss();
              }

              visibleFlg = true;
            }

            // Publishes the growing total so the label can read 1/3 and later 1/5.
            mEndPageView = status[1];
            publishProgress();
          }

          // 描画終了
          if (status[0] == 2) {
            break;
          }
          currentPage = status[1];
        }
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      } catch (RemoteException re) {
        re.printStackTrace();
      } catch (Exception e) {
        // Failures post message 39 with the last return code unless the task was cancelled.
        if (!isCancelled()) {
          Message msg = new Message();
          msg.what = 39;
          msg.arg1 = rc;
          mUiHandler.sendMessage(msg);
        }
      }

      // After a cancel with no page shown, the server job is cancelled and the screen closes; with
      // a page shown the screen stays. Without a cancel, message 32 follows, after an error as
      // well.
      if (isCancelled()) {
        if (!visibleFlg) {
          try {
            mEpsonService.EpsonConnectCancel();
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          mUiHandler.sendEmptyMessage(7);
        }
      } else {
        mUiHandler.sendEmptyMessage(32);
      }
      if (serverConnectDialog != null && serverConnectDialog.isShowing()) {
        serverConnectDialog.dismiss();
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      updatePrevNextButtonView();
      updatePageTextView();
    }

  }

  /**
   * Downloads page current + 1 from the existing job under mConnect, appends it to the cache and
   * refreshes the total, posting 32 if rendering finished, then shows the page with message 31.
   * Message 4 shows the progress bar first.
   */
  private class LoadRemotePreviewNext extends RxAsynctask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      synchronized (mConnect) {
        mUiHandler.sendEmptyMessage(4);

        int nPage = mCurrentPageView + 1;
        int rc = 0;
        try {
          String imgPath =
              new File(ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this)
                  .getTempViewDir(),
                  "preview_" + nPage + ".jpg").getPath();
          rc = mEpsonService.EpsonConnectGetPreview(nPage, imgPath);
          if (rc != 0) {
            throw new Exception();
          }

          mRemotePreviewImageList.add(imgPath);

          int[] status = new int[2];
          rc = mEpsonService.EpsonConnectGetRenderingStatus(status);
          if (rc != 0) {
            throw new Exception();
          }


          mEndPageView = status[1];
          if (status[0] == 2) {
            mUiHandler.sendEmptyMessage(32);
          }


          Message msg = new Message();
          msg.what = 31;
          msg.getData().putInt("CONVERTED_PAGE", nPage);
          msg.obj = imgPath;
          mUiHandler.sendMessage(msg);

        } catch (RemoteException re) {
          re.printStackTrace();
        } catch (Exception e) {
          Message msg = new Message();
          msg.what = 39;
          msg.arg1 = rc;
          mUiHandler.sendMessage(msg);
        }

        return null;
      }
    }
  }


  /**
   * Recomputes the preview frame for the new screen size.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // 画面回転時処理
    this.setOrentationView(mIsPortrait);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.Menu_Show_PrintSettings:
        callPrintSetting();
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.print_menu, menu);
    return true;
  }

  /**
   * Takes mConnect first, so the cancel lands between server calls rather than during one;
   * clearing the reference makes a second call do nothing.
   */
  void cancelLoadRemotePreviewTask() {
    if (loadRemotePreviewTask != null && !loadRemotePreviewTask.isCancelled()) {
      synchronized (mConnect) {
        loadRemotePreviewTask.cancel(true);
      }
      loadRemotePreviewTask = null;
    }
  }

  /**
   * Only the last path segment counts: 256 characters pass, 257 fail.
   */
  boolean checkJobNameLength(String fileName) {
    File file = new File(fileName);
    if (file.getName().length() > 256) {
      return false; // error
    }

    return true; // ok
  }


  /**
   * Pushes the stored document settings to the service's remote or local printer settings
   * according to the PRINT_REMOTE bit; a RemoteException is only logged.
   */
  private void adjustPrintSettings() {
    try {
      if ((printMode & PRINT_REMOTE) != 0) {
        mEpsonService.EpsonConnectUpdatePrinterSettings(PrintSetting.Kind.document.name());
      } else {
        mEpsonService.updatePrinterSettings(PrintSetting.Kind.document.name());
      }
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Snapshots printer name, email address, remote flag and a fresh PrintSetting before another
   * screen can change them.
   */
  private void saveCurSettings() {
    mCurPrinterName = MyPrinter.getCurPrinter(this).getName();
    mCurPrinterEmailAdress = MyPrinter.getCurPrinter(this).getEmailAddress();

    isRemotePrinterOld = MyPrinter.isRemotePrinter(this);
    {
      mCurPrintSetting = new PrintSetting(this, PrintSetting.Kind.document);
      mCurPrintSetting.loadSettings();
    }
  }

  /**
   * True when the printer's email address or any of ten rendering values differs from the
   * snapshot; duplex binding and copies are not compared, so changing only those keeps the current
   * server job.
   */
  private boolean isRemotePrintSettingsChanged() {
    boolean result = false;
    String printerEmail = MyPrinter.getCurPrinter(this).getEmailAddress();

    PrintSetting setting = new PrintSetting(this, PrintSetting.Kind.document);
    setting.loadSettings();
    int paperSize = setting.paperSizeValue;
    int paperType = setting.paperTypeValue;
    int layoutType = setting.layoutValue;
    int quality = setting.qualityValue;
    int paperSource = setting.paperSourceValue;
    int color = setting.colorValue;
    int duplex = setting.duplexValue;
    int levelBrightness = setting.brightnessValue;
    int levelContrast = setting.contrastValue;
    int levelSaturation = setting.saturationValue;

    if (!mCurPrinterEmailAdress.equals(printerEmail)) {
      result = true;
    } else if (mCurPrintSetting.paperSizeValue != paperSize) {
      result = true;
    } else if (mCurPrintSetting.paperTypeValue != paperType) {
      result = true;
    } else if (mCurPrintSetting.layoutValue != layoutType) {
      result = true;
    } else if (mCurPrintSetting.qualityValue != quality) {
      result = true;
    } else if (mCurPrintSetting.paperSourceValue != paperSource) {
      result = true;
    } else if (mCurPrintSetting.colorValue != color) {
      result = true;
    } else if (mCurPrintSetting.duplexValue != duplex) {
      result = true;
    } else if (mCurPrintSetting.brightnessValue != levelBrightness) {
      result = true;
    } else if (mCurPrintSetting.contrastValue != levelContrast) {
      result = true;
    } else if (mCurPrintSetting.saturationValue != levelSaturation) {
      result = true;
    }

    return result;
  }

  /**
   * プリンタが変更された場合に印刷範囲をリセット
   * @return  リセットした場合 true
   */
  public boolean resetPageRangeBySettings() {
    // When the stored printer name differs from the snapshot the stored range becomes
    // 1..mEndPageView; with no snapshot name nothing is reset.
    boolean result = false;
    SharedPreferences printSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    String printerName = printSettings.getString("PRINTER_NAME", "");

    PrintSetting setting = new PrintSetting(this, PrintSetting.Kind.document);
    setting.loadSettings();

    if ((!printerName.equals(mCurPrinterName)) && mCurPrinterName != null) {
      result = true;
      setting.resetPageRange(1, mEndPageView);
    }

    return result;
  }

  /**
   * Writes the full range 1..mEndPageView to the stored settings and mirrors it in mStartPage and
   * mEndPage; before a file opens, mEndPageView is 1 and the range is 1..1.
   */
  public void resetPageRange() {
    PrintSetting setting = new PrintSetting(this, PrintSetting.Kind.document);
    setting.resetPageRange(1, mEndPageView);

    mStartPage = 1;
    mEndPage = mEndPageView;
  }


  /**
   * Reloads the cached settings and the paper size label; called before every image and layout
   * pass so both reflect the latest settings.
   */
  private void loadConfig() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    PrintSetting setting = new PrintSetting(this, PrintSetting.Kind.document);
    setting.loadSettings();

    paperSize = setting.paperSizeValue;
    mColorMode = setting.colorValue;
    mLayout = setting.layoutValue;
    mLayoutMulti = setting.layoutMultiPageValue;

    mPaperSize = Info_paper.getInfoPaper(this, paperSize);

    // Setting paper info:
    MediaInfo.AbstractInfo info = new MediaInfo.PaperSize();
    // The MediaInfo lookup is released right after its label id is read.
    mSizeInfo.setText(getString(info.getStringId(paperSize)));
    info.destructor();

    mPrinterName = prefs.getString("PRINTER_NAME", getString(R.string.str_lbl_title_scan));
    printerId = prefs.getString("PRINTER_ID", null);

    mStartPage = setting.startValue;
    mEndPage = setting.endValue;
  }

  /**
   * Recycles the previous bitmap and decodes the image at the path with the fixed sizes 992 and
   * 1403 and a flag that is true only for colour mode 1; a decode failure posts message 6.
   */
  public void setNewImageView(String BitmapPath) {
    loadConfig();
    if ((printMode & PRINT_SHOWPREVIEW) == 0) {
      return;
    }
    if (mBitmap != null) {
      mBitmap.recycle();
    }

    if (mColorMode == 1) {
      try {
        mBitmap = Photo
            .createBitmapWithUri(BitmapPath, 992, 1403, true);
      } catch (Exception e2) {
        e2.printStackTrace();
        mUiHandler.sendEmptyMessage(6);

      }
    } else {
      try {
        mBitmap = Photo
            .createBitmapWithUri(BitmapPath, 992, 1403, false);
      } catch (Exception e2) {
        e2.printStackTrace();
        mUiHandler.sendEmptyMessage(6);

      }
    }

    mImageView.setImageBitmap(mBitmap);
  }

  /**
   * Sizes the paper frame to fit the screen at the paper's aspect ratio. For the 2-in-1 and 4-in-1
   * layout values the sheet and print area come from the paper info's multi-page rectangles.
   */
  public void setOrentationView(boolean isPortrait) {
    loadConfig();
    Display display = DisplayCompat.getDisplayCompat(getWindowManager(), this);
    int papW = mPaperSize.getPaper_width();
    int papH = mPaperSize.getPaper_height();
    int printAreaW = 0;
    int printAreaH = 0;

    switch (mLayoutMulti) {
      case 0x00010000:
        Rect rectsize = mPaperSize.getPaperSize_2in1();
        papW = rectsize.width();
        papH = rectsize.height();
        Rect rectarea = mPaperSize.getPrintingArea_2in1();
        printAreaW = rectarea.width();
        printAreaH = rectarea.height();
        break;
      case 0x00020000:
      case 0x00040000:
        Rect rectsize4in1 = mPaperSize.getPaperSize_4in1();
        papW = rectsize4in1.width();
        papH = rectsize4in1.height();
        Rect rectarea4in1 = mPaperSize.getPrintingArea_4in1();
        printAreaW = rectarea4in1.width();
        printAreaH = rectarea4in1.height();
        break;
      default:
        break;
    }
    // 長辺を papW にそろえる
    if (papW <= papH) {
      int paper = papW;
      papW = papH;
      papH = paper;
      paper = printAreaW;
      printAreaW = printAreaH;
      printAreaH = paper;
    }

    mPreviewPaperAreaLandscape = !isPortrait;
    Point displaySize = new Point();
    display.getSize(displaySize);
    int nwidth = 0;
    int nheight = 0;

    if (isPortrait) {
      //get best size:
      nheight = displaySize.y - mPrint.getHeight() * 4;
      // Portrait starts from screen height minus four Print-button heights. A 1920 px screen with
      // 120 px buttons gives 1440 high and 1440 / 297 * 210 = 1018 wide; on a 1080 px wide screen
      // the 4/5 cap of 864 applies and height becomes 864 / 210 * 297 = 1221.
      nwidth = (int) (nheight / (double) papW * papH);

      if (nwidth > displaySize.x * 4 / 5) {
        nwidth = displaySize.x * 4 / 5;
        nheight = (int) (nwidth / (double) papH * papW);
      }

      Relative_para = new RelativeLayout.LayoutParams(nwidth, nheight);

    } else {
      nwidth = displaySize.x * 4 / 5;
      nheight = (int) (nwidth / (double) papW * papH);

      if (nheight > displaySize.y - mPrint.getHeight() * 4) {
        nheight = displaySize.y - mPrint.getHeight() * 4;
        nwidth = (int) (nheight / (double) papH * papW);
      }

      Relative_para = new RelativeLayout.LayoutParams(nwidth, nheight);
    }

    Relative_para.addRule(RelativeLayout.CENTER_IN_PARENT);
    //set margin:

    mLn_zoomview.setLayoutParams(Relative_para);
    // Layout value 2 turns margins into padding, with radio as pixels per paper unit: single-page
    // layouts scale the paper's border margins, and multi-page layouts centre the print area by
    // halving the leftover on each axis, e.g. papH 210 and printAreaH 190 give 10 units a side.
    if (mLayout == 2) {
      if (mLayoutMulti == 0) {
        float radio = (float) Relative_para.width / (float) papH;
        if (isPortrait) {
          mLn_zoomview.setPadding(
              (int) (mPaperSize.getLeftMargin_border() * radio),
              (int) (mPaperSize.getTopMargin_border() * radio),
              (int) (mPaperSize.getRightMargin_border() * radio),
              (int) (mPaperSize.getBottomMargin_border() * radio)
          );
        } else {
          // In landscape the margins shift one side: left padding takes the top margin, top the
          // right, right the bottom, and bottom the left.
          radio = (float) Relative_para.width / (float) papW;
          mLn_zoomview.setPadding(
              (int) (mPaperSize.getTopMargin_border() * radio),
              (int) (mPaperSize.getRightMargin_border() * radio),
              (int) (mPaperSize.getBottomMargin_border() * radio),
              (int) (mPaperSize.getLeftMargin_border() * radio)
          );
        }
      } else {
        if (isPortrait) {
          float radio = (float) Relative_para.width / (float) papH;
          mLn_zoomview.setPadding(
              (int) ((papH - printAreaH) / 2 * radio),
              (int) ((papW - printAreaW) / 2 * radio),
              (int) ((papH - printAreaH) / 2 * radio),
              (int) ((papW - printAreaW) / 2 * radio)
          );
        } else {
          float radio = (float) Relative_para.width / (float) papW;
          mLn_zoomview.setPadding(
              (int) ((papW - printAreaW) / 2 * radio),
              (int) ((papH - printAreaH) / 2 * radio),
              (int) ((papW - printAreaW) / 2 * radio),
              (int) ((papH - printAreaH) / 2 * radio)
          );
        }
      }
    }

    // プレビュー領域の再描画
    mUiHandler.sendEmptyMessageDelayed(50, 200);
    // With preview off the no-preview message takes the same box; the delayed message 50 redraws
    // both containers after this layout pass.
    if ((printMode & PRINT_SHOWPREVIEW) == 0) {
      mDisablePreviewMsg.setLayoutParams(Relative_para);
    }
  }

  /**
   * Showing the bar also locks the page buttons and the back key, so each show needs a matching
   * hide or back stays ignored.
   */
  public void enableProgressBar(boolean enable) {
    if (enable) // show progressbar
    {
      mProgress.setVisibility(View.VISIBLE);
      mPre.setEnabled(false);
      mNext.setEnabled(false);
      this.findViewById(R.id.toolbar).invalidate();
      isBackKeyOK = false; // disable backkey
    } else {
      mProgress.setVisibility(View.GONE);
      mPre.setEnabled(true);
      mNext.setEnabled(true);
      this.findViewById(R.id.toolbar).invalidate();
      isBackKeyOK = true;
    }
  }

  /**
   * Reads current/total, e.g. 2/5; during server rendering the total grows as pages render.
   */
  public void updatePageTextView() {
    String showString = mCurrentPageView + "/" + mEndPageView;

    mPageNum.setText(showString);
  }

  /**
   * Previous hides on the first page; next stays visible while the total is still open
   * (disablePrintArea) so nextPage can fetch more, and otherwise hides on the last page. With
   * preview off nothing changes.
   */
  public void updatePrevNextButtonView() {
    if ((printMode & PRINT_SHOWPREVIEW) != 0) {
      if (mCurrentPageView != mStartPageView) {
        mPre.setVisibility(View.VISIBLE);
      } else {
        mPre.setVisibility(View.INVISIBLE);
      }

      if (disablePrintArea) {
        mNext.setVisibility(View.VISIBLE);
      } else if (mCurrentPageView != mEndPageView) {
        mNext.setVisibility(View.VISIBLE);
      } else {
        mNext.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Non-cancelable; OK closes the screen through message 7.
   */
  public void showErrorDialog(String strTittle, String strMessage) {
    new CustomTitleAlertDialogBuilder(this)
        .setCancelable(false)
        .setTitle(strTittle)
        .setMessage(strMessage)
        .setNegativeButton(getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mUiHandler.sendEmptyMessage(7);
              }
            })
        .create()
        .show();
  }

  /**
   * Returns true, with a toast and a teardown, when the renderer reports the opened PDF as not
   * printable; callers stop their flow on true.
   */
  private boolean isPdfFileNotPrintable() {
    boolean isPrint = mPdfRender.isPrintablePdfFile();
    if (!isPrint) {
      Toast.makeText(this, R.string.str_error_ms_print, Toast.LENGTH_LONG).show();
      mUiHandler.sendEmptyMessage(7);
    }
    return !isPrint;
  }

  /**
   * Builds what the print screen needs and starts it from onPostExecute: LocalDocumentParams for
   * local printers, one rendered JPEG per page plus preview geometry for remote printing of
   * locally rendered files, and just the original file for server rendering.
   */
  private class PreparePrintTask extends RxAsynctask<Void, Void, Void> {
    EPImageList tmpList = new EPImageList();
    private boolean mIsLandscape;

    public PreparePrintTask() {

    }

    @Override
    protected void onPreExecute() {
      enableProgressBar(true);
      mPrint.setEnabled(false);
      // calculate landscape
      mIsLandscape = calcLandscape();
    }

    /**
     * Read from view geometry on the UI thread in onPreExecute; landscape when the padded frame is
     * wider than tall.
     */
    private boolean calcLandscape() {
      int left =
          mLn_zoomview.getLeft() + mLn_zoomview.getPaddingLeft();
      int right =
          mLn_zoomview.getRight() - mLn_zoomview.getPaddingRight();
      int top = mLn_zoomview.getTop() + mLn_zoomview
          .getPaddingTop();
      int bottom = mLn_zoomview.getBottom() - mLn_zoomview
          .getPaddingBottom();
      return (right - left) > (bottom - top);
    }

    @Override
    protected Void doInBackground(Void... params) {
      if ((printMode & PRINT_RENDER_SERVER) == 0) {
        if ((printMode & PRINT_REMOTE) != 0) {
          setImageListForLocalPrinter();
        } else {
          setImageListForLocalPrinter2();
        }
      } else {
        // For server rendering the job already holds the document, so polling is stopped before
        // printing.
        cancelLoadRemotePreviewTask();
      }

      if ((printMode & PRINT_REMOTE) != 0) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if ((printMode & PRINT_RENDER_SERVER) != 0) {
          // SOURCE_TYPE is 1 for server-rendered documents and 3 for locally rendered pages.
          editor.putInt("SOURCE_TYPE", 1);
          tmpList.clear();
          EPImage tmpImage = new EPImage();
          tmpImage.loadImageFileName = docFileName_org;
          tmpImage.setOrgName(docFileName_org);
          tmpList.add(tmpImage);

        } else {
          editor.putInt("SOURCE_TYPE", 3);
          // The first page's webUrl gets the name after the last '/', e.g. "/sdcard/a.pdf" gives
          // "a.pdf"; a path whose only slash is at index 0 keeps the whole string.
          EPImage tmpImage = tmpList.get(0);
          if (docFileName_org.lastIndexOf('/') > 0) {
            tmpImage.webUrl = docFileName_org.substring(docFileName_org.lastIndexOf('/') + 1);
          } else {
            tmpImage.webUrl = docFileName_org;
          }
        }
        editor.apply();
      }
      return null;
    }

    private void setImageListForLocalPrinter2() {
      ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this).initPrintDir();

      if (mPrintLog == null) {
        mPrintLog = new PrintLog();
      }
      mPrintLog.previewType = 2;

      // Passes the file path, original name, password, the orientation stored by setOrentationView
      // and the print range.
      mLocalPrintProgressParams = new LocalDocumentParams(docFileName, docFileName_org, pdfpass,
          mPreviewPaperAreaLandscape, mStartPage, mEndPage, mPrintLog);
    }

    private void setImageListForLocalPrinter() {
      ExternalFileUtils.getInstance(ActivityDocsPrintPreview.this).initPrintDir();

      // Lists the JPEG name expected for every page in the range, then converts start..end with
      // last argument 1 instead of the preview's 0 and polls every 100 ms until RendererStart
      // returns true.
      for (int page = mStartPage; page <= mEndPage; page++) {
        String decodeJpegFilename = mPdfRender.getDecodeJpegFilename(page);
        tmpList.add(decodeJpegFilename);
      }

      mPdfRender.startConvertPage(mStartPage, mEndPage, 1);
      while (true) {
        if (mPdfRender.RendererStart()) {
          break;
        }

        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      int srcWidth = 0;
      int srcHeight = 0;

      // The size of page 1's image is used for every page.
      if (tmpList.imageList.size() > 0) {
        EPImage image = new EPImage(tmpList.imageList.get(0).getLoadImageFileName(), 0);
        srcWidth = image.srcWidth;
        srcHeight = image.srcHeight;
        EPLog.i(TAG, "Finish Renderer Page No.1 : srcWidth = " + srcWidth + " srcHeight = " + srcHeight);
      }

      // Every page records the same geometry: the padded paper rectangle and the image rectangle,
      // both offset by the frame's position in its parent.
      for (int idx = 0; idx < tmpList.imageList.size(); idx++) {
        EPImage tmpImage = tmpList.get(idx);
        tmpImage.previewPaperRectLeft =
            mLn_zoomview.getLeft() + mLn_zoomview.getPaddingLeft();
        tmpImage.previewPaperRectTop =
            mLn_zoomview.getTop() + mLn_zoomview.getPaddingTop();
        tmpImage.previewPaperRectRight =
            mLn_zoomview.getRight() - mLn_zoomview.getPaddingRight();
        tmpImage.previewPaperRectBottom =
            mLn_zoomview.getBottom() - mLn_zoomview.getPaddingBottom();
        tmpImage.previewImageRectLeft =
            mLn_zoomview.getLeft() + mImageView.getLeft();
        tmpImage.previewImageRectTop =
            mLn_zoomview.getTop() + mImageView.getTop();
        tmpImage.previewImageRectRight =
            mLn_zoomview.getLeft() + mImageView.getRight();
        tmpImage.previewImageRectBottom =
            mLn_zoomview.getTop() + mImageView.getBottom();

        tmpImage.previewWidth =
            (int) (tmpImage.previewImageRectRight - tmpImage.previewImageRectLeft);
        tmpImage.previewHeight =
            (int) (tmpImage.previewImageRectBottom - tmpImage.previewImageRectTop);
        if (tmpImage.previewPaperRectRight - tmpImage.previewPaperRectLeft >
            tmpImage.previewPaperRectBottom - tmpImage.previewPaperRectTop) {
          tmpImage.isPaperLandScape = true;
        } else {
          tmpImage.isPaperLandScape = false;
        }
        tmpImage.srcWidth = srcWidth;
        tmpImage.srcHeight = srcHeight;

        tmpImage.setOrgName(docFileName_org);
      }
    }

    @Override
    protected void onPostExecute(Void result) {
      // Assigned on the UI thread just before startPrintActivity reads it.
      mPrintImageList = tmpList;
      enableProgressBar(false);
      check3GAndStartPrint();
    }
  }

  /**
   * When no job exists, creates the server job with the stored settings and uploads the document,
   * then posts 22 to continue to PreparePrintTask; failures post 39 with the return code.
   */
  private class PrintUploadTask extends RxAsynctask<String, Void, Void> {
    CustomProDialog serverConnectDialog;

    @Override
    protected void onPreExecute() {
      serverConnectDialog = new CustomProDialog(ActivityDocsPrintPreview.this,
          R.style.AppTheme_Translucent, R.layout.work_dialog_transparent, false);
      serverConnectDialog.setCancelable(false);
      serverConnectDialog.show();
    }

    @Override
    protected Void doInBackground(String... params) {
      int rc = 0;
      if (!isCreateJobDone) {
        try {
          PrintSetting setting = new PrintSetting(ActivityDocsPrintPreview.this, PrintSetting.Kind.document);
          setting.loadSettings();
          int paperSize = setting.paperSizeValue;
          int paperType = setting.paperTypeValue;
          int layoutType = setting.layoutValue;
          int quality = setting.qualityValue;
          int paperSource = setting.paperSourceValue;
          int color = setting.colorValue;
          int levelBrightness = setting.brightnessValue;
          int levelContrast = setting.contrastValue;
          int levelSaturation = setting.saturationValue;
          int duplex = setting.duplexValue;
          int duplexBinding = setting.feedDirectionValue;
          int copies = setting.copiesValue;

          mEpsonService.EpsonConnectEndJob();
          if (checkJobNameLength(params[0])) {
            rc = mEpsonService
                .EpsonConnectCreateJob(1, params[0], paperSize, paperType,
                    layoutType, quality, paperSource, color, levelBrightness, levelContrast,
                    levelSaturation, duplexBinding, duplex, copies,
                    1403, 1403);
          } else {
            rc = ERR_FILENAME_OVER_256_CHARACTERS;
            throw new Exception();
          }

          if (rc != EPS_ERR_NONE) {
            throw new Exception();
          }

          isCreateJobDone = true;
          rc = mEpsonService.EpsonConnectUploadFile(params[0], 1);
          if (rc != 0) {
            throw new Exception();
          }
          mUiHandler.sendEmptyMessage(22);

        } catch (RemoteException re) {
          re.printStackTrace();
        } catch (Exception e) {
          Message msg = new Message();
          msg.what = 39;
          msg.arg1 = rc;
          mUiHandler.sendMessage(msg);
        }

      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {

      if (serverConnectDialog != null && serverConnectDialog.isShowing()) {
        serverConnectDialog.dismiss();
      }
    }
  }

  /**
   * Non-cancelable waiting dialog built from the given layout; its close button shows only when
   * progressAndCancel is true, cancels the remote preview task and disables itself after one tap.
   */
  private class CustomProDialog extends Dialog {

    private int mLayoutId;
    private boolean hasCancelButton;

    public CustomProDialog(Context context, int theme, int layout, boolean progressAndCancel) {
      super(context, theme);
      mLayoutId = layout;
      hasCancelButton = progressAndCancel;
      setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      View view = getLayoutInflater().inflate(mLayoutId, null);
      Button okButton = (Button) view.findViewById(R.id.close_btn);
      okButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          ((Button) findViewById(R.id.close_btn)).setEnabled(false);

          // キャンセル処理
          if (loadRemotePreviewTask != null) {
            loadRemotePreviewTask.cancel(true);
          }
        }
      });
      TextView mTextView = (TextView) view.findViewById(R.id.caution_tv);
      mTextView.setVisibility(View.INVISIBLE);
      setContentView(view);

      if (hasCancelButton) {
        ((Button) findViewById(R.id.close_btn)).setVisibility(View.VISIBLE);
      } else {
        ((Button) findViewById(R.id.close_btn)).setVisibility(View.INVISIBLE);
      }

      TextView textview = (TextView) findViewById(R.id.loading_tv);
      textview.setText(ActivityDocsPrintPreview.this.getString(R.string.epsonconnect_str_get_server_preview));
    }
  }
}
