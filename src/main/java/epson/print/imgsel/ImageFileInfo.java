/*
 * Holds one found image: its canonical file path and media database id.
 */
package epson.print.imgsel;

public class ImageFileInfo {
    public String mCanonicalPath;
    public long mMediaInfoId;

    public ImageFileInfo(String canonicalPath, long mediaInfoId) {
        mCanonicalPath = canonicalPath;
        mMediaInfoId = mediaInfoId;
    }
}
