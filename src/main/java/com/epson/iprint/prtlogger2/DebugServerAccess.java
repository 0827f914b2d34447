/*
 * Handles logger server requests by writing them to a file under /mnt/sdcard and always answering
 * "OK" with "0". Both get and post choose the file name from how the URI ends, then call
 * outByteArray. get stores the URI text itself, and post stores the request body. Each call
 * overwrites its file, so only the last request of each kind is kept.
 */
package com.epson.iprint.prtlogger2;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class DebugServerAccess extends LoggerServerAccess{
    public DebugServerAccess(Context context){
        super(context);
    }

    @Override
    public LoggerServerResponse get(String uri) throws LoggerServerException {
        String outFname = "z_unkown.bin";
        // Suffixes are tested in this order, and a URI that matches none of them is written to
        // z_unkown.bin.
        if(uri.endsWith("upload_data")){
            outFname = "z_upload.bin";
        }
        else if(uri.endsWith("status")){
            outFname = "z_status.bin";
        }
        else if(uri.endsWith("user_registration")){
            outFname = "z_reg.bin";
        }

        File f = new File("/mnt/sdcard", outFname);
        try {
            // An encoding failure is only printed, and the response is still OK.
            outByteArray(f, uri.getBytes("US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new LoggerServerResponse("OK", "0");
    }

    @Override
    public LoggerServerResponse post(String uri, byte[] body) throws LoggerServerException {
        String outFname = "z_unkown.bin";
        if(uri.endsWith("upload_data")){
            outFname = "z_upload.bin";
        }
        else if(uri.endsWith("status")){
            outFname = "z_status.bin";
        }
        else if(uri.endsWith("user_registration")){
            outFname = "z_reg.bin";
        }
        File f = new File("/mnt/sdcard", outFname);
        outByteArray(f, body);
        return new LoggerServerResponse("OK" , "0");
    }

    void outByteArray(File file, byte[] data){
        BufferedOutputStream ofs = null;
        try {
            // FileOutputStream truncates any existing file, and write errors are swallowed, so
            // callers never learn that a write failed.
            ofs = new BufferedOutputStream(new FileOutputStream(file));
            ofs.write(data);

        } catch (Exception e) {
            // do nothing
        } finally{
            // ofs is still null if opening the file failed, and close is then skipped.
            if(ofs != null){
                try {
                    ofs.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
