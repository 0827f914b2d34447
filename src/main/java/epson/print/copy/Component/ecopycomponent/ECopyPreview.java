/*
 * Renders an on-screen preview of a copy job: a sheet of paper with the scanned image placed on
 * it, an optional red copy frame, and grayscale output when monochrome is chosen. Instances come
 * from createPreview, which records the view size and an invalidate listener. compose then binds
 * the option context and resize picks a Layout by copy type. For a scan, calculateScanImageSize
 * stores the fit factor in the layout, setPaperFrame scales the frame by it, and drawScanPreview
 * hands over the bitmap. onDraw then asks the layout for offset, paper rect, bitmap and frame.
 */
package epson.print.copy.Component.ecopycomponent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemChoice;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemKey;

public class ECopyPreview extends View {
	/**
	 * Supplied through compose; dismiss(true) passes the bound option context to it.
	 */
	interface ICopyPreviewCommitEditedOptionContext {
		void commit(ECopyOptionContext optionContext);
	}
	
	public
	static
	enum ECopyPreviewColor {
		Color,
		Monochrome,
	}

	/**
	 * Called on the UI thread by requestInvalidateView whenever a setter, a new frame or a new
	 * scan image changes what is shown.
	 */
	public interface ECopyPreviewInvalidateListener {
		void needInvalidateView();
	}

	/**
	 * Width and height in pixels of the paper sizes and of the view.
	 */
	class Size {
		int width;
		int height;

		Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Filled over the whole canvas before anything else in onDraw; transparent by default.
	 */
	Drawable backgroundDrawable;
	/**
	 * Painted as the sheet background into each layout bitmap before the scan image goes on top.
	 */
	Drawable paperDrawable;
	
	Paint paperShadowPaint;
	Paint copyFramePaint;
	/**
	 * Its colour matrix has saturation 0; onDraw uses it for the bitmap only when the monochrome
	 * choice is selected.
	 */
	Paint grayscalePaint;
	
	/**
	 * Stays empty until setPaperFrame runs, and while it is empty onDraw draws no copy frame.
	 */
	RectF paperFrame;
	
	/**
	 * Replaced by resize, so a new layout starts without the earlier scan image, frame or image
	 * scale.
	 */
	Layout layout;
	/**
	 * Inset of the paper area inside drawSize; subtracted before layouts size the sheet and added
	 * back to the offset in onDraw.
	 */
	Rect paperPadding;
	
	/**
	 * Must be set, as createPreview does, before resize or getScanImageScale read it.
	 */
	Size drawSize;
	ECopyPreviewInvalidateListener listener;
	
	ECopyOptionContext optionContext;
	ICopyPreviewCommitEditedOptionContext optionCommitter;
	
	ECopyOptionItem copiesOpiton;
	ECopyOptionItem scaleOption;
	ECopyOptionItem colorOption;
	
	/**
	 * Width and height pairs in paper pixels that make up the Size constants below; Max is the
	 * sheet LayoutStandard shows when showPaper is false.
	 */
	final int PW_MAX = 1275;
	final int PL_MAX = 1755;
	
	final int PW_A4 = 1240;
	final int PL_A4 = 1755;
	final int PW_B5 = 1075;
	final int PL_B5 = 1518;
	final int PW_L = 526;
	final int PL_L = 750;
	final int PW_L2 = 750;
	final int PL_L2 = 1051;
	final int PW_Hagaki = 591;
	final int PL_Hagaki = 874;
	final int PW_KG = 602;
	final int PL_KG = 898;
	final int PW_P6 = 1199;
	final int PL_P6 = 1500;
	
	/**
	 * Margins and page gap of the two-page sheet used by Layout2Up, in the same paper pixels.
	 */
	final int LM_2Up = 32;
	final int RM_2Up = LM_2Up;
	final int TM_2Up = 30;
	final int BM_2Up = 35;
	final int PG_2Up = 35;
	
	/**
	 * Inset of the print area used by LayoutStandard to clip the scan image and to shrink the copy
	 * frame.
	 */
	final int LM_Border = 18;
	final int RM_Border = LM_Border;
	final int TM_Border = LM_Border;
	final int BM_Border = LM_Border;
	
