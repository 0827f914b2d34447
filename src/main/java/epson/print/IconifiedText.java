/*
 * List entry pairing a label with an icon and with folder and selectable flags, offering two
 * orderings for sorting.
 */
package epson.print;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class IconifiedText implements Comparable<IconifiedText>, Comparator<IconifiedText> {
    private String mText = "";
    private Drawable mIcon;
    private boolean mSelectable = true;
    private boolean mIsFolder = false;

    public IconifiedText() {}

    public IconifiedText(String text, Drawable bullet, boolean isFolder) {
        mIcon = bullet;
        mText = text;
        mIsFolder = isFolder;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public boolean ismIsFolder() {
        return mIsFolder;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Case-sensitive natural order by text. A null own text throws IllegalArgumentException rather
     * than a null pointer error.
     */
    @Override
    public int compareTo(IconifiedText other) {
        if (mText != null) {
            return mText.compareTo(other.getText());
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Case-insensitive order that puts "." entries first: "." as o1 returns -1 and as o2 returns
     * 1, so "." against "abc" gives -1. A null argument makes the pair compare equal.
     */
    @Override
    public int compare(IconifiedText o1, IconifiedText o2) {
        if (o1 != null && o2 != null) {
            if (o1.mText.equalsIgnoreCase(".")) { return -1; }
            if (o2.mText.equalsIgnoreCase(".")) { return 1; }
            return o1.mText.compareToIgnoreCase(o2.mText);
        } else {
            return 0;
        }
    }
}
