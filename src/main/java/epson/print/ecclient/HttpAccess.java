/*
 * Abstract HTTP client contract: subclasses supply GET, POST, file upload, download and
 * cancellation, with public fields for a response's text and status code and shared integer result
 * codes.
 */
package epson.print.ecclient;

public abstract class HttpAccess {
    final String LOG_TAG = "epson_connect";

    /**
     * Public, so callers can read them after a request returns; nothing in this class assigns
     * them.
     */
    public String mResString;
    public int mHttpRetCode;

    /**
     * Zero means success, and the negative values separate a failed operation from a communication
     * error.
     */
    public final int ECC_ERR_NONE        = 0;
    public final int ECC_ERR_OPR_FAIL    = -1000;
    public final int ECC_ERR_COMM_ERROR  = -1100;


    DebugDisplay mDisplay;

    public abstract int HttpGet(String str_url);

    public abstract
        int HttpPost(String str_url, String post_body);

    public abstract
        int PostFile(String str_url, String header_length_str,
                     String content_type, String file, int data_offset,
                     int data_size);

    public abstract int GetFile(String str_url, String file);
    public abstract void cancel();
    public abstract void resetCancel();
};