	/**
	 * Per-edge shifts for LayoutBorderless: the Type2 set for KG, L and Postcard media, the Type1
	 * set for all others.
	 */
	final int LO_Type1 = 15;
	final int RO_Type1 = LO_Type1;
	final int TO_Type1 = 17;
	final int BO_Type1 = 24;
	
	final int LO_Type2 = 15;
	final int RO_Type2 = LO_Type2;
	final int TO_Type2 = 8;
	final int BO_Type2 = 15;
	
	final Size Max = new Size(PW_MAX, PL_MAX);
	final Size A4 = new Size(PW_A4, PL_A4);
	final Size B5 = new Size(PW_B5, PL_B5);
	final Size L = new Size(PW_L, PL_L);
	final Size L2 = new Size(PW_L2, PL_L2);
	final Size Hagaki = new Size(PW_Hagaki, PL_Hagaki);
	final Size KG = new Size(PW_KG, PL_KG);
	final Size P6 = new Size(PW_P6, PL_P6);
	
	/**
	 * A4 with width and height swapped, holding two A4_2UpPage pages side by side.
	 */
	final Size A4_2Up = new Size(PL_A4, PW_A4);
	final Size A4_2UpPage = new Size(827, 1176);
	
	/**
	 * Private so instances come only from createPreview, which also sets drawSize and listener.
	 */
	private ECopyPreview(Context context) {
		super(context);
		
		backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
		paperDrawable = new ColorDrawable(Color.WHITE);
		
		copyFramePaint = new Paint();
		copyFramePaint.setColor(Color.RED);
		copyFramePaint.setStyle(Style.STROKE);
		copyFramePaint.setStrokeWidth(2f);
		paperPadding = new Rect();
		grayscalePaint = new Paint();
		paperShadowPaint = new Paint();
		paperFrame = new RectF();
		ColorMatrix grayscaleColorMatrix = new ColorMatrix();
		grayscaleColorMatrix.setSaturation(0f);
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(grayscaleColorMatrix);
		grayscalePaint.setColorFilter(colorMatrixColorFilter);
	}
	
	/**
	 * Stores the drawable for onDraw instead of handing it to View.
	 */
	@Override
	public void setBackground(Drawable d) {
		backgroundDrawable = d;
	}
	
	public void setPaperDrawable(Drawable d) {
		paperDrawable = d;
	}
	
	public void setCopyFramePaint(Paint p) {
		copyFramePaint = p;
	}
	
	public void setPaperShadowPaint(Paint p) {
		paperShadowPaint = p;
	}
	
	/**
	 * Copies the rect so later changes by the caller do not leak in, then rebuilds the layout;
	 * compose must already have run because resize reads the option context.
	 */
	public void setPaperPadding(Rect padding) {
		paperPadding = new Rect(padding);
		resize();
	}
	
