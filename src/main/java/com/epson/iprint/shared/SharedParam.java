/*
 * Serializable base for parameters read from an Android Bundle, where isAvailable reports isValid,
 * which starts false.
 */
package com.epson.iprint.shared;

import android.os.Bundle;

import java.io.Serializable;

abstract class SharedParam implements Serializable
{
	protected boolean isValid = false;
	protected String package_name = null;
	/**
	 * Subclasses fill their fields from the Bundle here and may throw SharedDataException.
	 */
	protected abstract void setParam(Bundle bBundle) throws SharedDataException;
    public boolean isAvailable(){
    	return isValid;
    }
    
	public String getPackage_name() {
		return package_name;
	}
	
}
