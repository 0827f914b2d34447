package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;

/**
 * Lets storage and Drive code reach the host activity without knowing its class.
 */
public interface ActivityWrapper {

	Activity getActivity();

    int getPlayServiceRequestCode();
}
