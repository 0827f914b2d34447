/*
 * Reports whether the device is online, sets the Simple AP priority flag, and estimates a Google
 * Drive transfer timeout from a local file's size. The estimate reads the active network's link
 * bandwidth twice, once upstream and once downstream, through the app-wide ConnectivityManager. It
 * scales the sum of both transfer times by a fixed factor and adds a fixed buffer. No state is
 * kept between calls.
 */
package com.epson.iprint.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.epson.iprint.storage.gdrivev3.ActivityWrapper;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import epson.print.IprintApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Network {

	private static final int TIMEOUT_MS = 1000;

	private static final double TIMEOUT_CONSTANT = 3.2171;

	private static final double TIMEOUT_BUFFER = 208.4525;

	/**
	 * Delegates to Utils.isConnecting with the activity held by the wrapper.
	 */
	public boolean isOnline(final ActivityWrapper activityWrapper) {
		return Utils.isConnecting(activityWrapper.getActivity());
	}

	public void selectSimpleAp(final ActivityWrapper   activityWrapper, boolean boo){
		WiFiDirectManager.setPriorityToSimpleAP(activityWrapper.getActivity(), boo);
	}

	/**
	 * Uses the application context from the IprintApplication singleton, not an activity, so it
	 * can be called without a wrapper; the result may be null and callers check for it.
	 */
	private NetworkCapabilities getNetworkCapabilities() {
		ConnectivityManager cm = (ConnectivityManager) IprintApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.Network network = cm.getActiveNetwork();
		return cm.getNetworkCapabilities(network);
	}

	/**
	 * Converts the reported Kbps to bps, or gives -1 when no capabilities are available.
	 */
	private int getLinkUpstreamBandwidthInBps() {
		NetworkCapabilities networkCapabilities = getNetworkCapabilities();

		int upload_speed;

		if (networkCapabilities != null) {
			// Get upload speed
			upload_speed = networkCapabilities.getLinkUpstreamBandwidthKbps() * 1000;
		} else {
			upload_speed = -1;

		}
		return upload_speed;

	}

	private int getLinkDownstreamBandwidthInBps() {
		NetworkCapabilities networkCapabilities = getNetworkCapabilities();
		int download_speed;
		if (networkCapabilities != null) {
			// Get download speed
			download_speed = networkCapabilities.getLinkDownstreamBandwidthKbps() * 1000;
		} else {
			download_speed = -1;
		}
		return download_speed;

	}

	/**
	 * Example: a 1,000,000-byte file is 8,000,000 bits; at 8,000,000 bps up and 16,000,000 bps
	 * down that gives 1 + 0.5 = 1.5 s, then 3.2171 × 1.5 + 208.4525 = 213.27815 s, returned as
	 * 213278.15 ms.
	 */
	public double calculateTimeoutMillis(String inputFilePath) throws IOException {
		double timeout_seconds;
		long file_size = Files.size(Paths.get(inputFilePath));
		EpLog.d("Google Drive", "file size in bytes : " + file_size + " bytes");

		file_size = file_size * 8;
		EpLog.d("Google Drive", "file size in bit : " + file_size + " bit");

		int upload_speed, download_speed;

		upload_speed = getLinkUpstreamBandwidthInBps();
		download_speed = getLinkDownstreamBandwidthInBps();

		EpLog.d("Google Drive", "Upload speed : " + upload_speed + " bps");
		EpLog.d("Google Drive", "Download speed : " + download_speed + " bps");

		timeout_seconds = TIMEOUT_CONSTANT * (((double) file_size / upload_speed) + ((double) file_size / download_speed)) + TIMEOUT_BUFFER;
		double timeout_milliseconds = timeout_seconds * 1000;

		return timeout_milliseconds;
	}

}
