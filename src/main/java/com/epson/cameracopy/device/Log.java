/*
 * Offers android.util.Log-style d, i, w, v and e methods, but every body is empty, so calls
 * through this class produce no output.
 */
package com.epson.cameracopy.device;

/**
 * パッケージ内部で使う、何も出力しないLogクラス。
 *
 */
public class Log {
	public static void d(String subject, String messeage) {
	}

	public static void i(String subject, String messeage) {
	}

	public static void e(String subject, String messeage, Throwable throwable) {
	}

	public static void e(String subject, String messeage) {
	}

	public static void w(String subject, String messeage) {
	}

	public static void v(String subject, String messeage) {
	}
}
