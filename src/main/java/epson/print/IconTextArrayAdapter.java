/*
 * Adapter for an AsymmetricGridView that sizes and colours home menu tiles. getView records the
 * position and derives a tile height from the grid's column width and the screen orientation, then
 * lets the library build the row. getActualView reads those two fields to pick the background
 * colour and text size, and binds each item's text and icon by view tag. After the row is built,
 * getView forces the first child of every cell to that height. Because the fields are shared
 * between the two methods, the order of these steps matters.
 */
package epson.print;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;

import java.util.List;

public class IconTextArrayAdapter extends AsymmetricGridViewAdapter<IconTextArrayItem> {

    private static final String TAG = "IconTextArrayAdapter";

    // Spec. Local Member
    private int textViewResourceId = 0;
    private List<IconTextArrayItem> items = null;
    private LayoutInflater inflater = null;

    private ViewGroup viewGroup = null;

    /**
     * Position passed to the latest getView call. getActualView maps 0 to 5 onto six background
     * colours and leaves the background of any other value as it is.
     */
    private int line = 0;
    /**
     * Tile height in pixels, set by getView before the row is built and used both for the text
     * size and for each cell's height.
     */
    private int height = 0;

    /**
     * Column width is divided by these ratios to get the tile height, and the height by the font
     * ratios to get a text size in pixels. With a 280 px column, landscape gives a 100 px height
     * and about 23.8 px text, while portrait gives 280 px and about 37.3 px.
     */
    private static float LANDSCAPE_RATIO = 2.8f;
    private static float LANDSCAPE_FONTSIZE_RATIO = 4.2f;
    private static float PORTRATE_FONTSIZE_RATIO = 7.5f;
    private static float PORTRATE_RATIO = 1.0f;

    public IconTextArrayAdapter(final Context context, final int textViewResourceId,
                                final List<IconTextArrayItem> items, final AsymmetricGridView listView) {
        super(context, listView, items);
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getActualView(final int p, View v, final ViewGroup parent) {
        View current = v;
        // Inflates a fresh tile only when no recycled view is given. The layout must contain views
        // tagged text and icon, or the calls below hit a null view.
        if (current == null) {
            current = this.inflater.inflate(this.textViewResourceId, null);
        }

        switch (line) {
            case 0:
                current.setBackgroundColor(current.getContext().getResources().getColor(R.color.home_line1));
                break;
            case 1:
                current.setBackgroundColor(current.getContext().getResources().getColor(R.color.home_line2));
                break;
            case 2:
                current.setBackgroundColor(current.getContext().getResources().getColor(R.color.home_line3));
                break;
            case 3:
                current.setBackgroundColor(current.getContext().getResources().getColor(R.color.home_line4));
                break;
            case 4:
                current.setBackgroundColor(current.getContext().getResources().getColor(R.color.home_line5));
                break;
            case 5:
                current.setBackgroundColor(current.getContext().getResources().getColor(R.color.home_line6));
                break;
        }

        IconTextArrayItem item = this.items.get(p);
        TextView textView = (TextView) current.findViewWithTag("text");
        textView.setText(item.menuId);

        // Portrait only sets the size, while landscape also left-aligns and vertically centres the
        // text. Any other orientation value leaves the size unchanged.
        switch (current.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / PORTRATE_FONTSIZE_RATIO);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / LANDSCAPE_FONTSIZE_RATIO);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
        }
        ImageView imageView = (ImageView) current.findViewWithTag("icon");
        imageView.setImageResource(item.imageID);

        return current;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must be stored before super.getView, since getActualView reads line and height.
        line = position;

        // Casting parent assumes the adapter is only attached to an AsymmetricGridView. An
        // undefined orientation keeps the previous height.
        switch (parent.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.height = (int) (((AsymmetricGridView) parent).getColumnWidth() / PORTRATE_RATIO);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.height = (int) (((AsymmetricGridView) parent).getColumnWidth() / LANDSCAPE_RATIO);
                break;
        }

        View superView = super.getView(position, convertView, parent);

        // Each child of the returned row is taken to be a ViewGroup whose first child is the tile.
        // That tile's height is overwritten and relaid out, so every cell in the row matches the
        // computed height.
        int i = 0;
        while (i < ((ViewGroup) superView).getChildCount()) {
            ViewGroup viewgroupOuter = (ViewGroup) ((ViewGroup) superView).getChildAt(i);
            ViewGroup.LayoutParams innerlp = viewgroupOuter.getChildAt(0).getLayoutParams();
            innerlp.height = height;

            viewgroupOuter.getChildAt(0).setLayoutParams(innerlp);
            viewgroupOuter.getChildAt(0).requestLayout();
            i++;
        }
        return superView;
    }

}
