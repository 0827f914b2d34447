/*
 * Performs plain HTTP GET and POST text requests, plus file upload and download, over
 * HttpURLConnection. Results go into the inherited mResString and mHttpRetCode fields, and each
 * method returns 0 on success or a negative code on failure. The text methods share mBuffer and
 * clear it at the start of each call. A cancel flag, set from another thread, is polled between
 * chunks by the two file-transfer methods and stays set until resetCancel is called.
 */
package epson.print.ecclient;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class HttpNonSsl extends HttpAccess {


	/**
	 * Size used both for reader buffers and for the chunks copied in the file transfers.
	 */
	final int BUFFER_SIZE = 2048;

	// use this flag for cancel request from another thread
	private volatile boolean mCanceled = false;

	/**
	 * readLine strips line terminators, so appended lines are joined with no separator; a body
	 * "a\nb" is stored as "ab".
	 */
	StringBuilder mBuffer;

	public HttpNonSsl() {
		mBuffer = new StringBuilder(BUFFER_SIZE);
	}

	/**
	 * A null display turns off on-screen output only; the Log calls still run.
	 */
	public void setDisplay(DebugDisplay dpy) {

		mDisplay = dpy;
	}

	private void dispHttpRes(String mes) {
		if (mDisplay != null) {
			mDisplay.addResText(mes + "\n");
		}
		Log.v("epson_connect", mes);
	}

	private void dispHttpCmd(URL cmd) {
		if (mDisplay != null) {
			mDisplay.addResText("=> " + cmd.toString() + "\n");
		}
		Log.v("epson_connect", cmd.toString());
	}

	@Override
	public int HttpGet(String addr) {
		HttpURLConnection con = null;
		// Stays -1100 unless the whole exchange succeeds. For a status of 400 or more,
		// getInputStream throws, so the call returns -1100 and mHttpRetCode stays 0.
		int result = -1100;
		mHttpRetCode = 0;
		try {
			mBuffer.setLength(0);
			URL url = new URL(addr);
			dispHttpRes("[get]::" + url.toString());
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestMethod("GET");
			con.connect();
			InputStream in = con.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in), BUFFER_SIZE);
			String line;
			while ((line = reader.readLine()) != null) {
				mBuffer.append(line);
			}
			mResString = mBuffer.toString();
			mHttpRetCode = con.getResponseCode();
			result = 0;
			dispHttpRes("get return :: <" + mHttpRetCode + "> \'" + mResString
					+ "\'" + "\n");
		} catch (Exception e) {
			Log.w("epson_connect", "error in HttpGet: " + e.toString());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	@Override
	public int HttpPost(String addr, String str) {
		HttpURLConnection con = null;
		int result = -1100;
		mHttpRetCode = 0;
		// Runs outside the try, so a null body throws out of the method instead of returning
		// -1100.
		Log.v("epson_connect", "body char length: " + str.length());
		try {
			mBuffer.setLength(0);
			URL url = new URL(addr);
			dispHttpRes("[post]:: " + url.toString() + " :: " + str);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// Closing the PrintStream also closes the connection's output stream, which ends the
			// request body before the response is read.
			PrintStream out = new PrintStream(con.getOutputStream());
			out.print(str);
			out.close();

			InputStream in = con.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in), BUFFER_SIZE);
			String line;
			while ((line = reader.readLine()) != null) {
				mBuffer.append(line);
			}
			mResString = mBuffer.toString();

			mHttpRetCode = con.getResponseCode();
			result = 0;
			dispHttpRes("post return :: <" + mHttpRetCode + "> \'" + mResString
					+ "\'" + "\n");
		} catch (Exception e) {
			Log.w("epson_connect", "error in HttpPost: " + e.toString());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return result;
	}

	@Override
	public int PostFile(String addr, String propName, String propValue,
			String fileName, int offset, int size) {
		// Null checks on addr, propValue and fileName return -1000 before any file or network work
		// starts.
		mHttpRetCode = 0;
		if (addr == null) {
			return -1000;
		}
		if (propValue == null) {
			return -1000;
		}
		if (fileName == null) {
			return -1000;
		}
		HttpURLConnection con = null;
		try {
			mBuffer.setLength(0);
			BufferedInputStream bi = new BufferedInputStream(new FileInputStream(fileName), BUFFER_SIZE);
			URL url = new URL(addr);
			dispHttpCmd(url);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", propValue);
			// The declared length is size, so the loop below must write exactly size bytes from
			// the file.
			con.setRequestProperty("Content-Length", "" + size);
			con.setDoOutput(true);

			con.connect();
			OutputStream out1 = con.getOutputStream();

			int readSize = BUFFER_SIZE;
			byte[] fileBuffer = new byte[readSize];

			// Moves the upload start to offset. For example, offset 4096 with size 1000 sends file
			// bytes 4096 to 5095.
			bi.skip(offset);
			while (size > 0) {
				if (mCanceled) {
					Log.w("epson_connect", "canceled: in PostFile : ");
					return -1000;
				}
				// Reads at most 2048 bytes, and the last chunk is trimmed to what remains. With
				// size 5000, the writes are 2048, 2048, then 904.
				int len = bi.read(fileBuffer);
				// The file ended before size bytes were sent.
				if (len <= 0) {
					Log.w("epson_connect", "read file size error: in PostFile : ");
					return -1000;
				}
				if (len > size) {
					len = size;
				}
				try {
					out1.write(fileBuffer, 0, len);
					size -= len;
				} catch (IOException e) {
					Log.w("epson_connect", "error: in post_file : " + e.toString());
					return -1000;
				}
			}

			bi.close();
			out1.close();
			// Here mResString holds the status message, not the response body.
			mResString = con.getResponseMessage();
			dispHttpRes("post file return :: ");
			dispHttpRes(mResString + "\n");
			mHttpRetCode = con.getResponseCode();
			
		} catch (ProtocolException e) {
			// ProtocolException and other IOExceptions give -1100, while FileNotFoundException and
			// any other exception give -1000. The two subclasses must be caught before
			// IOException.
			Log.w("epson_connect", "error: in post_file : " + e.toString());
			return -1100;
		} catch (FileNotFoundException e) {
			Log.w("epson_connect", "error: FileNotFound in post_file : " + e.toString());
			return -1000;
		} catch (IOException e) {
			Log.w("epson_connect", "error: in post_file : " + e.toString());
			return -1100;
		} catch (Exception e) {
			Log.w("epson_connect", "error: in post_file : " + e.toString());
			return -1000;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return 0;
	}

	@Override
	public int GetFile(String addr, String fileName) {
		HttpURLConnection con = null;
		// Kept for exceptions that are neither ProtocolException nor IOException.
		int result = -1000;
		if (addr == null) {
			return -1000;
		}
		if (fileName == null) {
			return -1000;
		}
		try {
			// The output file is created or truncated before the URL is opened, so it exists even
			// when the request fails.
			BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(fileName),
					BUFFER_SIZE);
			URL url = new URL(addr);
			dispHttpRes("[GetFile]::" + addr + "::" + fileName);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestMethod("GET");
			con.connect();
			InputStream in = con.getInputStream();
			BufferedInputStream reader = new BufferedInputStream(in, BUFFER_SIZE);
			byte[] fileBuffer = new byte[BUFFER_SIZE];
			for(;;) {
				if (mCanceled) {
					Log.w("epson_connect", "canceled: in GetFile() : ");
					return -1000;
				}
				// Stops at end of stream, when read returns -1.
				int len = reader.read(fileBuffer, 0, BUFFER_SIZE);
				if (len <= 0) {
					break;
				}
				try {
					bo.write(fileBuffer, 0, len);
				} catch (IOException e) {
					Log.w("epson_connect", "error: in GetFile() : " + e.toString());
					return -1000;
				}
			}
			bo.close();
			// mHttpRetCode is not reset at the start of GetFile, so after a failed call it still
			// holds the previous call's value.
			mHttpRetCode = con.getResponseCode();
			result = 0;
			dispHttpRes("get return :: <" + mHttpRetCode + ">" + "\n");
		} catch (ProtocolException e) {
			Log.w("epson_connect", "error: in GetFile : " + e.toString());
			// ProtocolException gives -1100 and other IOExceptions give -1000; any other exception
			// falls through to the -1000 held in result.
			return -1100;
		} catch (IOException e) {
			Log.w("epson_connect", "error: in GetFile : " + e.toString());
			return -1000;
		} catch (Exception e) {
			Log.w("epson_connect", "error in GetFile: " + e.toString());
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	@Override
	public void cancel() {
		// The field is volatile, so this write is seen by the transfer loops running on another
		// thread. HttpGet and HttpPost never check the flag.
		mCanceled = true;
	}

	@Override
	public void resetCancel() {
		// Must be called before a new transfer after a cancel; otherwise PostFile and GetFile
		// return -1000 at the first loop check.
		mCanceled = false;
	}
}
