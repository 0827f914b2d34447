package epson.common;

import java.util.ArrayList;

/**
 * A list row built in one chain: CustomListRowImpl.create().addText(..).prefixImage(..).
 * Texts keep the row layout's text size.
 */
public class CustomListRowImpl implements CustomListRow {
	private final ArrayList<String> mTexts = new ArrayList<>();
	private Integer mPrefixImageId;
	private Integer mSuffixImageId;

	public static CustomListRowImpl create() {
		return new CustomListRowImpl();
	}

	public CustomListRowImpl addText(String text) {
		mTexts.add(text);
		return this;
	}

	public CustomListRowImpl prefixImage(Integer imageId) {
		mPrefixImageId = imageId;
		return this;
	}

	public CustomListRowImpl suffixImage(Integer imageId) {
		mSuffixImageId = imageId;
		return this;
	}

	@Override
	public String getText(int index) {
		return mTexts.get(index);
	}

	@Override
	public float getTextSize(int index) {
		return 0;
	}

	@Override
	public int sieze() {
		return mTexts.size();
	}

	@Override
	public Integer getPrefixImageId() {
		return mPrefixImageId;
	}

	@Override
	public Integer getSuffixImageId() {
		return mSuffixImageId;
	}
}
