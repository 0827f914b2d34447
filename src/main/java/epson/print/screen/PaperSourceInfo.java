/*
 * Polls the current printer in the background for the paper loaded in each source and posts what
 * it finds to a caller's Handler. getInstance keeps one shared object whose constructor
 * initialises the driver. start launches a single polling task; stop cancels the printer search
 * and the task. Each message has what set to NOTIFY_PAPERSOURCEINFO and the list under
 * KEY_PAPERSOURCEINFO, and a null list is posted when polling ends without being cancelled;
 * checkPaperMissmatch compares a print setting with a posted list.
 */
package epson.print.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;

import java.util.ArrayList;

public class PaperSourceInfo {
	private final static String TAG = "PaperSourceInfo";
	public final static int NOTIFY_PAPERSOURCEINFO = 0x64;
	public final static String KEY_PAPERSOURCEINFO = "PAPERSOURCEINFO";

	private static final int EPS_COMM_BID = 2;
	/**
	 * Delay between probes and between paper reads, in milliseconds.
	 */
	private static final long CHECK_INTEVAL = 4 * 1000;

	private PaparInfoTask paparInfoTask = null;

	/**
	 * Created on the first getInstance call; later calls ignore their context.
	 */
	public static PaperSourceInfo instance = null;
	private MaintainPrinter2 mPrinter = MaintainPrinter2.getInstance();

	private PaperSourceInfo(Context context) {
		EpLog.i();
		mPrinter.doInitDriver(context, EPS_COMM_BID);
		return;
	}

	public static PaperSourceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new PaperSourceInfo(context);
		}
		return instance;
	}

	public void start(Context context, Handler paperSourceHander) {
		EPLog.i(TAG, "call start()");
		// Only one task runs at a time: a start before stop is ignored, handler included.
		if (paparInfoTask == null) {
			paparInfoTask = new PaparInfoTask();
			paparInfoTask.execute(context, paperSourceHander);
		}
	}

	public void stop() {
		EPLog.i(TAG, "call stop()");
		if (paparInfoTask != null) {
			mPrinter.doCancelFindPrinter();
			paparInfoTask.cancel(true);
			paparInfoTask = null;
		}
	}

	/**
	 * Reports a mismatch when a source equal to the setting's paper source holds a different size
	 * or type id. Sources other than the setting's, or an empty list, give false.
	 */
	public boolean checkPaperMissmatch(PrintSetting setting, ArrayList<PaperSourceSetting> paperSourceInfo) {
		for (int i = 0; i<paperSourceInfo.size(); i++) {
			if (setting.paperSourceValue == paperSourceInfo.get(i).paperSource) {
				if (   setting.paperSizeValue != paperSourceInfo.get(i).paperSizeId
				    || setting.paperTypeValue != paperSourceInfo.get(i).paperTypeId) {
					return true;
				}
			}
		}
		return false;
	}

	public class PaparInfoTask extends RxAsynctask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			final Context context = (Context) params[0];
			Handler paperSourceHander = (Handler) params[1];

			try {
			MyPrinter curPrinter = MyPrinter.getCurPrinter(context);
			int connectionType = curPrinter.getLocation();
			// Location 1 is polled only without a Wi-Fi Direct printer connection; location 3 always; others never
			boolean shouldPoll;
			if (connectionType == 1) {
				shouldPoll = WiFiDirectManager.getConnectInfo(context, "printer") == null;
			} else {
				shouldPoll = connectionType == 3;
			}
			if (shouldPoll) {
					while (!isCancelled()) {
						// A -1300 result is retried after the check interval; any other non-zero
						// result ends polling.
						int result = mPrinter.doProbePrinter(60, curPrinter.getPrinterId(), curPrinter.getIp(), connectionType);
						if (result == -1300) {
							EPLog.i(TAG, "doProbePrinter() return " + result);
							Thread.sleep(CHECK_INTEVAL);
							continue;
						} else if (result != 0) {
							EPLog.e(TAG, "doProbePrinter() return " + result);
							break;
						}

						result = mPrinter.doSetPrinter();
						if (result != 0) {
							break;
						}

						while (!isCancelled()) {
							// The array holds a status, then a count, then three values per
							// source: paper source, size id, type id. For 2 sources these sit at
							// indexes 2..4 and 5..7.
							int[] paperInfo = mPrinter.getPaperInfo();
							if (paperInfo == null) {
								EPLog.e(TAG, "getPaperInfo() return null");
								break;
							}
							// -1100 is logged and read again after the interval, without posting a
							// list.
							if (paperInfo[0] == -1100) {
								EPLog.i(TAG, "getPaperInfo() return " + paperInfo[0]);
							} else if (paperInfo[0] != 0) {
								EPLog.e(TAG, "getPaperInfo() return " + paperInfo[0]);
								break;
							} else {
								int number = paperInfo[1];
								EPLog.i(TAG, "getPaperInfo() number = " + paperInfo[1]);
								if (number < 1) {
									break;
								}

								ArrayList<PaperSourceSetting> paperSourceInfo = new ArrayList<>();
								for (int i = 0; i < number; i++) {
									PaperSourceSetting pss = new PaperSourceSetting();
									pss.paperSource = paperInfo[i*3 + 2];
									pss.paperSizeId = paperInfo[i*3 + 3];
									pss.paperTypeId = paperInfo[i*3 + 4];
									paperSourceInfo.add(pss);
								}

								Bundle data = new Bundle();
								data.putParcelableArrayList(KEY_PAPERSOURCEINFO, paperSourceInfo);
								Message msg = new Message();
								msg.what = NOTIFY_PAPERSOURCEINFO;
								msg.setData(data);
								paperSourceHander.sendMessage(msg);

							}
							Thread.sleep(CHECK_INTEVAL);
						}
						// Leaves the probe loop once paper reading stops, so the printer is not
						// probed again.
						break;
					}
				}
			} catch (InterruptedException ex) {
			}

			// Any end that is not a cancel, including a failed probe or an interrupted sleep,
			// posts a null list to mark that polling has stopped.
			if (!isCancelled()) {
				Bundle data = new Bundle();
				data.putParcelableArrayList(KEY_PAPERSOURCEINFO, null);
				Message msg = new Message();
				msg.what = NOTIFY_PAPERSOURCEINFO;
				msg.setData(data);
				paperSourceHander.sendMessage(msg);
			}

			return null;
		}
	}
}
