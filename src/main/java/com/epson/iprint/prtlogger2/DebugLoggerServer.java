/*
 * Replaces the base logger's loggerServerAccess with a DebugServerAccess, so requests made through
 * it are written to local files on external storage.
 */
package com.epson.iprint.prtlogger2;

import android.content.Context;

/**
  * デバッグやテストのためuploadしたデータを生ファイルに保存する
  */
public class DebugLoggerServer extends LoggerServer{

    public DebugLoggerServer(Context context, String appModelName, int appType){
       super(context, appModelName, appType);
        loggerServerAccess = new DebugServerAccess(context);
    }
}
