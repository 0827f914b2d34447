/*
 * Holds print job settings as public int fields plus a palette byte array. The constructor runs
 * setDefault, so a new instance starts from these defaults rather than from Java's zero and null
 * values. Calling setDefault again resets an instance for reuse.
 */
package epson.print.ecclient;

/* Print job attributes passed to the native library */
public class EpsJobAttrib {
	public int mVersion;					/* Structure Version */
	public int mColorPlane;
	public int mPaletteSize;				/* Palette size */
	public byte[] mPaletteData;				/* Palette data */
	public int mInputResolution;
	public int mMediaSizeIdx;
	public int mMediaTypeIdx;
	public int mPrintLayout;
	public int mPrintQuality;
	public int mPaperSource;
	public int mPrintDirection;
	public int mColorMode;                 	/* Color or Monochrome */
	public int mBrightness;
	public int mContrast;
	public int mSaturation;
	public int mApfAutoCorrect;
	public int mSharpness;
	public int mRedeye;                    	/* Red eye correction */
	public int mTopMargin;
	public int mLeftMargin;
	public int mBottomMargin;
	public int mRightMargin;
	public int mCdDimIn;
	public int mCdDimOut;
	public int mCmdType;
	public int mDuplex;
	public int mCopies;
	public int mFeedDirection;
	public int mUserDefWidth;
	public int mUserDefHeight;
	public int mPageNum;
	
	
	public EpsJobAttrib () {
		setDefault();
	}
	
	/**
	 * Overwrites every field. Those not set to a nonzero number here become zero, mPaletteData
	 * becomes null, and mColorMode takes the library's color constant.
	 */
	public void setDefault () {
		mVersion = 4;
		mColorPlane = 1;
		mPaletteSize = 0;
		mPaletteData = null;
		mInputResolution = 1;
		mMediaSizeIdx = 0;
		mMediaTypeIdx = 0;
		mPrintLayout = 2;
		mPrintQuality = 2;
		mPaperSource = 2;
		mPrintDirection = 0;
		mColorMode = EcClientLib.ECC_CM_COLOR;
		mBrightness = 0;
		mContrast = 0;
		mSaturation = 0;
		mApfAutoCorrect = 0;
		mSharpness = 0;
		mRedeye = 0;
		mTopMargin = 0;
		mLeftMargin = 0;
		mBottomMargin = 0;
		mRightMargin = 0;
		mCdDimIn = 0;
		mCdDimOut = 0;
		mCmdType = 0;
		mDuplex = 0;
		mCopies = 1;
		mFeedDirection = 0;
		mUserDefWidth = 0;
		mUserDefHeight = 0;
		
		// Cleared together with the job settings, so resetting an instance also returns the page
		// number to zero.
		mPageNum = 0;
	}
}
