/*
 * A mutable holder for a job's type, its file size and page limits, and its total file size.
 */
package epson.print.ecclient;

public class EccJobInfo {
	public int mType;
	public int mMaxFileSize;
	public int mMaxPage;
	public int mTotalFileSize;	
}
