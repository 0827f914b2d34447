package epson.print.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import epson.print.R;

/**
 * This class provides custom constants and method in order to customize a AlertDialog
 */
public class CustomTitleAlertDialogBuilder extends AlertDialog.Builder {

    /** Color shown in the title */
    private static final int TITLES_COLOR = R.color.all_black;

    /** Number of max lines at the title */
    private static final int TITLES_LINES = 5;

    /** View with the alert's custom title added */
    ViewGroup titleView = null;

    /**
     * Public Constructor
     * @param context Parent context
     * @param theme Desired theme
     */
    public CustomTitleAlertDialogBuilder(Context context, int theme) {
        // Set up after super so that getContext() is available to the inflater.
        super(context, theme);
        setUpCustomTitle();
    }

    /**
     * Public Constructor
     * @param context Parent context
     */
    public CustomTitleAlertDialogBuilder(Context context) {
        super(context);
        setUpCustomTitle();
    }

    // Subclass superclass overridden methods
    @SuppressWarnings("javadoc")
    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // Once a custom title view is set, AlertDialog shows it instead of the standard title and
        // icon. The text is therefore also copied into the custom view, while the super call keeps
        // the builder chain and return value.
        AlertDialog.Builder result = super.setTitle(title);
        setCustomTitle(title);
        return result;
    }

    // Subclass superclass overridden methods
    @SuppressWarnings("javadoc")
    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        AlertDialog.Builder result = super.setTitle(titleId);
        // getText keeps any styling spans in the resource string.
        setCustomTitle(getContext().getText(titleId));
        return result;
    }

    // Subclass superclass overridden methods
    @SuppressWarnings("javadoc")
    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        AlertDialog.Builder result = super.setIcon(icon);
        setCustomTitleIcon(icon);
        return result;
    }

    // Subclass superclass overridden methods
    @SuppressWarnings("javadoc")
    @Override
    public AlertDialog.Builder setIcon(int iconId) {
        AlertDialog.Builder result = super.setIcon(iconId);
        // Throws Resources.NotFoundException for an unknown iconId before the custom icon is
        // touched.
        setCustomTitleIcon(getContext().getResources().getDrawable(iconId));
        return result;
    }

    /**
     * Sets up a title custom view to the alert dialog.
     */
    void setUpCustomTitle(){
        /* Prepare a custom view in order to put multi-line text in the title bar. */
        LayoutInflater customTitleInflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null root attaches nothing and drops the layout params on the layout's root element.
        titleView = (ViewGroup)customTitleInflater.inflate(R.layout.alert_dialog_title, null);

        // If the layout lacks alertTitle or icon, the later title and icon setters silently do
        // nothing.
        if(titleView!=null) {
            this.setCustomTitle(titleView);

            TextView title = (TextView)titleView.findViewById(R.id.alertTitle);
            if(title!=null){
                title.setMaxLines(TITLES_LINES);
                title.setTextColor(getContext().getResources().getColor(TITLES_COLOR));
            }
        }
    }
    /**
     * Sets the text to the title
     * @param text Text to put as title
     */
    public void setCustomTitle(CharSequence text){
        if(titleView!=null){
            TextView title = (TextView)titleView.findViewById(R.id.alertTitle);
            if(title!=null)
                title.setText(text);
        }
    }

    /**
     * Sets the icon to the title
     * @param icon Drawable to put as title icon
     */
    public void setCustomTitleIcon(Drawable icon){
        if(titleView!=null){
            ImageView iconImg = (ImageView)titleView.findViewById(R.id.icon);
            if(iconImg!=null){
                iconImg.setImageDrawable(icon);
            }
        }
    }
}
