/*
 * Passes the given controller to a native scan routine; both native libraries load when the class
 * is initialized.
 */
package epson.print.copy.Component.escandevice;

public class EScanDevice {

	public static native int nativeStartScan(IScanController controller);
	
	static {
        System.loadLibrary("scandocdtct");  
        System.loadLibrary("escandevice");  
                
    }
}
