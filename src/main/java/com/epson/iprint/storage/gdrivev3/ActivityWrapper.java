package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;
import android.content.Intent;

/**
 * Lets storage and Drive code reach the host activity without knowing its class.
 */
public interface ActivityWrapper {

	Activity getActivity();

    int getPlayServiceRequestCode();

	/** The request code under which the activity hands the result of adding a scope on. */
	int getSingInAddScopeRequestCode();

	/** Starts the sign-in screen and gives its result to the callback. */
	void requestSignIn(Intent signInIntent, IprintGoogleSignIn.StartActivityResultCallback callback);
}
