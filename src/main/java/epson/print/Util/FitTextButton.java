/*
 * A button that shrinks its paint's text size until one fixed label fits its width on one line.
 * The label is the longest of four app strings, chosen once in the two-argument constructor, not
 * the button's own text. All buttons therefore shrink to the same long label. onMeasure,
 * onTextChanged and onSizeChanged each call refitText, which steps the size down one unit at a
 * time.
 */
package epson.print.Util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import epson.print.R;

public class FitTextButton extends Button {

	private String usingText = null;

	public FitTextButton(Context context) {
		super(context);
		
	}
	public FitTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Compares character counts; on a tie the first match in the order photo, server, web,
		// scan wins. The one-argument constructor leaves usingText null, so refitText then does
		// nothing.
		int photoTextLeng = context.getString(R.string.photo_btn_label).length();
		int serverTextLeng = context.getString(R.string.server_btn_label).length();
		int webTextLeng = context.getString(R.string.web_btn_label).length();
		int scanLength = context.getString(R.string.str_scan).length();
		int maxTextLeng = Math.max(Math.max(photoTextLeng, serverTextLeng), 
				Math.max(webTextLeng, scanLength));
		if(maxTextLeng == photoTextLeng)
			usingText = context.getString(R.string.photo_btn_label);
		else if(maxTextLeng == serverTextLeng)
			usingText = context.getString(R.string.server_btn_label);
		else if(maxTextLeng == webTextLeng)
			usingText = context.getString(R.string.web_btn_label);
		else if(maxTextLeng == scanLength )
			usingText = context.getString(R.string.str_scan);
	}
	private void refitText(String text, int textWidth) {
		if(textWidth > 0 && text != null){
			// Width left for the text once left and right padding are taken off.
			int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();

			TextPaint tp = getPaint();
			Rect rect = new Rect();
			tp.getTextBounds(text, 0, text.length(), rect);
			float size = tp.getTextSize();
			float w = tp.measureText(text);

			// Shrink the text size until the text fits in the available width
			while(w >= availableWidth && size > 0){
				size -= 1;
				tp.setTextSize(size);
				w = tp.measureText(text);
			}
			// Forces one line so the fitted size is not undone by wrapping.
			setSingleLine();
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the raw spec sizes and sets them as the measured size, replacing the size
		// super.onMeasure computed.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		refitText(usingText, parentWidth);
		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onTextChanged( CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Ignores the new text and refits the fixed label; before layout getWidth is 0, so nothing
		// changes.
		refitText(usingText, this.getWidth());

	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Refits only when the width changes; a height-only change is ignored.
		if (w != oldw) {
			refitText(usingText, w);
		}
	}

}
