/*
 * Shows the welcome layout while a background thread migrates stored data. It converts remote
 * printer data when a check reports it present, then converts logger data. After that it waits
 * about one second, opens IprintHome and finishes.
 */
package epson.print;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.epson.iprint.prtlogger.PrintLogger;

public class WellcomeScreenActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome);
		
		Thread welcomeThread = new Thread(){
			
			int wait = 0;
			
			@Override
			public void run(){
				// Any exception is swallowed, and the finally block still launches IprintHome, so
				// startup continues even if conversion fails.
				try {
					super.run();
					if (EPPrinterManager.checkV3RemotePrinterData(WellcomeScreenActivity.this)) {
						 EPPrinterManager.convertV3RemotePrinter(WellcomeScreenActivity.this);
					}
					PrintLogger.convertData(WellcomeScreenActivity.this);
					
					// Ten 100 ms sleeps add at least 1000 ms after the conversions finish.
					while(wait < 1000){
						sleep(100);
						wait += 100;
					}
				} catch(Exception e){
					
				} finally {
					
					
					Intent i = new Intent(WellcomeScreenActivity.this, IprintHome.class);
					startActivity(i);
					finish();
				}
			}
		};
		
		welcomeThread.start();
	}
}
