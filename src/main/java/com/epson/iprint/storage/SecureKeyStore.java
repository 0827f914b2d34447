/*
 * Implements ISecureKeyStore by passing one fixed string constant per getter to SecureKeyFactory's
 * Decode and returning the result. Each call gets the factory instance for the given Context, and
 * this class keeps no results between calls.
 */
package com.epson.iprint.storage;

import android.content.Context;

import com.epson.mobilephone.common.keyenc.SecureKeyFactory;

public class SecureKeyStore implements ISecureKeyStore{

	/**
	 * A_KEY is private, while the B to D constants are public static, so other classes can read
	 * those constants directly without going through Decode.
	 */
	private static final String A_KEY = "2T6hSEbWBnkQ4r8KmkdQDg==";

	public final static String B_KEY = "oKHwWs_UUc1LchvNPq3Dd_nHCB5gUSpSiq2zkIHj2fE=";
	public final static String B_SEC = "FJrqtZTOjGHKXjQ49Q2N5R3qAzBeZvWDd_Tqfjxi3aE=";
	public final static String C_KEY = "gtV0nQIxV5Mo5JvWmF5ymXXG5gfJeHqp9OdwHjAm6H0d6gMwXmb1g3f06n48Yt2h";
	public final static String C_SEC = "XYnA5S0klACNMsBO7UXye-V9YNbI9xypH1H4ty-l_T0d6gMwXmb1g3f06n48Yt2h";
	public final static String D_KEY = "NTqY6KeSXNYF9434almiWR3qAzBeZvWDd_Tqfjxi3aE=";

	@Override
	public String getApiKeyA(Context context) {
		// Every getter follows this pattern; the Context is used only to obtain the factory
		// instance.
		return SecureKeyFactory.getInstance(context).Decode(A_KEY);
	}

	@Override
	public String getApiKeyB(Context context) {
		return SecureKeyFactory.getInstance(context).Decode(B_KEY);
	}

	@Override
	public String getSecKeyB(Context context) {
		return SecureKeyFactory.getInstance(context).Decode(B_SEC);
	}

	@Override
	public String getApiKeyC(Context context) {
		return SecureKeyFactory.getInstance(context).Decode(C_KEY);
	}

	@Override
	public String getSecKeyC(Context context) {
		return SecureKeyFactory.getInstance(context).Decode(C_SEC);
	}

	@Override
	public String getApiKeyD(Context context) {
		return SecureKeyFactory.getInstance(context).Decode(D_KEY);
	}
}
