package epson.print.Util;

import android.util.Log;

/**
 * Static logging facade. Every public method writes nothing unless setDebuggable(true) was called.
 * Messages are prefixed with the caller's "[SimpleClass#method:line]".
 */
public final class EPLog {

	public static final String TAG = "Epson App";
	private static boolean isDebug = false;

	private EPLog() {}


	/**
	 * Set Mode
	 *
	 * @param flag
	 *          true=DEBUG
	 * 					false=RELASE
	 */
	public static void setDebuggable(boolean flag) {
		// The flag is static, so one call switches logging for every caller in the process.
		if(flag) {
			isDebug = true;
		} else {
			isDebug = false;
		}
	}

	// -------------------------------------------------------
	// [VERBOSE] レベル
	// -------------------------------------------------------
	/**
	 * 変数output(TAGは、"Epson App")
	 */
	public static void v() {
		if(isDebug) {
			Log.v(TAG, getMetaInfo());
		}
	}

	/**
	 * 変数output(TAGは、"Epson App" と メッセージ))
	 * @param msg 表示したいメッセージ
	 */
	public static void v(String msg) {
		if(isDebug) {
			Log.v(TAG, getMetaInfo() + null2str(msg));
		}
	}

	/**
	 * 変数output(TAGは、指定したtag と メッセージ)
	 * @param tag 表示したいTAG
	 * @param msg 表示したいメッセージ
	 */
	public static void v(String tag, String msg) {
		if(isDebug) {
			Log.v(tag, getMetaInfo() + null2str(msg));
		}
	}

	// -------------------------------------------------------
	// [DEBUG] レベル
	// -------------------------------------------------------
	/**
	 * 変数output(TAGは、"Epson App")
	 */
	public static void d() {
		if(isDebug) {
			Log.d(TAG, getMetaInfo());
		}
	}

	/**
	 * 変数output(TAGは、"Epson App" と メッセージ))
	 * @param msg 表示したいメッセージ
	 */
	public static void d(String msg) {
		if(isDebug) {
			Log.d(TAG, getMetaInfo() + null2str(msg));
		}
	}

	/**
	 * 変数output(TAGは、指定したtag と メッセージ)
	 * @param tag 表示したいTAG
	 * @param msg 表示したいメッセージ
	 */
	public static void d(String tag, String msg) {
		if(isDebug) {
			Log.d(tag, getMetaInfo() + null2str(msg));
		}
	}


	// -------------------------------------------------------
	// [INFO] レベル
	// -------------------------------------------------------
	/**
	 * 変数output(TAGは、"Epson App")
	 */
	public static void i() {
		if(isDebug) {
			Log.i(TAG, getMetaInfo());
		}
	}

	/**
	 * 変数output(TAGは、"Epson App" と メッセージ))
	 * @param msg 表示したいメッセージ
	 */
	public static void i(String msg) {
		if(isDebug) {
			Log.i(TAG, getMetaInfo() + null2str(msg));
		}
	}

	/**
	 * 変数output(TAGは、指定したtag と メッセージ)
	 * @param tag 表示したいTAG
	 * @param msg 表示したいメッセージ
	 */
	public static void i(String tag, String msg) {
		if(isDebug) {
			Log.i(tag, getMetaInfo() + null2str(msg));
		}
	}


	// -------------------------------------------------------
	// [WARN] レベル
	// -------------------------------------------------------
	/**
	 * 変数output(TAGは、"Epson App" と メッセージ))
	 * @param msg 表示したいメッセージ
	 */
	public static void w(String msg) {
		if(isDebug) {
			Log.w(TAG, getMetaInfo() + null2str(msg));
		}
	}

	/**
	 * 変数output(TAGは、指定したtag と メッセージ)
	 * @param tag 表示したいTAG
	 * @param msg 表示したいメッセージ
	 */
	public static void w(String tag, String msg) {
		if(isDebug) {
			Log.w(tag, getMetaInfo() + null2str(msg));
		}
	}

	/**
	 * 変数output(TAGは、"Epson App" と メッセージ))
	 * @param msg 表示したいメッセージ
	 * @param tr 例外
	 */
	public static void w(String msg, Throwable tr) {
		if(isDebug) {
			// The throwable is written twice: once by Log.w with its trace, then frame by frame at
			// error level. tr must be non-null here, since printThrowable dereferences it.
			Log.w(TAG, getMetaInfo() + null2str(msg), tr);
			printThrowable(tr);

			// Only one level of cause is printed; deeper causes are not walked.
			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}

	}

