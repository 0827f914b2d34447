/*
 * Wraps a Button so its state is shown by a bottom compound drawable instead of text: the
 * constructor clears the text and applies the drawable matching the button's current enabled flag,
 * and each later setEnabled re-tints that drawable and sets the flag together.
 */
package epson.scan.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

public class CustomButtonWrapper {

    private final Button mButton;
    private final int mDrawableId;

    public CustomButtonWrapper(Button button, int drawableId) {
        mButton = button;
        mButton.setText("");
        mDrawableId = drawableId;
        setEnabled(mButton.isEnabled());
    }

    public void setEnabled(boolean enable){
        setScanButtonState(mButton, mDrawableId, 0, enable);
    }

    public void setOnClickListener(View.OnClickListener listener){
        mButton.setOnClickListener(listener);
    }

    public void setVisibility(int visibility){
        mButton.setVisibility(visibility);
    }

    /**
     * Looks the drawable up on every call; with no resources or no drawable it returns early,
     * leaving the enabled flag unchanged. Multiplying by opaque white keeps the colours, while
     * SRC_IN paints the drawable's shape in light grey.
     */
    public static void setScanButtonState(Button button, int id, int unused, boolean isEnabled) {
        Drawable drawable;
        drawable = localGetDrawable(button.getResources(),id);
        if (drawable == null) {
            return;
        }
        if (isEnabled) {
            drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);  // disabled => enabled
        } else {
            drawable.setColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_IN);  // enabled => disabled
        }
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
        button.setText("");
        button.setEnabled(isEnabled);
    }

    public static Drawable localGetDrawable(Resources resources, int drawableId) {
        if (resources == null) {
            return null;
        }
        return resources.getDrawable(drawableId, null);
    }

}
