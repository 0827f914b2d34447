/*
 * A sink for debug result text that can also start an Android Intent.
 */
package epson.print.ecclient;

import android.content.Intent;

public interface DebugDisplay {
	public void addResText(String resText);
	public void startActivity(Intent intent);
}
