/*
 * Describes a list row as indexed texts with sizes, plus prefix and suffix image ids.
 */
package epson.common;

public interface CustomListRow {
	public String getText(int index);
	public float getTextSize(int index);
	public int sieze();
	public Integer getPrefixImageId();
	public Integer getSuffixImageId();
}
