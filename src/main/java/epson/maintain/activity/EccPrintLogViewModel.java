/*
 * Holds the error dialog's {title, message} pair between show_message_and_finish and showDialog.
 */
package epson.maintain.activity;

import androidx.lifecycle.ViewModel;

public class EccPrintLogViewModel extends ViewModel {
	private String[] mTitleAndMessage;

	protected void setTitleAndMessage(String[] data){
		mTitleAndMessage = data;
	}

	protected String[] getTitleAndMessage(){
		return mTitleAndMessage;
	}
}