	/**
	 * 変数output(TAGは、指定したtag と メッセージ)
	 * @param tag 表示したいTAG
	 * @param msg 表示したいメッセージ
	 * @param tr 例外
	 */
	public static void w(String tag, String msg, Throwable tr) {
		if(isDebug) {
			Log.w(tag, getMetaInfo() + null2str(msg), tr);
			printThrowable(tag, tr);

			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}


	// -------------------------------------------------------
	// [ERROR] レベル
	// -------------------------------------------------------
	/**
	 * 変数output(TAGは、"Epson App" と メッセージ))
	 * @param msg 表示したいメッセージ
	 */
	public static void e(String msg) {
		if(isDebug) {
			Log.e(TAG, getMetaInfo() + null2str(msg));
		}
	}

	/**
	 * 変数output(TAGは、指定したtag と メッセージ)
	 * @param tag 表示したいTAG
	 * @param msg 表示したいメッセージ
	 */
	public static void e(String tag, String msg) {
		if(isDebug) {
			Log.e(tag, getMetaInfo() + null2str(msg));
		}
	}

	/**
	 * 変数output(TAGは、"Epson App" と メッセージ))
	 * @param msg 表示したいメッセージ
	 * @param tr 例外
	 */
	public static void e(String msg, Throwable tr) {
		if(isDebug) {
			Log.e(TAG, getMetaInfo() + null2str(msg), tr);
			printThrowable(tr);

			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}

	/**
	 * 変数output(TAGは、指定したtag と メッセージ)
	 * @param tag 表示したいTAG
	 * @param msg 表示したいメッセージ
	 * @param tr 例外
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if(isDebug) {
			Log.e(tag, getMetaInfo() + null2str(msg), tr);
			printThrowable(tag, tr);

			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}

	// -------------------------------------------------------
	// [EXCEPTION]
	// -------------------------------------------------------
	public static void e(Throwable tr) {
		if(isDebug) {
			printThrowable(tr);

			if (tr.getCause() != null) {
				printThrowable(tr.getCause());
			}
		}
	}


	/**
	 * A null message is shown as "(null)" so the output makes a missing message explicit.
	 */
	private static String null2str(String value) {
		if(value == null) {
			return "(null)";
		}
		return value;
	}


	/**
	 * Writes "ClassName: message" and then one "  at [...]" line per frame, always under "Epson
	 * App" and at error level. It does not check isDebug itself; callers do.
	 */
	private static void printThrowable(Throwable tr) {

		//	メッセージは、Log.eで表示
        Log.e("Epson App", tr.getClass().getName() + ": " + tr.getMessage());

		StackTraceElement[] ste = tr.getStackTrace();
		for (StackTraceElement el : ste) {
	        Log.e("Epson App", "  at " + getMetaInfo(el));
		}
	}


	/**
	 * Only the header line uses the given tag; the frame lines still go to "Epson App".
	 */
	private static void printThrowable(String tag, Throwable tr) {

		//	メッセージは、Log.eで表示
        Log.e(tag, tr.getClass().getName() + ": " + tr.getMessage());

		StackTraceElement[] ste = tr.getStackTrace();
		for (StackTraceElement el : ste) {
	        Log.e("Epson App", "  at " + getMetaInfo(el));
		}
	}


	/**
	 * 指定されたスタックトレース情報から、メタ情報を取得、整形して返す
	 *
	 * @return メタ情報
	 */
	private static String getMetaInfo() {
		// Index 4 is the frame that called the public EPLog method, assuming getMetaInfo() is
		// called directly from that method. Adding another wrapper level would report the wrong
		// frame.
		StackTraceElement el = Thread.currentThread().getStackTrace()[4];
		return getMetaInfo(el);
	}


	/**
	 * For class "a.b.Foo", method "run" and line 42, this gives "[Foo#run:42]". With no dot,
	 * lastIndexOf is -1, so the whole name is kept; nested classes keep their "$" part.
	 */
	public static String getMetaInfo(StackTraceElement el) {
		StringBuffer elSb = new StringBuffer();

		String className = el.getClassName();
		String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
		String methodName = el.getMethodName();
		int lineNumber = el.getLineNumber();

		elSb.append("[").append(simpleClassName).append("#").append(methodName).append(":").append(lineNumber).append("]");

		String ret = new String(elSb);
		return ret;
	}


	public static final void heap() {
		heap(TAG);
	}

	public static final void heap(String tag) {
	}
}
