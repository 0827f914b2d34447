/*
 * Wraps android.util.Log so that nothing is written unless the process-wide flag set by
 * setDebuggable is on. Each message is prefixed with the caller's file, line and method, taken
 * from the current stack. The Throwable variants also write the exception's class, message and
 * stack frames at error level, followed by its direct cause. heap logs native and Java heap
 * figures.
 */
package com.epson.mobilephone.common;

import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;

/**
 * Wrapper of android.util.Log class.
 * This logging ability is controled.<br>
 */
public final class EpLog {

    public static final String TAG = "Epson App";

    /**
     * Shared by every caller in the process. It stays false, suppressing all output, until
     * setDebuggable(true) is called.
     */
    private static boolean isDebug = false;

    private EpLog() {
    }

    /**
     * The setup of a debug.<br>
     *
     * @param value ON/OFF
     */
    public static void setDebuggable(boolean value) {
        if (value) {
            isDebug = true;
        } else {
            isDebug = false;
        }
    }


    /*---------------------------------- v() -------------------------------------*/

    public static void v() {
        if (isDebug) {
            Log.v(TAG, getMetaInfo());
        }
    }
    public static void v(String msg) {
        if (isDebug) {
            // A null message is logged as "(null)" rather than being passed on as null.
            Log.v(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, getMetaInfo() + null2str(msg));
        }
    }



    /*---------------------------------- d() -------------------------------------*/

