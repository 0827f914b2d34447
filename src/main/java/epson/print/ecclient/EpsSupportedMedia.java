/*
 * The root of the supported-media data: a list of sizes, each with its own types, plus a JPEG size
 * limit and a resolution.
 */
package epson.print.ecclient;

public class EpsSupportedMedia {
	public EpsMediaSize[] mSizeList ; /* Size list */
	public int mJpegSizeLimit;
	public int mResolution;
}
