package epson.print.ecclient;

/**
 * One paper size and the media types listed for it; mTypeList is null until assigned.
 */
public class EpsMediaSize {
	public int mMediaSizeID;
	public EpsMediaType[] mTypeList; /* Media type list */
}
