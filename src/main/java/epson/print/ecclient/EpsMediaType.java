/*
 * Describes one media type by its id, layout, quality, paper source and duplex values.
 */
package epson.print.ecclient;

public class EpsMediaType {
	public int mMediaTypeId;
	public int mLayout;
	public int mQuality;
	public int mPaperSource;
	public int mDuplex;
}