	/**
	 * The view's context must be an Activity and listener must be set; the listener runs on the UI
	 * thread even when this is called from another thread.
	 */
	void requestInvalidateView() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.needInvalidateView();
			}
		});
	}
	
	/**
	 * Writes straight into the bound option item; onDraw reads that item back to choose the
	 * grayscale paint.
	 */
	public void setColor(ECopyPreviewColor color) {
		ECopyOptionItemChoice choice = ECopyOptionItemChoice.ColorEffectsType_Color;
		if (color == ECopyPreviewColor.Monochrome) {
			choice = ECopyOptionItemChoice.ColorEffectsType_MonochromeGrayscale;
		}
		colorOption.selectChoice(choice);
		requestInvalidateView();
	}
	
	public ECopyPreviewColor getColor() {
		ECopyPreviewColor color = ECopyPreviewColor.Color;
		
		ECopyOptionItemChoice choice = colorOption.getSelectedChoice(); 
		if (choice == ECopyOptionItemChoice.ColorEffectsType_MonochromeGrayscale) {
			color = ECopyPreviewColor.Monochrome;
		}
		return color;
	}
	
	/**
	 * Reads the value back after selecting, so the layout gets whatever the option item holds; the
	 * percentage becomes a factor, e.g. 150 gives 1.5.
	 */
	public void setScale(int scale) {
		scaleOption.selectValue(scale);
		layout.setCopyScale(scaleOption.getSelectedValue() / 100f);
		requestInvalidateView();
	}
	
	public int getScale() {
		return scaleOption.getSelectedValue();
	}
	
	/**
	 * Only updates the option item; the preview is not redrawn.
	 */
	public void setCopies(int copies) {
		copiesOpiton.selectValue(copies);
	}
	
	public int getCopies() {
		return copiesOpiton.getSelectedValue();
	}
	
	/**
	 * Edits go into the shared option context as they are made; commit only passes it to the
	 * committer, and false leaves those edits in place.
	 */
	public void dismiss(boolean commit) {
		if (commit) {
			optionCommitter.commit(optionContext);
		}
	}
	
	/**
	 * Must run before any setter or draw, since they all use the three items bound here and the
	 * layout built by resize.
	 */
	void compose(ECopyOptionContext optionContext, ICopyPreviewCommitEditedOptionContext committer) {
		this.optionContext = optionContext;
		this.optionCommitter = committer;
		copiesOpiton = this.optionContext.getCopyOptionItemOf(ECopyOptionItemKey.Copies);
		scaleOption = this.optionContext.getCopyOptionItemOf(ECopyOptionItemKey.CopyMagnification);
		colorOption = this.optionContext.getCopyOptionItemOf(ECopyOptionItemKey.ColorEffectsType);
		resize();
	}
	
	/**
	 * Example: a 600x800 view with 10 pixels of padding on every side gives the layout a 580x780
	 * area. Copy types other than 2-up, mirror and borderless get LayoutStandard.
	 */
	void resize() {
		int paperDrawWidth = drawSize.width - paperPadding.left - paperPadding.right;
		int paperDrawHeight = drawSize.height - paperPadding.top - paperPadding.bottom;
		ECopyComponent.ECopyType copyType = optionContext.getCopyType();
		if (copyType == ECopyComponent.ECopyType.A4_2up ||
				copyType == ECopyComponent.ECopyType.B5_2up ||
				copyType == ECopyComponent.ECopyType.A4_2up_Book ||
				copyType == ECopyComponent.ECopyType.B5_2up_Book) {
			layout = new Layout2Up(paperDrawWidth, paperDrawHeight); // 2up
		} else if (copyType == ECopyComponent.ECopyType.Mirror) {
			layout = new LayoutMirror(paperDrawWidth, paperDrawHeight); // 鏡面
		} else if (copyType == ECopyComponent.ECopyType.Borderless) {
			layout = new LayoutBorderless(paperDrawWidth, paperDrawHeight); // 縁なし
		} else {
			layout = new LayoutStandard(paperDrawWidth, paperDrawHeight); // 通常or両面
		}
		layout.setCopyScale(scaleOption.getSelectedValue() / 100f);
	}

	/**
	 * Sets the view's layout params and drawSize from the same width and height; the listener must
	 * be non-null before any setter calls requestInvalidateView.
	 */
	protected
	static
	ECopyPreview createPreview(Context context,
			int width,
			int height,
			ECopyPreviewInvalidateListener listener) {
		ECopyPreview preview = new ECopyPreview(context);
		preview.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		preview.drawSize = preview.new Size(width, height);
		preview.listener = listener;
		return preview;
	}
	
	/**
	 * Layout2Up crops by its copy frame here, so setPaperFrame must come first for that layout.
	 */
	protected
	void drawScanPreview(Bitmap scanImage) {
		layout.setScanImage(scanImage);
		requestInvalidateView();
	}
	
	protected
	static
	interface ScanImageSizeCalculator {
		void onScanImageSize(int width, int height, float ratio);
	}
	
	/**
	 * The callback receives the truncated scaled size and the factor, e.g. 2000x3000 with fit 0.2
	 * gives 400, 600 and 0.2.
	 */
	protected
	void calculateScanImageSize(int width, int height, ScanImageSizeCalculator cal) {
		float fit = layout.getScanImageScale(width, height);
		cal.onScanImageSize((int)(width * fit), (int)(height * fit), fit);
	}
	
	/**
	 * The layout scales the frame by the factor stored in the last getScanImageScale call, so
	 * calculateScanImageSize should run first.
	 */
	protected
	void setPaperFrame(RectF paperFrame) {
		this.paperFrame = paperFrame;
		layout.setPaperFrame(paperFrame);
		requestInvalidateView();
	}
	
	/**
	 * Draw order is background, shadow rect, layout bitmap, then copy frame on top; save and
	 * restore undo the mirror transform.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		backgroundDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		backgroundDrawable.draw(canvas);
		
		// getOffset and getPaperRect return new objects, so offsetting them here leaves layout
		// state unchanged.
		Point paperOffset = layout.getOffset();
		paperOffset.offset(paperPadding.left, paperPadding.top);
		RectF paper = layout.getPaperRect();
		paper.offset(paperOffset.x, paperOffset.y);
		
		// 鏡面画像用にcanvasを反転
		if (optionContext.copyType == ECopyComponent.ECopyType.Mirror) {
			// Together these map x to 2*cx - x for paper centre cx, flipping the image while
			// keeping the sheet in the same place.
			canvas.scale(-1, 1);
			canvas.translate(-(paper.centerX() * 2), 0);
		}

		canvas.drawRect(paper, paperShadowPaint);
		
		// 指定により、カラー/グレー
		boolean grayscale = (colorOption.getSelectedChoice() ==
				ECopyOptionItemChoice.ColorEffectsType_MonochromeGrayscale);
		// A null paint draws the bitmap unfiltered, that is, in colour.
		Paint bitmapPaint = grayscale ? grayscalePaint : null;
		
		canvas.drawBitmap(layout.getBitmap(), paperOffset.x, paperOffset.y, bitmapPaint);
		
		RectF copyFrame = layout.getCopyFrame();
		if (!paperFrame.isEmpty()) {
			if (copyFrame != null) {
				copyFrame.offset(paperOffset.x, paperOffset.y);
				Path path = new Path();
				path.addRect(copyFrame, Direction.CW);
				canvas.drawPath(path, copyFramePaint);
			}
		}
		canvas.restore();
	}
	
	/**
	 * Decides where the sheet sits in the view, what bitmap is drawn on it, and how scan image,
	 * frame and scale map into it.
	 */
	static
	abstract class Layout {
		enum AspectFit {
			Max,
			Min,
		}
		
		/**
		 * Scales about the origin, so left and top scale along with right and bottom.
		 */
		void scaleRect(float fit, RectF rect) {
			Matrix scale = new Matrix();
			scale.postScale(fit, fit);
			scale.mapRect(rect);
		}
		
		/**
		 * Min gives the factor that fits src inside dst, Max the one that covers dst. Example: dst
		 * 580x780, src 1240x1755 gives ratios 0.468 and 0.444, so Min returns 0.444.
		 */
		float getAspectFitScale(
				float width_dst, float height_dst,
				float width_src, float height_src, AspectFit fit) {
			final PointF ratio = new PointF();
			ratio.x = width_dst / width_src;
			ratio.y = height_dst / height_src;
			if (fit == AspectFit.Min) {
				return Math.min(ratio.x, ratio.y);
			} else {
				return Math.max(ratio.x, ratio.y);
			}
		}
		
		abstract Point getOffset();
		abstract Bitmap getBitmap();
		abstract RectF getPaperRect();
		abstract float getScanImageScale(int imageWidth, int imageHeight);
		abstract RectF getCopyFrame();
		
		abstract void setScanImage(Bitmap image);
		abstract void setPaperFrame(RectF frame);
		abstract void setCopyScale(float scale);
	}
	
	/**
	 * Shows the chosen paper when the copy fits on it or autofit is on; otherwise shows the Max
	 * sheet with a copy frame.
	 */
	class LayoutStandard extends Layout {
		Size paperSize;
		Bitmap paperImage;
		Bitmap maxPaperImage;
		Canvas canvas;
		Point offset;
		
		boolean autofitEnabled;
		float copyScale;
		float imageScale;
		RectF paper;
		RectF scanFrame;
		RectF copyFrame;
		/**
		 * Copy scale from which the Max sheet is shown; it stays 0 until setPaperFrame, so before
		 * that showPaper is false unless autofit is on.
		 */
		float limitCopyScaleDown;
		Bitmap scanImage;
		
		Path paperBorderClipPath;
		int layoutWidth;
		int layoutHeight;
		
		/**
		 * Builds two reused bitmaps, each fitted into the layout area: one shaped like the chosen
		 * paper and one like Max. Also builds the print-area clip path in paperImage pixels.
		 * Unknown media sizes map to Max.
		 */
		LayoutStandard(int width, int height) {
			offset = new Point();
			paperBorderClipPath = new Path();
			autofitEnabled = false;
			copyScale = 1.0f;
			imageScale = 1.0f;
			limitCopyScaleDown = 0.0f;
			layoutWidth = width;
			layoutHeight = height;
			
			ECopyOptionItem scaleOption = optionContext.getCopyOptionItemOf(
					ECopyOptionItemKey.XScale);
			ECopyOptionItemChoice choice = scaleOption.getSelectedChoice();
			if (choice == ECopyOptionItemChoice.XScale_Autofit) {
				autofitEnabled = true;
			}
			
			ECopyOptionItem paperTypeOption =
					optionContext.getCopyOptionItemOf(ECopyOptionItemKey.PrintMediaSize);
			switch (paperTypeOption.getSelectedChoice()) {
			case PrintMediaSize_A4:
				paperSize = A4;
				break;
			case PrintMediaSize_B5:
				paperSize = B5;
				break;
			case PrintMediaSize_L:
				paperSize = L;
				break;
			case PrintMediaSize_2L:
				paperSize = L2;
				break;
			case PrintMediaSize_Postcard:
				paperSize = Hagaki;
				break;
			case PrintMediaSize_KG:
				paperSize = KG;
				break;
			case PrintMediaSize_8x10in:
				paperSize = P6;
				break;
			default:
				paperSize = Max;
				break;
			}
			
			// Example: A4 in 580x780 gives fit 0.444 and a bitmap of about 551x780.
			float fit = getAspectFitScale(width, height, paperSize.width, paperSize.height, AspectFit.Min);
			RectF area_image = new RectF(0, 0, paperSize.width, paperSize.height);
			scaleRect(fit, area_image);
			paperImage = Bitmap.createBitmap((int)area_image.width(), (int)area_image.height(), Bitmap.Config.ARGB_8888);
			// 画像の中の印字範囲線
			RectF area_border = new RectF(0, 0, paperSize.width, paperSize.height);
			area_border.left += LM_Border;
			area_border.top += TM_Border;
			area_border.right -= RM_Border;
			area_border.bottom -= BM_Border;
			scaleRect(fit, area_border);
			paperBorderClipPath.addRect(area_border, Direction.CW);
			// 最大サイズを保持
			fit = getAspectFitScale(width, height, Max.width, Max.height, AspectFit.Min);
			area_image = new RectF(0, 0, Max.width, Max.height);
			scaleRect(fit, area_image);
			maxPaperImage = Bitmap.createBitmap((int)area_image.width(), (int)area_image.height(), Bitmap.Config.ARGB_8888);
			invalidatePaperSize();
		}
		
		@Override
		Point getOffset() {
			return new Point(offset);
		}

		/**
		 * Repaints one of the two reused bitmaps on every call. In paper mode the scan is scaled
		 * and clipped to the border; in Max mode it is drawn unscaled at the origin.
		 */
		@Override
		Bitmap getBitmap() {
			Bitmap res;
			boolean showPaper = showPaper();
			if (showPaper) {
				res = paperImage;
			} else {
				res = maxPaperImage;
			}
			canvas = new Canvas(res);
			canvas.save();
			paperDrawable.setBounds(0, 0, res.getWidth(), res.getHeight());
			paperDrawable.draw(canvas);
			if (scanImage != null) {
				if (showPaper) {
					// autofit の場合の倍率は、スキャン画像と印字用紙の大きさを合わせる倍率
					// 印字用紙が期待値以上になる場合は、その分を考慮
					float imageScale = copyScale / limitCopyScaleDown;
					if (autofitEnabled) {
						imageScale = 1 / getAspectFitScale(scanFrame.width(), scanFrame.height(), canvas.getWidth(), canvas.getHeight(), AspectFit.Max);
					}
					Matrix imageMatrix = new Matrix();
					imageMatrix.postScale(imageScale, imageScale);
					canvas.clipPath(paperBorderClipPath);
					canvas.drawBitmap(scanImage, imageMatrix, null);
				} else {
					canvas.drawBitmap(scanImage, 0, 0, null);
				}
			}
			canvas.restore();
			return res;
		}
		
		@Override
		RectF getPaperRect() {
			return new RectF(0, 0, paper.width(), paper.height());
		}

		/**
		 * Fits into the padded view area, not this layout's paper, and keeps the factor for
		 * setPaperFrame.
		 */
		@Override
		float getScanImageScale(int imageWidth, int imageHeight) {
			int width = drawSize.width - paperPadding.left - paperPadding.right;
			int height = drawSize.height - paperPadding.top - paperPadding.bottom;
			imageScale = getAspectFitScale(width, height, imageWidth, imageHeight, AspectFit.Min);
			return imageScale;
		}

		@Override
		void setScanImage(Bitmap image) {
			scanImage = image;
		}

		/**
		 * Both frames move into preview pixels via imageScale, and the limit is recomputed.
		 * invalidatePaperSize then runs because showPaper may now pick the other sheet.
		 */
		@Override
		void setPaperFrame(RectF frame) {
			scanFrame = new RectF(frame);
			scaleRect(imageScale, scanFrame);
			copyFrame = new RectF(frame);
			copyFrame.left += LM_Border;
			copyFrame.top += TM_Border;
			copyFrame.right -= LM_Border + RM_Border;
			copyFrame.bottom -= TM_Border + BM_Border;
			scaleRect(imageScale, copyFrame);
			calcLimitCopyScaleDown();
			invalidatePaperSize();
		}
		
		/**
		 * Recomputes the sheet rect and the centring offset for whichever sheet showPaper picks;
		 * it must follow any change to copyScale or the limit.
		 */
		void invalidatePaperSize() {
			boolean show = showPaper();
			Size sz = show ? paperSize : Max;
			float fit = getAspectFitScale(layoutWidth, layoutHeight, sz.width, sz.height, AspectFit.Min);
			paper = new RectF(0, 0, sz.width, sz.height);
			scaleRect(fit, paper);
			// Example: width 580 and paper.right 551.1 give (int)28.9 / 2 = 14.
			offset.x = (int)(layoutWidth - paper.right) / 2;
			offset.y = (int)(layoutHeight - paper.bottom) / 2;
		}
		
		boolean showPaper() {
			boolean show = false;
			if (copyScale < limitCopyScaleDown) {
				show = true;
			}
			if (autofitEnabled) {
				// 常に用紙は表示
				show = true;
			}
			return show;
		}
		
		/**
		 * Uses the sheet as currently sized. Example: a frame reaching 400x600 on a 551x780 sheet
		 * gives max(0.726, 0.769) = 0.769.
		 */
		void calcLimitCopyScaleDown() {
			limitCopyScaleDown = getAspectFitScale(copyFrame.right, copyFrame.bottom, paper.width(), paper.height(), AspectFit.Max);
		}
		
		@Override
		void setCopyScale(float scale) {
			copyScale = scale;
			invalidatePaperSize();
		}
		
		/**
		 * Returns null while the paper is shown, before a scan image arrives, or before a frame is
		 * set. Right and bottom are divided by the larger of copyScale and the limit; left and top
		 * stay as they are.
		 */
		@Override
		RectF getCopyFrame() {
			if (showPaper()) {
				return null;
			}
			if (scanImage == null) {
				return null;
			}
			if (copyFrame == null) {
				return null;
			}
			RectF ret = new RectF(copyFrame);
			float fit = 1 / Math.max(copyScale, limitCopyScaleDown);
			ret.right *= fit;
			ret.bottom *= fit;
			return ret;
		}
	}

	/**
	 * Two-page sheet: the scan, cropped to the frame, fills the first page and the second page is
	 * a grey placeholder. There is no scaling and no copy frame.
	 */
	class Layout2Up extends Layout {
		
		RectF page1;
		RectF page2;
		RectF paper;
		Point offset;
		Bitmap page1Bitmap;
		RectF copyFrame;
		float imageScale;
		
		Layout2Up(int width, int height) {
			final Size paperSize = A4_2Up;
			final Size pageSize = A4_2UpPage;
			paper = new RectF(0, 0, paperSize.width, paperSize.height);
			// The left edge uses TM_2Up and the top uses LM_2Up; page2 sits PG_2Up to the right
			// with the same top and bottom.
			page1 = new RectF(
					TM_2Up, LM_2Up,
					TM_2Up + pageSize.width, LM_2Up + pageSize.height);
			page2 = new RectF(
					PG_2Up + page1.right, page1.top,
					PG_2Up + page1.right + pageSize.width, page1.bottom);
			float fit = getAspectFitScale(width, height, paperSize.width, paperSize.height, AspectFit.Min);
			scaleRect(fit, paper);
			scaleRect(fit, page1);
			scaleRect(fit, page2);
			offset = new Point();
			offset.x = (int)(width - paper.right) / 2;
			offset.y = (int)(height - paper.bottom) / 2;
		}
		
		@Override
		Point getOffset() {
			return new Point(offset);
		}
		
		/**
		 * Allocates a new sheet bitmap and a new grey placeholder on each call.
		 */
		@Override
		public Bitmap getBitmap() {
			Bitmap res = Bitmap.createBitmap((int)paper.width(), (int)paper.height(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(res);
			paperDrawable.setBounds(0, 0, res.getWidth(), res.getHeight());
			paperDrawable.draw(c);
			Bitmap alt = Bitmap.createBitmap((int)page1.width(), (int)page1.height(), Bitmap.Config.ARGB_8888);
			Canvas altCanvas = new Canvas(alt);
			altCanvas.drawColor(Color.LTGRAY);
			c.drawBitmap((page1Bitmap == null) ? alt : page1Bitmap, null, page1, null);
			c.drawBitmap(alt, null, page2, null);
			return res;
		}

		/**
		 * Needs setPaperFrame first; the frame region, truncated to ints, is stretched to fill
		 * page1.
		 */
		@Override
		void setScanImage(Bitmap bitmap) {
			Rect src = new Rect((int)copyFrame.left, (int)copyFrame.top, (int)copyFrame.right, (int)copyFrame.bottom);
			page1Bitmap = Bitmap.createBitmap((int)page1.width(), (int)page1.height(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(page1Bitmap);
			c.drawBitmap(bitmap, src, new RectF(0, 0, c.getWidth(), c.getHeight()), null);
		}

		@Override
		void setPaperFrame(RectF frame) {
			copyFrame = new RectF(frame);
			scaleRect(imageScale, copyFrame);
		}

		@Override
		RectF getCopyFrame() {
			return null;
		}

		@Override
		RectF getPaperRect() {
			return new RectF(0, 0, paper.width(), paper.height());
		}
		
		@Override
		float getScanImageScale(int imageWidth, int imageHeight) {
			// Fits into page1 rather than the whole sheet.
			imageScale = getAspectFitScale(page1.width(), page1.height(), imageWidth, imageHeight, AspectFit.Min);
			return imageScale;
		}

		@Override
		void setCopyScale(float scale) {
			// IGNORE 2upには拡大縮小はできない
		}
	}
	
	/**
	 * Variant of LayoutStandard that shifts the scan by per-edge offsets and applies no clip; its
	 * copy frame has no border inset.
	 */
	class LayoutBorderless extends LayoutStandard {
		
		int LO, RO, TO, BO;
		
		LayoutBorderless(int width, int height) {
			super(width, height);
			ECopyOptionItem paperTypeOption =
					optionContext.getCopyOptionItemOf(ECopyOptionItemKey.PrintMediaSize);
			ECopyOptionItemChoice choice = paperTypeOption.getSelectedChoice();
			if (choice == ECopyOptionItemChoice.PrintMediaSize_KG ||
					choice == ECopyOptionItemChoice.PrintMediaSize_L ||
					choice == ECopyOptionItemChoice.PrintMediaSize_Postcard) {
				LO = LO_Type2;
				RO = RO_Type2;
				TO = TO_Type2;
				BO = BO_Type2;
			} else {
				LO = LO_Type1;
				RO = RO_Type1;
				TO = TO_Type1;
				BO = 15;
			}
		}
		
		@Override
		Bitmap getBitmap() {
			Bitmap res;
			boolean showPaper = showPaper();
			if (showPaper) {
				res = paperImage;
			} else {
				res = maxPaperImage;
			}
			canvas = new Canvas(res);
			canvas.save();
			paperDrawable.setBounds(0, 0, res.getWidth(), res.getHeight());
			paperDrawable.draw(canvas);
			if (scanImage != null) {
				if (showPaper) {
					// autofit の場合の倍率は、スキャン画像と印字用紙の大きさを合わせる倍率
					// 印字用紙が期待値以上になる場合は、その分を考慮
					float imageScale = copyScale;
					if (autofitEnabled) {
						int width = paperImage.getWidth() + LO + RO;
						int height = paperImage.getHeight() + TO + BO;
						// The inverse of the Min fit is the factor that covers the sheet bitmap
						// widened by the offsets.
						imageScale = 1 / getAspectFitScale(scanFrame.width(), scanFrame.height(), width, height, AspectFit.Min);
					}
					Matrix imageMatrix = new Matrix();
					// The translate comes before the scale, so the offsets are taken in
					// scan-bitmap pixels and then scaled with the image.
					imageMatrix.postTranslate(-LO, -TO);
					imageMatrix.postScale(imageScale, imageScale);
					canvas.drawBitmap(scanImage, imageMatrix, null);
				} else {
					canvas.drawBitmap(scanImage, -LO, -TO, null);
				}
			}
			canvas.restore();
			return res;
		}
		
		@Override
		void setPaperFrame(RectF frame) {
			scanFrame = new RectF(frame);
			scaleRect(imageScale, scanFrame);
			copyFrame = new RectF(frame);
			scaleRect(imageScale, copyFrame);
			calcLimitCopyScaleDown();
			invalidatePaperSize();
			
			// The offsets are ints, so the compound assignment truncates, e.g. 15 times 0.4
			// becomes 6.
			LO *= imageScale;
			RO *= imageScale;
			TO *= imageScale;
			BO *= imageScale;
		}
		
	}
	
	/**
	 * Same as LayoutStandard except that in paper mode the scaled scan is aligned to the right
	 * edge; onDraw flips the canvas for mirror copies.
	 */
	class LayoutMirror extends LayoutStandard {
		
		LayoutMirror(int width, int height) {
			super(width, height);
		}
		
		@Override
		Bitmap getBitmap() {
			Bitmap res;
			boolean showPaper = showPaper();
			if (showPaper) {
				res = paperImage;
			} else {
				res = maxPaperImage;
			}
			canvas = new Canvas(res);
			canvas.save();
			paperDrawable.setBounds(0, 0, res.getWidth(), res.getHeight());
			paperDrawable.draw(canvas);
			if (scanImage != null) {
				if (showPaper) {
					// autofit の場合の倍率は、スキャン画像と印字用紙の大きさを合わせる倍率
					// 印字用紙が期待値以上になる場合は、その分を考慮
					float imageScale = copyScale / limitCopyScaleDown;
					if (autofitEnabled) {
						imageScale = 1 / getAspectFitScale(scanFrame.width(), scanFrame.height(), canvas.getWidth(), canvas.getHeight(), AspectFit.Max);
					}
					Matrix imageMatrix = new Matrix();
					imageMatrix.postScale(imageScale, imageScale);
					// The x shift is the bitmap width minus the scaled image width, e.g. 551 - 400
					// = 151.
					imageMatrix.postTranslate(res.getWidth() - scanImage.getWidth() * imageScale, 0);
					canvas.clipPath(paperBorderClipPath);
					canvas.drawBitmap(scanImage, imageMatrix, null);
				} else {
					canvas.drawBitmap(scanImage, 0, 0, null);
				}
			}
			canvas.restore();
			return res;
		}

	}
}
