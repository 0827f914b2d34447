/*
 * Background service that, for each intent it receives, asks PrintLogger to check the server,
 * passing false.
 */
package com.epson.iprint.prtlogger;

import android.app.IntentService;
import android.content.Intent;

public class LogSendIntentService extends IntentService {

	public LogSendIntentService(String name) {
		super(name);
	}

	/**
	 * Android needs this no-argument constructor to create the service itself.
	 */
	public LogSendIntentService() {
		super("LogSend IntentService");
	}

	/**
	 * これが本体
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, so blocking here does not
		// stall the UI.
		PrintLogger.checkServer(this, false);
	}


}
