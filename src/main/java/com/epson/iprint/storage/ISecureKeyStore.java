/*
 * Declares six String getters that each take a Context: getApiKeyA to getApiKeyD, plus getSecKeyB
 * and getSecKeyC.
 */
package com.epson.iprint.storage;

import android.content.Context;

public interface ISecureKeyStore {
	
	public String getApiKeyA(Context context);
	
	public String getApiKeyB(Context context);
	
	public String getSecKeyB(Context context);
	
	public String getApiKeyC(Context context);
	
	public String getSecKeyC(Context context);
	
	public String getApiKeyD(Context context);

}
