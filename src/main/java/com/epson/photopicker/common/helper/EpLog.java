/*
 * Writes debug-only log lines through android.util.Log, each prefixed with the caller's class,
 * method and line, such as "[MainActivity#onCreate:42]message". Every public logging method does
 * nothing unless setDebuggable(true) has been called. The prefix is taken from the current
 * thread's stack trace by getMetaInfo(). The Throwable variants also log the exception's class,
 * message and each stack frame, followed by those of its direct cause only.
 */
package com.epson.photopicker.common.helper;

import android.util.Log;

public final class EpLog {
    private EpLog() {}
    public static void setDebuggable(boolean debuggable) {
        isDebug = debuggable;
    }
    /**
     * Defaults to false, so nothing is logged until setDebuggable(true) is called.
     */
    private static boolean isDebug;

    public static final String TAG = "Epson App";

    public static void v() {
        if (isDebug) {
            Log.v(TAG, getMetaInfo());
        }
    }
    public static void v(String message) {
        if (isDebug) {
            Log.v(TAG, getMetaInfo() + null2str(message));
        }
    }
    public static void v(String tag, String message) {
        if (isDebug) {
            Log.v(tag, getMetaInfo() + null2str(message));
        }
    }

    public static void d() {
        if (isDebug) {
            Log.d(TAG, getMetaInfo());
        }
    }
    public static void d(String message) {
        if (isDebug) {
            Log.d(TAG, getMetaInfo() + null2str(message));
        }
    }
    public static void d(String tag, String message) {
        if (isDebug) {
            Log.d(tag, getMetaInfo() + null2str(message));
        }
    }

    public static void i() {
        if (isDebug) {
            Log.i(TAG, getMetaInfo());
        }
    }
    public static void i(String message) {
        if (isDebug) {
            Log.i(TAG, getMetaInfo() + null2str(message));
        }
    }
    public static void i(String tag, String message) {
        if (isDebug) {
            Log.i(tag, getMetaInfo() + null2str(message));
        }
    }

    public static void w(String message) {
        if (isDebug) {
            Log.w(TAG, getMetaInfo() + null2str(message));
        }
    }
    public static void w(String tag, String message) {
        if (isDebug) {
            Log.w(tag, getMetaInfo() + null2str(message));
        }
    }
    public static void w(String message, Throwable tr) {
        if (isDebug) {
            Log.w(TAG, getMetaInfo() + null2str(message), tr);
            // Besides the trace that Log.w attaches, this logs each frame as its own line, so the
            // trace appears twice.
            printThrowable(tr);
            if (tr.getCause() != null) {
                printThrowable(tr.getCause());
            }
        }
    }
    public static void w(String tag, String message, Throwable tr) {
        if (isDebug) {
            Log.w(tag, getMetaInfo() + null2str(message), tr);
            // The header line uses the given tag, but printThrowable logs the frames and the cause
            // under TAG.
            printThrowable(tag, tr);
            if (tr.getCause() != null) {
                printThrowable(tr.getCause());
            }
        }
    }
    public static void e(String message) {
        if (isDebug) {
            Log.e(TAG, getMetaInfo() + null2str(message));
        }
    }
    public static void e(String tag, String message) {
        if (isDebug) {
            Log.e(tag, getMetaInfo() + null2str(message));
        }
    }
    public static void e(String message, Throwable tr) {
        if (isDebug) {
            Log.e(TAG, getMetaInfo() + null2str(message), tr);
            printThrowable(tr);
            if (tr.getCause() != null) {
                printThrowable(tr.getCause());
            }
        }
    }
    public static void e(String tag, String message, Throwable tr) {
        if (isDebug) {
            Log.e(tag, getMetaInfo() + null2str(message), tr);
            printThrowable(tag, tr);
            if (tr.getCause() != null) {
                printThrowable(tr.getCause());
            }
        }
    }
    public static void e(Throwable tr) {
        if (isDebug) {
            printThrowable(tr);
            if (tr.getCause() != null) {
                printThrowable(tr.getCause());
            }
        }
    }
    public static void heap()
    {
        heap(TAG);
    }
    public static void heap(String tag)
    {
    }
    private static String null2str(String str) {
        // A null message is rendered as "(null)" in the log line.
        if (str == null) {
            return "(null)";
        }
        return str;
    }

    private static void printThrowable(Throwable tr) {
        Log.e(TAG, tr.getClass().getName() + ": " + tr.getMessage());
        for (StackTraceElement trace: tr.getStackTrace()) {
            Log.e(TAG, "  at " + getMetaInfo(trace));
        }
    }

    private static void printThrowable(String tag, Throwable tr) {
        Log.e(tag, tr.getClass().getName() + ": " + tr.getMessage());
        for (StackTraceElement trace: tr.getStackTrace()) {
            Log.e(TAG, "  at " + getMetaInfo(trace));
        }
    }

    private static String getMetaInfo() {
        // On Android the array starts with the VM frame and Thread.getStackTrace, then this
        // method, then the public EpLog method, so index 4 is that method's caller. Calling this
        // from any other depth names the wrong frame.
        return getMetaInfo(Thread.currentThread().getStackTrace()[4]);
    }
    public static String getMetaInfo(StackTraceElement caller) {

        StringBuffer sb = new StringBuffer();
        String className = caller.getClassName();
        // Keeps the text after the last dot, so "com.a.Foo$Bar" becomes "Foo$Bar". A name without
        // a dot is kept whole, because lastIndexOf returns -1.
        String callerCalssName = className.substring(className.lastIndexOf(".") + 1);
        String methodName = caller.getMethodName();
        // Negative when line information is unavailable; Java uses -2 for native methods.
        int lineNo = caller.getLineNumber();

        // ex) [ClassName#methodName:123]
        sb.append("[").append(callerCalssName).append( "#" ).append(methodName).append(":").append(lineNo).append("]");
        return new String(sb);
    }
}
