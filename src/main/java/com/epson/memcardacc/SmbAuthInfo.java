/*
 * Holds SMB user credentials with a validity flag. Constructing or setting credentials marks them
 * valid, and clearData nulls both strings and marks them invalid.
 */
package com.epson.memcardacc;

public class SmbAuthInfo {
	public boolean mIsPasswordValid;
	public String mUserName;
	public String mPassword;
	public SmbAuthInfo(String name, String pass) {
		mIsPasswordValid = true;
		mUserName = name;
		mPassword = pass;
	}
	public void setUserNameAndPassword(String name, String pass) {
		mIsPasswordValid = true;
		mUserName = name;
		mPassword = pass;
	}
	public void clearData() {
		mIsPasswordValid = false;
		mUserName = null;
		mPassword = null;
	}
}
