/*
 * Holds a printer's ink data: a count and two parallel arrays whose entry i gives one ink's color
 * code and remaining amount.
 */
package epson.maintain;

public class InkInfo {
	private static final int EPS_INK_NUM = 20;
	private int mNumber;
	private int[] mColors = new int[EPS_INK_NUM];
	private int[] mRemaining = new int[EPS_INK_NUM];
	
	public InkInfo(int number, int[] colors, int[] remaining) {
		mNumber = number;
		// The given arrays replace the 20-slot defaults by reference, so their length, not
		// EPS_INK_NUM, bounds getColor and getRemaining.
		this.mColors = colors;
		this.mRemaining = remaining;
	}

	public int getColor(int index){
		return mColors[index];
	}
	public int getRemaining(int index){
		return mRemaining[index];
	}
	public int getMNumber() {
		return mNumber;
	}
	public void setMNumber(int mNumber) {
		this.mNumber = mNumber;
	}
	public int[] getMColors() {
		return mColors;
	}
	public void setMColors(int[] mColors) {
		this.mColors = mColors;
	}
	public int[] getMRemaining() {
		return mRemaining;
	}
	public void setMRemaining(int[] mRemaining) {
		this.mRemaining = mRemaining;
	}

	
}
