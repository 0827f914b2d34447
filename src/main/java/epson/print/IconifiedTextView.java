/*
 * Builds a horizontal row from an IconifiedText: an icon followed by a single-line marquee label.
 * The icon side, the label height and the text size all use one factor: densityDpi divided by
 * ydpi, plus 0.8 when ydpi is above 240, times the system font scale. setText and setIcon later
 * replace the label or image without changing any sizes.
 */
package epson.print;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconifiedTextView extends LinearLayout {
	private TextView mText;
    private ImageView mIcon;
    
    public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
    	super(context);
    	
      	this.setOrientation(HORIZONTAL);
    	
      	mIcon = new ImageView(context);
      	mIcon.setScaleType(ImageView.ScaleType.FIT_XY);
      	mIcon.setImageDrawable(aIconifiedText.getIcon());
  
      	mIcon.setPadding(5, 5, 10, 5);
      	
      	// Icon size is scaled by display density and font scale
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
        DisplayMetrics objMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(objMetrics);

        Log.v("xdpi" , String.valueOf(objMetrics.xdpi));
        Log.v("ydpi" , String.valueOf(objMetrics.ydpi));
        Log.d("scaledDensity=",String.valueOf(objMetrics.scaledDensity));
        Log.d("DensityDpi=",String.valueOf(objMetrics.densityDpi));
       
        final double DEFAULT_SCALE_RATE=0.8;
        // This is float division; for example, 320/320 gives 1.0, which becomes 1.8 after the ydpi
        // check below.
        float displayScale = objMetrics.densityDpi / objMetrics.ydpi;
        if(objMetrics.ydpi > 240){
	        displayScale += DEFAULT_SCALE_RATE;
        }
        float fontscale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        final double ICON_SIZE = 50.0;
      	// With a factor of 1.8 and a font scale of 1.0, the icon is (int)(50*1.8) = 90 px square,
      	// and the int cast truncates.
      	addView(mIcon, new LinearLayout.LayoutParams((int)(ICON_SIZE*displayScale*fontscale), 
      												 (int)(ICON_SIZE*displayScale*fontscale)));
    	
      	mText = new TextView(context);
      	mText.setText(aIconifiedText.getText());
      	mText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mText.setSingleLine(true);
      	
      	// Font size is scaled the same way as the icon
      	final double DEFAULT_FONT_SIZE=30;
		double fontSize = DEFAULT_FONT_SIZE*displayScale*fontscale;

      	// The unit is raw pixels, so density is not applied again; 30*1.8 gives 54 px.
      	mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)fontSize);
      	
      	
      	// The label's height matches the icon side, so both children share the same row height.
      	addView(mText, new LinearLayout.LayoutParams(
      			LayoutParams.WRAP_CONTENT,
      			(int)(ICON_SIZE*displayScale*fontscale)
      		  ));
    }

    public void setText(String words) {
    	mText.setText(words);
    }

    public void setIcon(Drawable bullet) {
    	mIcon.setImageDrawable(bullet);
    }
}