    public static void d() {
        if (isDebug) {
            Log.d(TAG, getMetaInfo());
        }
    }
    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, getMetaInfo() + null2str(msg) );
        }
    }
    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, getMetaInfo() + null2str(msg) );
        }
    }




    /*---------------------------------- i() -------------------------------------*/

    public static void i() {
        if (isDebug) {
            Log.i(TAG, getMetaInfo());
        }
    }
    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, getMetaInfo() + null2str(msg));
        }
    }




    /*---------------------------------- w() -------------------------------------*/
    public static void w(String msg) {
        if (isDebug) {
            Log.w(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, getMetaInfo() + null2str(msg));
        }
    }
    /**
     * After the normal warning, the exception is written again line by line at error level. Only
     * one level of cause is printed, never the cause's own cause.
     */
    public static void w(String msg, Throwable tr) {
        if (isDebug) {
            Log.w(TAG, getMetaInfo() + null2str(msg), tr);
            printThrowable(tr);
            if (tr.getCause() != null) {
                //  getCauseが設定されている場合、本当のエラーはこちらに設定されていることが多いので、出力しておく。
                printThrowable(tr.getCause());
            }
        }
    }
    public static void w(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.w(tag, getMetaInfo() + null2str(msg), tr);
            // The header line uses the given tag, but the stack frames and the cause are written
            // under the default TAG.
            printThrowable(tag, tr);
            if (tr.getCause() != null) {
                //  getCauseが設定されている場合、本当のエラーはこちらに設定されていることが多いので、出力しておく。
                printThrowable(tr.getCause());
            }
        }
    }


    /*---------------------------------- e() -------------------------------------*/

    public static void e(String msg) {
        if (isDebug) {
            Log.e(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, getMetaInfo() + null2str(msg));
        }
    }
    public static void e(String msg, Throwable tr) {
        if (isDebug) {
            Log.e(TAG, getMetaInfo() + null2str(msg), tr);
            printThrowable(tr);
            if (tr.getCause() != null) {
                //  getCauseが設定されている場合、本当のエラーはこちらに設定されているので、出力しておく。
                printThrowable(tr.getCause());
            }
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isDebug) {
            Log.e(tag, getMetaInfo() + null2str(msg), tr);
            printThrowable(tag, tr);
            if (tr.getCause() != null) {
                //  getCauseが設定されている場合、本当のエラーはこちらに設定されているので、出力しておく。
                printThrowable(tr.getCause());
            }
        }
    }

    /**
     * Writes no caller prefix, only the exception's class, message and stack frames, then its
     * direct cause.
     */
    public static void e(Throwable tr) {
        if (isDebug) {
            printThrowable(tr);
            if (tr.getCause() != null) {
                //  getCauseが設定されている場合、本当のエラーはこちらに設定されているので、出力しておく。
                printThrowable(tr.getCause());
            }
        }
    }

    //  msgがnullの場合は "(null)"に変換します。
    private static String null2str(String msg) {
        return (msg==null) ? "(null)" : msg ;
    }

    //  Throwableの中身を出力
    private static void printThrowable(Throwable tr) {
        // Writes a header such as "java.io.IOException: msg", then one line per frame in the form
        // "  at (File.java:42)[#method]".
        Log.e(TAG, tr.getClass().getName() + ": " + tr.getMessage());
        StackTraceElement[] stackTraces = tr.getStackTrace();

        for (StackTraceElement element : stackTraces) {
            Log.e(TAG, "  at " + getMetaInfo(element));
        }
        return;
    }
    //  Throwableの中身を出力
    private static void printThrowable(String tag, Throwable tr) {
        Log.e(tag, tr.getClass().getName() + ": " + tr.getMessage());
        StackTraceElement[] stackTraces = tr.getStackTrace();

        for (StackTraceElement element : stackTraces) {
            // Frames go under the default TAG even though the header used the given tag.
            Log.e(TAG, "  at " + getMetaInfo(element));
        }
        return;
    }

    //   呼び出し元の情報を取得します。(  呼び出し元のクラス.java:行数 [#呼び出し元のメソッド名]  )
    private static String getMetaInfo() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // The fixed index 4 assumes exactly one public EpLog method sits between the caller and
        // this method. Calling getMetaInfo() through any extra layer would report the wrong frame.
        StackTraceElement element = stackTraces[4];
        return getMetaInfo(element);
    }

    public static String getMetaInfo(StackTraceElement element) {
        //  呼び出し元の情報の取得
        StringBuffer sb = new StringBuffer();
        String fileName = element.getFileName();
        String className = element.getClassName();
        className = className.substring(className.lastIndexOf(".")+1);
        String methodName = element.getMethodName();
        int lineNumber = element.getLineNumber();


        // Produces text like "(Foo.java:42)[#bar]". A frame without file or line information
        // yields null or a negative number in those places.
        sb.append("(").append(fileName).append(":").append(lineNumber).append(")[").append("#").append(methodName).append("]");

        return new String(sb);
    }


    public static final void heap() {
        heap(TAG);
    }
    public static final void heap(String tag) {
        if (isDebug) {
            // Native free memory is shown in whole kilobytes, and sizes in megabytes to two
            // decimals; for example 3145728 bytes shows as "3.00MB".
            DecimalFormat df = new DecimalFormat("0.00");
            long freeSize = 0;
            long allocSize = 0;
            long totalSize = 0;
            StringBuffer sb = new StringBuffer();

            sb.append("Native heap : ");
            freeSize = Debug.getNativeHeapFreeSize();
            sb.append("Free="+Long.toString(freeSize/1024)+"kb, ");
            allocSize = Debug.getNativeHeapAllocatedSize();
            sb.append("Allocated="+df.format((double)allocSize/1024.0/1024.0)+"MB, ");
            totalSize = Debug.getNativeHeapSize();
            sb.append("Size="+df.format((double)totalSize/1024.0/1024.0)+"MB");
            sb.append(System.getProperty("line.separator"));

            sb.append("Dalvik heap : ");
            freeSize = Runtime.getRuntime().freeMemory();
            sb.append("Free="+Long.toString(freeSize/1024)+"kb, ");
            totalSize = Runtime.getRuntime().totalMemory();
            sb.append("Total="+df.format((double)totalSize/1024.0/1024.0)+"MB, ");
            // Used memory is worked out as total minus free, both read from the current runtime.
            sb.append("Now Size="+df.format((double) (totalSize-freeSize)/1024.0/1024.0 )+"MB, ");
            sb.append("MAX Size="+df.format((double)Runtime.getRuntime().maxMemory()/1024.0/1024.0)+"MB");

            // Both heaps are logged as a single info entry, separated by the platform line
            // separator.
            Log.i(tag, new String(sb));
        }
    }

}
