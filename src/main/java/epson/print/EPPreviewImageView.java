/*
 * Shows a print preview: a white paper rectangle fitted into 80% of the view, the chosen image's
 * bitmap drawn over it, and a gray mask around the paper, or a ring mask when layout is 4.
 * setImage selects an entry of the image list, saves the previous entry's pan, zoom and
 * orientation back into its EPImage, then restores that state or recomputes it via setPaper and
 * calcPreviewPaperRect, and loads a bitmap from an optional PreviewBitmapMaker or from
 * EPImageCreator. One-finger drags move the bitmap centre (trans/basePoint), pinches set
 * scaleFactor within 1 to 8, and a double tap resets both; onDraw places the bitmap from these
 * values on every frame. setImage, onDraw and getImageList share state under lockObj, and geometry
 * can only be computed once the view has a nonzero size.
 */
package epson.print;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import epson.common.Info_paper;
import epson.print.Util.EPLog;

/**
 * Geometry fields hold view pixels, while the paper, printable-area and margin sizes from
 * Info_paper are in the paper's own units until calcPreviewPaperRect scales them.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class EPPreviewImageView extends View {
	/**
	 * Modes for setImage: RESTORE_PREVIEW reapplies the image's saved geometry and asks for a
	 * non-reset bitmap; CREATE_PREVIEW recomputes geometry but keeps zoom; RESET_PREVIEW also sets
	 * zoom to 1, picks orientation from the image's aspect ratio and bypasses the
	 * PreviewBitmapMaker.
	 */
	public static final int RESTORE_PREVIEW = 0;
	public static final int CREATE_PREVIEW = 1;
	public static final int RESET_PREVIEW = 2;

	/**
	 * Message sent to zoomControlHandler whenever scaleFactor changes through setScaleFactor, a
	 * pinch or a double tap.
	 */
	private final int ZOOM_CONTROL = 2;

	/**
	 * Value of msg.what sent to drawEndHandler after every onDraw, with arg1 set to imageNo.
	 */
	private final int ALL_REFRESH_DRAW_END = 4;

	/**
	 * Optional bitmap source consulted first by localGetPreviewBitmap; returning null falls back
	 * to getBitmap.
	 */
	public interface PreviewBitmapMaker {
		public Bitmap getPreviewBitmap(EPImage image, int width, int height, int color, boolean reset);
	}

	protected ViewSizeChangeListener mViewSizeChangeListener;

	/**
	 * Called from onSizeChanged, the first point at which setPaper can compute geometry.
	 */
	public interface ViewSizeChangeListener {
		public void onViewSizeChanged();
	}

	protected PreviewBitmapMaker mPreviewBitmapMaker;

	public void setViewSizeChangeListener(ViewSizeChangeListener viewSizeChangeListener) {
		mViewSizeChangeListener = viewSizeChangeListener;
	}

	public void setPreviewBitmapMaker(PreviewBitmapMaker previewBitmapMaker) {
		mPreviewBitmapMaker = previewBitmapMaker;
	}

	// コンテキスト
	private Context mContext = null;

	// *****************************************************************************
	// * プリントイメージ情報．
	// *****************************************************************************
	// プレビュー情報
	private Object lockObj = new Object();
	/**
	 * Shared under lockObj; imageNo indexes the entry currently shown and may be pushed out of
	 * range by invalidateImageNo.
	 */
	private EPImageList imageList = null; // 引数
	private int imageNo = 0;
	/**
	 * In view pixels; rebuilt by calcPreviewPaperRect or copied from an EPImage by restoreImage.
	 */
	private Rect previewPaperRect = new Rect(); // プレビュー背景画像上の，エプソン印刷用紙イメージの位置．
	/**
	 * Sizes the bitmap requested in setImage; onDraw rewrites it every frame from trans and
	 * scaleFactor.
	 */
	private RectF previewImageRect = new RectF(); // 現在のプレビュー画像上の，エプソン印刷用紙イメージの位置．
	private Paint paint = new Paint(); // パレットのようなもの．

	// 用紙サイズ
	private int paperWidth = 0;
	private int paperHeight = 0;
	/**
	 * Printable area in the same units as paperWidth/paperHeight: bordered, borderless, or the
	 * 2-in-1/4-in-1 area, chosen by setPaper.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;

	// レイアウト情報．
	private int layout = 2;
	/**
	 * Read only when layout is 2: 65536 selects 2-in-1 sizes, 131072 or 262144 select 4-in-1
	 * sizes, any other value keeps the single-page sizes.
	 */
	private int layoutMulti = 0;

	// 色情報．
	private int color = 0;

	// レイアウト方向情報
	private boolean isPaperLandScape = false;

	// マージン情報
	private int leftMargin = 0;
	private int topMargin = 0;
	/**
	 * Set in paper units by setPaper, then scaled in place to view pixels and rotated for
	 * landscape by calcPreviewPaperRect; onDraw and the drag limits offset the paper edges by
	 * them.
	 */
	private int rightMargin = 0;
	private int bottomMargin = 0;

	// ペーパーサイズ
	private int paperSize = 0;
	/**
	 * When false, onDraw skips the bitmap and the margin bands but still draws the paper and outer
	 * mask.
	 */
	private boolean enableShowPreview = true;

	private final int TOUCH_NONE = 0;
	private final int TOUCH_SINGLE = 1;
	private final int TOUCH_MULTI = 2;
	private final int TOUCH_DOUBLE = 3;
	/**
	 * Only TOUCH_SINGLE makes ACTION_MOVE pan the bitmap; the other values are set around pinches
	 * and double taps.
	 */
	private int touchMode = TOUCH_NONE;

	// プレビュー画像
	private Bitmap bitmap = null;

	/**
	 * -1 means unknown; onDraw records the hardware canvas limits, and setImage compares each new
	 * bitmap against them.
	 */
	private int maxBitmapWidth = -1;
	private int maxBitmapHeight = -1;

	// 共通
	private PointF po0 = new PointF();

	// ドラッグ
	private Point basePoint = new Point();
	/**
	 * trans is the bitmap centre drawn now; basePoint is the centre at the end of the last drag,
	 * to which the finger offset is added.
	 */
	private Point trans = new Point();

	// ピンチ
	private float scaleFactor = 1f;
	/**
	 * Zoom at pinch start; onScale multiplies the detector's factor by it.
	 */
	private float baseScaleFactor = 1f;
	/**
	 * Always the whole bitmap, set in setImage, so onDraw scales the full image into
	 * previewImageRect.
	 */
	private Rect src = new Rect();
	private RectF dst = new RectF();

	private GestureDetector gesDetect = null;

	/**
	 * True draws the mask opaque; any touch or pinch clears it so the mask turns translucent, and
	 * setImage or a double tap sets it again.
	 */
	private boolean maskExpandPreview = true;
	private Handler drawEndHandler = null;
	private Handler zoomControlHandler = null;

	// ピンチ時処理関連のメンバ変数
	private ScaleGestureDetector scaleGesDetect = null;

	int count = 0;

	/**
	 * コンストラクタ
	 * @param context
	 * 		コンテキスト
	 */
	public EPPreviewImageView(Context context) {
		super(context);

		mContext = context;
		// Both detectors are fed from onTouchEvent: gesDetect for one-pointer events,
		// scaleGesDetect for two or more.
		gesDetect = new GestureDetector(context, onGestureListener);
		scaleGesDetect = new ScaleGestureDetector(context, onScaleGestureListener);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * 		コンテキスト
	 * @param attrs
	 * 		属性情報
	 */
	public EPPreviewImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		gesDetect = new GestureDetector(context, onGestureListener);
		scaleGesDetect = new ScaleGestureDetector(context, onScaleGestureListener);
	}

	/**
	 * 印刷対象画像情報の取得
	 * @return
	 * 		印刷対象画像情報
	 */
	public EPImageList getImageList() {
		synchronized (lockObj) {
			// Writes the current pan, zoom and rectangles into the shown entry first, so callers
			// get the latest on-screen state.
			saveImage(imageNo);

			return imageList;
		}
	}

	/**
	 * 印刷対象画像情報の設定
	 * @param imageList
	 * 		プレビュー画像リスト
	 */
	public void setImageList(EPImageList imageList) {

		// Does not touch imageNo or the bitmap; the next setImage call loads from the new list.
		this.imageList = imageList;
	}

	/**
	 * 印刷レイアウトの設定
	 * @param layout
	 * 		レイアウト情報
	 * @param layoutMulti
	 * 		複数レイアウト情報
	 */
	public void setLayout(int layout, int layoutMulti) {
		this.layout = layout;
		this.layoutMulti = layoutMulti;
	}

	/**
	 * 色情報の設定
	 * @param color
	 * 		色情報
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * ControlBarHandlerの登録
	 * @param _handler
	 * 		Handler
	 */
	public void setZoomControlHandler(Handler _handler) {
		zoomControlHandler = _handler;
	}

	/**
	 * drawEndHandlerの登録
	 * @param _handler
	 * 		Handler
	 */
	public void setDrawEndHandler(Handler _handler) {
		drawEndHandler = _handler;
	}

	/**
	 * 給紙方向の設定
	 * @param isLandscape
	 * 		true：給紙方向を横方向に　
	 * @param parentActivity
	 * 		Activity
	 */
	public void setIsPaperLandscape(boolean isLandscape, final Activity parentActivity) {
		synchronized (lockObj) {
			isPaperLandScape = isLandscape;

			// With images, rebuild through CREATE_PREVIEW so the bitmap is regenerated for the new
			// orientation; otherwise only the paper rectangle is recomputed.
			if (imageList != null && imageList.size() > 0) {
				setImage(imageNo, CREATE_PREVIEW, parentActivity);
			} else {
				calcPreviewPaperRect();
			}
			invalidate();
		}
	}

	/**
	 * 給紙方向の取得
	 * @return
	 * 		true：給紙方向が横方向
	 */
	public boolean getIsPaperLandscape() {
		return isPaperLandScape;
	}

	/**
	 * ズーム値の取得
	 * @return
	 * 		ズーム値
	 */
	public float getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * ズーム値の設定
	 * @param scale
	 * 		ズーム値
	 */
	public void setScaleFactor(float scale) {
		synchronized (lockObj) {
			// Same 1 to 8 range as pinching, e.g. 10 becomes 8 and 0.5 becomes 1.
			if (scale < 1f) {
				scale = 1f;
			} else if (scale > 8f) {
				scale = 8f;
			}
			this.scaleFactor = scale;

			// Keeps the next pinch starting from this zoom rather than an older one.
			baseScaleFactor = scale;

			if (zoomControlHandler != null) {
				zoomControlHandler.sendEmptyMessage(ZOOM_CONTROL);
			}
		}
	}

	/**
	 * ペーパーサイズの設定
	 * @param ID
	 * 		ペーパーサイズ情報
	 * @return
	 * 		true：処理実行 ／　false：処理失敗
	 */
	public boolean setPaper(int ID) {
		boolean blRet = true;

		paperSize = ID;
		Info_paper paper = Info_paper.getInfoPaper(getContext(), paperSize);
		// Layout 2 uses bordered sizes and margins.
		if (layout == 2) {
			paperWidth = paper.getPaper_width();
			paperHeight = paper.getPaper_height();
			imageWidth = paper.getPaper_width_boder();
			imageHeight = paper.getPaper_height_boder();

			leftMargin = paper.getLeftMargin_border();
			topMargin = paper.getTopMargin_border();
			rightMargin = paper.getRightMargin_border();
			bottomMargin = paper.getBottomMargin_border();
			switch (this.layoutMulti) {
			case 65536:
				// 2in1の用紙サイズと印刷領域
				Rect paperSize_2in = paper.getPaperSize_2in1();
				paperWidth = paperSize_2in.width();
				paperHeight = paperSize_2in.height();
				Rect printArea_2in = paper.getPrintingArea_2in1();
				imageWidth = printArea_2in.width();
				imageHeight = printArea_2in.height();
				break;
			case 131072:
			case 262144:
				// 4in1の用紙サイズと印刷領域
				Rect paperSize_4in = paper.getPaperSize_4in1();
				paperWidth = paperSize_4in.width();
				paperHeight = paperSize_4in.height();
				Rect printArea_4in = paper.getPrintingArea_4in1();
				imageWidth = printArea_4in.width();
				imageHeight = printArea_4in.height();
				break;
			}
		} else if (layout == 1) {
			// Layout 1 stores the margins with the opposite sign to the bordered case, which flips
			// the direction in which onDraw and the drag limits offset the paper edges.
			paperWidth = paper.getPaper_width();
			paperHeight = paper.getPaper_height();
			imageWidth = paper.getPaper_width_boderless();
			imageHeight = paper.getPaper_height_boderless();

			leftMargin = -paper.getLeftMargin();
			topMargin = -paper.getTopMargin();
			rightMargin = -paper.getRightMargin();
			bottomMargin = -paper.getBottomMargin();
		}

		// Before the view is laid out, geometry is left as it was and false is returned; the
		// margins then stay in paper units.
		if (getWidth() != 0 && getHeight() != 0) {
			calcPreviewPaperRect();
		} else {
			blRet = false;
			EPLog.w("BackgroundView", "setPaper(): width / height = 0.");
		}

		return blRet;
	}

	/**
	 * プレビュー設定の無効化
	 */
	public void invalidateImageNo() {
		if (imageList != null) {
			// Any index at or past size skips saveImage on the next setImage and always differs
			// from the requested no, e.g. size 3 gives 1003.
			imageNo = imageList.size() + 1000;
		}
	}

	/**
	 * プレビュー表示情報の無効化
	 */
	public void invalidatePreview() {
		if (imageList != null) {
			synchronized (lockObj) {
				for (int intCnt = 0; intCnt < imageList.size(); intCnt++) {
					imageList.get(intCnt).previewImageFileName = null;
				}
			}
		}
	}

	/**
	 * プレビュー画像表示の設定
	 * @param no
	 * 		プレビュー表示No
	 * @param mode
	 * 		モード情報（RESTORE_PREVIEW／CREATE_PREVIEW／RESET_PREVIEW）
	 * @param parentActivity
	 * 		Activity
	 * @return
	 * 		true：処理正常終了、　false：処理異常終了
	 */
	public boolean setImage(int no, int mode, final Activity parentActivity) throws OutOfMemoryError {
		// The lock keeps onDraw from drawing a bitmap that is being recycled here.
		synchronized (lockObj) {
			try {
				// 準備.
				if (imageList == null) {
					EPLog.e("BackgroundView", "SetImage(): imageList is null.");
					// Plain Exceptions are caught below and turned into a false return.
					throw new Exception();
				}

				// 画像を何も選択していない時.
				if (imageList.size() <= 0) {
					// BMPオブジェクトの解放.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}

					// 現在の各種情報の更新が不要の場合は終了.
					if (mode != CREATE_PREVIEW && mode != RESET_PREVIEW
							&& !(previewImageRect.width() <= 0)
							&& !(previewImageRect.height() <= 0)) {
						// With an empty list the bitmap is always freed and false is always
						// returned; RESTORE_PREVIEW with an already sized rectangle stops here,
						// any other case first recomputes the paper via setPaper.
						return false;
					}

					// 特定のモード時の処置.
					if (mode == RESET_PREVIEW) {
						scaleFactor = 1f;
						baseScaleFactor = 1f;
					}
					setPaper(paperSize);

					return false;
				}

				// Out-of-range no, including a negative one, fails without changing imageNo.
				if (0 > no || no >= imageList.size()) {
					EPLog.e("BackgroundView", "SetImage(): Out of imageList index.");
					throw new Exception();
				}

				// 前に選択していた画像の情報を保存
				if (no != imageNo && imageNo < imageList.size()) {
					// State is saved only when switching to another entry and the old index is
					// valid, so it is skipped right after invalidateImageNo.
					if (saveImage(imageNo) == false) {
						EPLog.e("BackgroundView", "SetImage(): saveImage() return false.");
						throw new Exception();
					}
				}

				// 画像情報の更新.
				imageNo = no;
				EPImage image = imageList.get(imageNo);

				// 画像情報の復元.
				if (mode == RESTORE_PREVIEW) {
					// Overwrites orientation, centre, both rectangles and zoom with what saveImage
					// stored earlier.
					if (restoreImage(image, imageNo) == false) {
						EPLog.e("BackgroundView", "SetImage(): restoreImage() return false.");
						throw new Exception();
					}
				}

				// Bitmap target size equals the preview rectangle, so a restored rectangle
				// supplies it without recomputation.
				int prw = (int) previewImageRect.width();
				int prh = (int) previewImageRect.height();

				// Geometry is also recomputed when the rectangle is empty, e.g. on first display
				// or when restoring an entry whose saved rectangle is empty.
				if (mode == CREATE_PREVIEW || mode == RESET_PREVIEW
						|| prw == 0 || prh == 0) {

					if (mode == RESET_PREVIEW) {
						// 画像の縦横から用紙方向を決める
						if (image.srcWidth > image.srcHeight) {
							// A 4000x3000 image gives landscape; square images stay portrait.
							isPaperLandScape = true;
						} else {
							isPaperLandScape = false;
						}

						// 初期値情報のセット.
						scaleFactor = 1f;
						baseScaleFactor = 1f;
					}
					// Recomputes the rectangles through calcPreviewPaperRect, which also
					// re-centres trans and basePoint.
					setPaper(paperSize);

					prw = (int) previewImageRect.width();
					prh = (int) previewImageRect.height();
					// Zero here means the view has no size yet.
					if (prw == 0 || prh == 0) {
						EPLog.w("BackgroundView", "SetImage(): previewImageRect width/height = 0.");
						return false;
					}
				}

				// BMPオブジェクト更新の為解放.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
					// The old bitmap is freed before the new one is decoded to lower peak memory.
					System.gc();
				}

				bitmap = localGetPreviewBitmap(image, prw, prh, color, mode);
				if (bitmap == null) {
					EPLog.e("BackgroundView", "SetImage(): Couldn't decode bitmap.");
					// A failed decode is reported as OutOfMemoryError, which the catch below
					// rethrows instead of returning false.
					throw new OutOfMemoryError();
				}

				src.left = 0;
				src.top = 0;
				src.right = bitmap.getWidth();
				src.bottom = bitmap.getHeight();

				// ハードウェア描画の上限を超える場合はソフトウェア描画に切り替える
				if (maxBitmapWidth != -1
						&& bitmap.getWidth() > maxBitmapWidth
						|| maxBitmapWidth != -1
						&& bitmap.getHeight() > maxBitmapHeight) {
					// && binds tighter than ||, so this fires when the limits are known and either
					// dimension exceeds them; runOnUiThread makes the layer change run on the UI
					// thread whatever thread calls setImage.
					parentActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							EPPreviewImageView.this.setLayerType(LAYER_TYPE_SOFTWARE, null);
							EPLog.i("HWIV.oD", "Disable HardwareAccelerate");
						}
					});
				}

				// A newly set image is shown with the opaque mask.
				maskExpandPreview = true;
			} catch (NullPointerException e) {
				e.printStackTrace();
				EPLog.e("BackgroundView", "SetImage(): NullPointerException");
				return false;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				EPLog.e("BackgrandView", "SetImage(): OutOfMemoryError.");
				// Rethrown so callers can handle memory exhaustion themselves.
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				EPLog.e("BackgroundView", "SetImage(): Exception");
				return false;
			}

			EPLog.i("BackgroundView", "SetImage(): imageNo = " + imageNo);

			return true;
		}
	}

	/**
	 * プレビュー画像の情報の取得
	 * @param image
	 * 		EPImage
	 * @param width
	 * 		画像幅
	 * @param height
	 * 		画像高さ
	 * @param color
	 * 		カラーモード
	 * @param mode
	 * 		モード
	 * @return
	 * 		Bitmap
	 */
	protected Bitmap localGetPreviewBitmap(EPImage image, int width,
			int height, int color, int mode) {
		// reset is true for CREATE_PREVIEW and RESET_PREVIEW.
		boolean reset = (mode != RESTORE_PREVIEW);
		Bitmap bitmap = null;

		// RESET_PREVIEW skips the maker and always goes through getBitmap.
		if (mPreviewBitmapMaker != null && mode != RESET_PREVIEW) {
			bitmap = mPreviewBitmapMaker.getPreviewBitmap(image, width, height, color, reset);
		}

		if (bitmap == null) {
			bitmap = getBitmap(mContext, image, width, height, color, reset);
		}
		return bitmap;
	}

	/**
	 * プレビュー画像の情報の取得
	 * @param context
	 * 		Context
	 * @param image
	 * 		EPImage
	 * @param width
	 * 		画像幅
	 * @param height
	 * 		画像高さ
	 * @param color
	 * 		カラーモード
	 * @param reset
	 * 		モード
	 * @return
	 * 		Bitmap
	 */
	public static Bitmap getBitmap(Context context, EPImage image, int width, int height, int color, boolean reset) {
		Bitmap bitmap = null;
		EPImageCreator ic = new EPImageCreator(context);
		ic.createPreviewImage(image, width, height, color, reset);

		// Decodes whatever file name the image holds after createPreviewImage; if none, null is
		// returned and setImage reports it as OutOfMemoryError.
		if (image.previewImageFileName != null) {
			bitmap = BitmapFactory.decodeFile(image.previewImageFileName);
		}

		return bitmap;
	}

	/**
	 * 画像情報の保存
	 * @param no
	 * 		No（画像選択INDEX）
	 * @return
	 * 		true：処理正常終了、　false：処理異常終了
	 */
	private boolean saveImage(int no) {
		boolean blRet = true;

		EPImage image = imageList.get(no);
		if (image == null) {
			blRet = false;
			EPLog.e("BackgroundView", "saveImage(): image is null.");
		} else {
			image.isPaperLandScape = isPaperLandScape;
			// basePoint is saved, not trans, so a drag still in progress is not recorded.
			image.previewImageRectCenterX = basePoint.x;
			image.previewImageRectCenterY = basePoint.y;
			image.previewImageRectLeft = previewImageRect.left;
			image.previewImageRectTop = previewImageRect.top;
			image.previewImageRectRight = previewImageRect.right;
			image.previewImageRectBottom = previewImageRect.bottom;

			image.previewPaperRectLeft = previewPaperRect.left;
			image.previewPaperRectTop = previewPaperRect.top;
			image.previewPaperRectRight = previewPaperRect.right;
			image.previewPaperRectBottom = previewPaperRect.bottom;

			image.scaleFactor = scaleFactor;
			imageList.set(no, image);
		}

		return blRet;
	}

	/**
	 * 画像情報の復元
	 * @param image
	 * 		EPImage
	 * @param no
	 * 		No（画像選択INDEX）
	 * @return
	 * 		true：処理正常終了、　false：処理異常終了
	 */
	private boolean restoreImage(EPImage image, int no) {
		boolean blRet = true;

		if (image == null) {
			blRet = false;
			EPLog.e("BackgroundView", "restoreImage(): image is null.");
		} else {
			isPaperLandScape = image.isPaperLandScape;
			// The restored centre becomes both trans and basePoint so the next drag continues from
			// it.
			trans.x = image.previewImageRectCenterX;
			trans.y = image.previewImageRectCenterY;
			basePoint.x = trans.x;
			basePoint.y = trans.y;

			previewPaperRect.left = image.previewPaperRectLeft;
			previewPaperRect.top = image.previewPaperRectTop;
			previewPaperRect.right = image.previewPaperRectRight;
			previewPaperRect.bottom = image.previewPaperRectBottom;

			previewImageRect.left = image.previewImageRectLeft;
			previewImageRect.top = image.previewImageRectTop;
			previewImageRect.right = image.previewImageRectRight;
			previewImageRect.bottom = image.previewImageRectBottom;

			scaleFactor = image.scaleFactor;
		}

		return blRet;
	}

	/**
	 * プレビュー用紙矩形の計算
	 * @return
	 * 		true：再計算処理正常終了、　false：再計算処理異常終了
	 */
	private boolean calcPreviewPaperRect() {
		boolean blRet = true;

		int w = getWidth();
		int h = getHeight();

		if (w != 0 && h != 0) {
			// Fallback used when the paper size is missing or invalid.
			if (paperWidth <= 0 || paperHeight <= 0) // 用紙情報が無効な場合は既定のサイズを使用．
			{
				paperWidth = 2892;
				paperHeight = 4125;
			}

			// 表示領域に対する用紙の割合
			double ratio = 0.8f;

			int wallPaperWidth = 0, wallPaperHeight = 0;
			int previewImageWidth = 0, previewImageHeight = 0;

			// Layout 4 makes a square paper area of 80% of the shorter view side.
			if (layout == 4) {
				if (getHeight() > getWidth()) {
					wallPaperWidth = (int) (w * ratio);
					wallPaperHeight = wallPaperWidth;
					previewImageWidth = (int) ((float) (imageWidth * wallPaperWidth) / paperWidth);
					previewImageHeight = (int) ((float) (imageHeight * wallPaperHeight) / paperHeight);
				} else {
					wallPaperHeight = (int) (h * ratio);
					wallPaperWidth = wallPaperHeight;
					previewImageWidth = (int) ((float) (imageWidth * wallPaperWidth) / paperWidth);
					previewImageHeight = (int) ((float) (imageHeight * wallPaperHeight) / paperHeight);
				}
			} else if ((isPaperLandScape && paperWidth <= paperHeight)
					|| (!isPaperLandScape && paperWidth > paperHeight)) {
				// 用紙が横長の時は横幅に合わせる.
				wallPaperWidth = (int) (w * ratio);
				wallPaperHeight = (int) ((float) (paperWidth * wallPaperWidth) / paperHeight);
				previewImageWidth = (int) ((float) (imageWidth * wallPaperWidth) / paperWidth);
				previewImageHeight = (int) ((float) (imageHeight * wallPaperHeight) / paperHeight);

				// Too tall: fit height to 80% instead and derive width from the paper ratio.
				if (wallPaperHeight > (int) (h * ratio)) {
					wallPaperHeight = (int) (h * ratio);
					wallPaperWidth = (int) ((float) (paperHeight * wallPaperHeight) / paperWidth);
					previewImageWidth = (int) ((float) (imageWidth * wallPaperWidth) / paperWidth);
					previewImageHeight = (int) ((float) (imageHeight * wallPaperHeight) / paperHeight);
				}
			} else { // 用紙が縦長の時は縦幅に合わせる.
				// Paper shown taller than wide: fit height first. View 1000x800, portrait paper:
				// height 640, width 2892*640/4125 = 448.
				wallPaperHeight = (int) (h * ratio);
				wallPaperWidth = (int) ((float) (paperWidth * wallPaperHeight) / paperHeight);
				previewImageWidth = (int) ((float) (imageWidth * wallPaperWidth) / paperWidth);
				previewImageHeight = (int) ((float) (imageHeight * wallPaperHeight) / paperHeight);

				if (wallPaperWidth > (int) (w * ratio)) {
					wallPaperWidth = (int) (w * ratio);
					wallPaperHeight = (int) ((float) (paperHeight * wallPaperWidth) / paperWidth);
					previewImageWidth = (int) ((float) (imageWidth * wallPaperWidth) / paperWidth);
					previewImageHeight = (int) ((float) (imageHeight * wallPaperHeight) / paperHeight);
				}
			}

			// プレビュー背景矩形をセット.
			previewPaperRect.left = (w - wallPaperWidth) / 2;
			// Centred in the view, e.g. left = (1000 - 560) / 2 = 220.
			previewPaperRect.top = (h - wallPaperHeight) / 2;
			previewPaperRect.right = previewPaperRect.left + wallPaperWidth;
			previewPaperRect.bottom = previewPaperRect.top + wallPaperHeight;
			// Squares the rectangle to its shorter side around its centre.
			if (layout == 4) {
				int previewPaperRectWidth = previewPaperRect.width();
				int previewPaperRectHeight = previewPaperRect.height();

				if ( previewPaperRectHeight > previewPaperRectWidth) {
					previewPaperRect.bottom = previewPaperRect.centerY() + (previewPaperRectWidth/2);
					previewPaperRect.top = previewPaperRect.centerY() - (previewPaperRectWidth/2);
				} else {
					previewPaperRect.right = previewPaperRect.centerX() + (previewPaperRectHeight/2);
					previewPaperRect.left = previewPaperRect.centerX() - (previewPaperRectHeight/2);
				}
			}

			// Centring trans and basePoint on the paper discards any previous pan.
			trans.x = (previewPaperRect.right - previewPaperRect.left) / 2
					+ previewPaperRect.left;
			trans.y = (previewPaperRect.bottom - previewPaperRect.top) / 2
					+ previewPaperRect.top;

			basePoint.x = trans.x;
			basePoint.y = trans.y;

			// プレビュー画像矩形をセット.
			previewImageRect = new RectF(previewPaperRect);
			if (layout == 1) {
				previewImageRect.left = (w - previewImageWidth) / 2;
				previewImageRect.top = (h - previewImageHeight) / 2;
				previewImageRect.right = previewImageRect.left + previewImageWidth;
				previewImageRect.bottom = previewImageRect.top + previewImageHeight;
			}

			// マージナイズ.
			float raito = ((float) previewPaperRect.width()) / paperWidth;
			topMargin = (int) (topMargin * raito);
			leftMargin = (int) (leftMargin * raito);
			rightMargin = (int) (rightMargin * raito);
			bottomMargin = (int) (bottomMargin * raito);
			// Landscape rotates the margins a quarter turn so each follows the edge it lands on
			// after rotation.
			if (isPaperLandScape) {
				int tmp = topMargin;
				topMargin = rightMargin;
				rightMargin = bottomMargin;
				bottomMargin = leftMargin;
				leftMargin = tmp;
			}
		} else {
			blRet = false;
			EPLog.w("BackgroundView", "calcPreviewPaperRect(): width / height = 0.");
		}

		return blRet;
	}

	/**
	 * タッチイベント発生時
	 * @param ev
	 * 		MotionEvent
	 * @return
	 * 		true：処理実行
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Masking drops the pointer index bits so multi-touch actions match these cases.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		final int pointerCount = ev.getPointerCount();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Any touch makes the mask translucent until setImage or a double tap.
			if (maskExpandPreview) {
				maskExpandPreview = false;
			}

			// A drag starts only from idle with exactly one pointer.
			if (touchMode == TOUCH_NONE && pointerCount == 1) // ドラッグ
			{
				po0.set(ev.getX(), ev.getY());
				touchMode = TOUCH_SINGLE;
				EPLog.d("touch", "DOWN: event.getX() = " + ev.getX() + ", event.getY() = " + ev.getY());
				invalidate();
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == TOUCH_SINGLE && bitmap != null) // ドラッグ中
			{
				// New centre is the committed centre plus the finger offset since ACTION_DOWN.
				trans.x = (int) (ev.getX() - po0.x + basePoint.x);
				trans.y = (int) (ev.getY() - po0.y + basePoint.y);

				if (scaleFactor >= 1f) // 1.0倍未満時はドラッグ無効．
				{
					// Layout 1: the scaled bitmap must cover the paper rectangle shifted by the
					// margins. Bitmap 500 wide at scale 1, paper left 220, margin 0: trans.x may
					// not exceed 220 + 250 = 470.
					if (layout == 1) {
						if (trans.x - bitmap.getWidth() * scaleFactor / 2f > previewPaperRect.left - leftMargin)
							trans.x = (int) (previewPaperRect.left
							+ bitmap.getWidth() * scaleFactor / 2f
							- leftMargin);

						if (trans.y - bitmap.getHeight() * scaleFactor / 2f > previewPaperRect.top - topMargin)
							trans.y = (int) (previewPaperRect.top
							+ bitmap.getHeight() * scaleFactor / 2f
							- topMargin);

						if (trans.x - bitmap.getWidth() * scaleFactor / 2f
								+ bitmap.getWidth() * scaleFactor < previewPaperRect.right
								+ rightMargin)
							trans.x = (int) (previewPaperRect.right
							+ bitmap.getWidth() * scaleFactor / 2f
							- bitmap.getWidth()* scaleFactor+ rightMargin);

						if (trans.y - bitmap.getHeight() * scaleFactor / 2f
								+ bitmap.getHeight() * scaleFactor < previewPaperRect.bottom
								+ bottomMargin)
							trans.y = (int) (previewPaperRect.bottom
							+ bitmap.getHeight() * scaleFactor / 2f
							- bitmap.getHeight() * scaleFactor+ bottomMargin);
					} else {
						// Other layouts: the bitmap must cover the paper; if it is narrower, the
						// right-edge check runs last and wins, aligning the bitmap to the paper's
						// right edge.
						if (trans.x - bitmap.getWidth() * scaleFactor / 2f > previewPaperRect.left) {
							trans.x = (int) (previewPaperRect.left
							+ bitmap.getWidth() * scaleFactor / 2f);
						}

						if (trans.y - bitmap.getHeight() * scaleFactor / 2f > previewPaperRect.top) {
							trans.y = (int) (previewPaperRect.top
							+ bitmap.getHeight() * scaleFactor / 2f);
						}

						if (trans.x - bitmap.getWidth() * scaleFactor / 2f
								+ bitmap.getWidth() * scaleFactor < previewPaperRect.right) {
							trans.x = (int) (previewPaperRect.right
							+ bitmap.getWidth() * scaleFactor / 2f - bitmap.getWidth()* scaleFactor);
						}

						if (trans.y - bitmap.getHeight() * scaleFactor / 2f
								+ bitmap.getHeight() * scaleFactor < previewPaperRect.bottom) {
							trans.y = (int) (previewPaperRect.bottom
							+ bitmap.getHeight() * scaleFactor / 2f - bitmap.getHeight()* scaleFactor);
						}
					}
				}

				EPLog.d("touch", "MOVE: trans.x = " + trans.x + ", trans.y = " + trans.y);
				invalidate();
			}

			break;
		case MotionEvent.ACTION_UP:
			// Commits the dragged centre so the next drag and saveImage start from it.
			if (touchMode == TOUCH_SINGLE) // ドラッグ終了時
			{
				EPLog.d("touch", "UP");
				touchMode = TOUCH_NONE;
				basePoint.x = trans.x;
				basePoint.y = trans.y;

				invalidate();
			}
			break;
		}

		if (pointerCount == 1) {
			gesDetect.onTouchEvent(ev);
		}

		if (pointerCount >= 2) {
			// IllegalArgumentExceptionが発生する場合がある。
			try {
				// Caught and logged so touch handling still completes and returns true.
				scaleGesDetect.onTouchEvent(ev);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				EPLog.e("ScaleGestureDetector", "IllegalArgumentException.");
			}
		}

		// Always consumes the event so later MOVE and UP events keep arriving.
		return true;
	}

	/**
	 * プレビュー画像表示の設定
	 * @param enable
	 * 		true：プレビュー画像を表示する　／　false：プレビュー画像を表示しない
	 */
	public void setEnableShowPreview(boolean enable) {
		enableShowPreview = enable;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mViewSizeChangeListener != null) { // Hook
			mViewSizeChangeListener.onViewSizeChanged();
		}
	}

	/**
	 * 描画処理
	 * @param canvas
	 * 		Canvas
	 */
	@Override
	public void onDraw(Canvas canvas) {
		synchronized (lockObj) {
			super.onDraw(canvas);

			// On a software canvas the limits are cleared so setImage skips the size check; on a
			// hardware canvas they are read once.
			if (!canvas.isHardwareAccelerated()) {
				if (maxBitmapWidth > 0 && maxBitmapHeight > 0) {
					maxBitmapWidth = -1;
					maxBitmapHeight = -1;
				}
			} else if (maxBitmapWidth < 0 || maxBitmapHeight < 0) {
				maxBitmapWidth = canvas.getMaximumBitmapWidth();
				maxBitmapHeight = canvas.getMaximumBitmapHeight();
				EPLog.d("HWIV.oD", String.format("max: (%d, %d)", maxBitmapWidth, maxBitmapHeight));
			}

			// 描画処理
			if (layout != 4) {
				// White paper background, except for the ring layout.
				paint.setColor(0xffffffff);
				canvas.drawRect(previewPaperRect, paint);
			}
			if (enableShowPreview && bitmap != null) { // プレビュー画像を表示する場合
				if (dst != null && bitmap != null) {
					// Bitmap centred on trans and scaled: 500x400 at 2.0 with trans (500, 400)
					// gives 0, 0, 1000, 800.
					previewImageRect.left = trans.x
							- bitmap.getWidth() * scaleFactor / 2f;
					previewImageRect.top = trans.y
							- bitmap.getHeight() * scaleFactor / 2f;
					previewImageRect.right = previewImageRect.left
							+ bitmap.getWidth() * scaleFactor;
					previewImageRect.bottom = previewImageRect.top
							+ bitmap.getHeight() * scaleFactor;
					canvas.drawBitmap(bitmap, src, previewImageRect, null);
				} else {
					canvas.drawBitmap(bitmap, src, previewImageRect, null);
				}
			}

			if (layout == 4) { // 円形にマスク
				// Fills an inner circle 43/116 of the radius with the mask colour, e.g. radius 116
				// gives 43, then clips away the outer circle and paints everything outside it,
				// leaving a ring of image visible.
				paint.setColor(getResources().getColor(R.color.background_preview));
				if (!maskExpandPreview) {
					// Alpha 221 of 255 makes the mask translucent while touching.
					paint.setAlpha(200 + 21); // 半透明
				}

				int radius;
				if ( previewPaperRect.height() > previewPaperRect.width()) {
					radius = previewPaperRect.width()/2;
				} else {
					radius = previewPaperRect.height()/2;
				}

				int innerRadius = (int)(radius * 43/116F);

				canvas.drawCircle(previewPaperRect.centerX(), previewPaperRect.centerY(), innerRadius, paint);

				Path clip = new Path();
				clip.addCircle(
						previewPaperRect.centerX(),
						previewPaperRect.centerY(),
						radius,
						Path.Direction.CCW
						);
				canvas.clipPath(clip, Region.Op.DIFFERENCE);
				canvas.drawPaint(paint);
			} else if (previewPaperRect.left != 0 && previewPaperRect.top != 0
					&& previewPaperRect.right != 0 && previewPaperRect.bottom != 0) {
				// Bands are drawn only once the paper rectangle has been computed with nonzero
				// edges.
				paint.setColor(getResources().getColor(R.color.background_preview));
				if (!maskExpandPreview) {
					paint.setAlpha(200 + 21); // 半透明
				}

				// 灰色領域描画
				//左矩形
				canvas.drawRect(0, 0, previewPaperRect.left - leftMargin, getHeight(), paint);
				//上矩形
				canvas.drawRect(previewPaperRect.left - leftMargin, 0, previewPaperRect.right + rightMargin, previewPaperRect.top - topMargin, paint);
				//右矩形
				canvas.drawRect(previewPaperRect.right + rightMargin, 0, getWidth(), getHeight(), paint);
				//下矩形
				canvas.drawRect(previewPaperRect.left - leftMargin, previewPaperRect.bottom + bottomMargin, previewPaperRect.right + rightMargin, getHeight(), paint);

				// Margin bands: white for layout 2 marks the unprintable border; mask colour for
				// layout 1.
				if (enableShowPreview) {
					// 白色＋灰色領域描画
					if (layout == 2) {
						paint.setColor(0xffffffff); // white
					} else if (layout == 1) {
						paint.setColor(getResources().getColor(R.color.background_preview));
						if (!maskExpandPreview) {
							paint.setAlpha(200 + 21); // 半透明
						}
					}
					//左矩形
					canvas.drawRect(previewPaperRect.left - leftMargin, previewPaperRect.top - topMargin, previewPaperRect.left, previewPaperRect.bottom + bottomMargin, paint);
					//上矩形
					canvas.drawRect(previewPaperRect.left, previewPaperRect.top - topMargin, previewPaperRect.right, previewPaperRect.top, paint);
					//右矩形
					canvas.drawRect(previewPaperRect.right, previewPaperRect.top - topMargin, previewPaperRect.right + rightMargin, previewPaperRect.bottom + bottomMargin, paint);
					//下矩形
					canvas.drawRect(previewPaperRect.left, previewPaperRect.bottom, previewPaperRect.right, previewPaperRect.bottom + bottomMargin, paint);
				}
			}
			// Sent after every frame, so the receiver learns which entry was last drawn.
			if (drawEndHandler != null) {
				Message msg = new Message();
				msg.what = ALL_REFRESH_DRAW_END;
				msg.arg1 = imageNo;

				drawEndHandler.sendMessage(msg);

				EPLog.d("BackgroundView", "onDraw(): Send message imageNo = " + imageNo);
			}
		}
	}

	// ダブルタップで拡大表示をリセットする
	private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTap(MotionEvent evt) {
			EPLog.d("touch", "DOBULE TAP");

			// Restores the opaque mask and zoom 1; setPaper then recomputes the rectangles and
			// re-centres the bitmap.
			maskExpandPreview = true;

			touchMode = TOUCH_DOUBLE;
			scaleFactor = 1f;
			setPaper(paperSize);
			invalidate();
			// The double tap finishes within this call, so the view is idle again at once.
			touchMode = TOUCH_NONE;

			if (zoomControlHandler != null) {
				zoomControlHandler.sendEmptyMessage(ZOOM_CONTROL);
			}
			return super.onDoubleTap(evt);
		}
	}; // onGestureListener

	// ピンチイン/アウトによる拡大縮小
	private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			EPLog.d("touch", "onScaleBegin");

			// Pinching makes the mask translucent, like dragging.
			maskExpandPreview = false;

			touchMode = TOUCH_MULTI;

			// Records the zoom that onScale multiplies.
			baseScaleFactor = scaleFactor;

			invalidate();

			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// super.onScale returns false, so the detector keeps accumulating and its factor is
			// relative to the pinch start: base 2 with fingers spread 1.5x gives 3; a factor of
			// 0.4 from base 2 gives 0.8, clamped to 1.
			scaleFactor = detector.getScaleFactor() * baseScaleFactor;
			if (scaleFactor < 1f) {
				scaleFactor = 1f;
			} else if (scaleFactor > 8f) {
				scaleFactor = 8f;
			}

			if (zoomControlHandler != null) {
				zoomControlHandler.sendEmptyMessage(ZOOM_CONTROL);
			}

			// Same coverage limits as a non-layout-1 drag, without margins, applied only above 1x.
			if (scaleFactor > 1f && bitmap != null) {
				if (trans.x - bitmap.getWidth() * scaleFactor / 2f > previewPaperRect.left) {
					trans.x = (int) (previewPaperRect.left + bitmap.getWidth()
							* scaleFactor / 2f);
				}

				if (trans.y - bitmap.getHeight() * scaleFactor / 2f > previewPaperRect.top) {
					trans.y = (int) (previewPaperRect.top + bitmap.getHeight()
							* scaleFactor / 2f);
				}

				if (trans.x - bitmap.getWidth() * scaleFactor / 2f
						+ bitmap.getWidth() * scaleFactor < previewPaperRect.right) {
					trans.x = (int) (previewPaperRect.right
							+ bitmap.getWidth() * scaleFactor / 2f - bitmap.getWidth()* scaleFactor);
				}

				if (trans.y - bitmap.getHeight() * scaleFactor / 2f
						+ bitmap.getHeight() * scaleFactor < previewPaperRect.bottom) {
					trans.y = (int) (previewPaperRect.bottom
							+ bitmap.getHeight() * scaleFactor / 2f - bitmap.getHeight()* scaleFactor);
				}
			}

			EPLog.d("touch", "scaleFactor = " + scaleFactor);
			invalidate();
			return super.onScale(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			EPLog.d("touch", "onScaleEnd");
			// Returns to idle so a following one-finger touch can start a drag.
			touchMode = TOUCH_NONE;
			invalidate();
			super.onScaleEnd(detector);
		}

	}; // onScaleGestureListener
}
