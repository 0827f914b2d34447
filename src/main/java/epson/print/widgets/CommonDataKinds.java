/*
 * Wraps one int setting value so it can sit in a list's Vector<Object>.
 */
package epson.print.widgets;

public interface CommonDataKinds {
	public static class PrinterInfo{
		int mValue;
		public PrinterInfo(int value){
			mValue = value;
		}
		public int getValue(){
			return mValue;
		}
	}
}
