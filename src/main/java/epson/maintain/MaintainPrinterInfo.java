/*
 * Holds a printer's status array and per-ink arrays (color code, name, remaining amount, status),
 * each sized for at most 20 inks. Ink getters check the index against the stored ink count before
 * reading. The ink-status constants give the values the ink-status array is compared against.
 */
package epson.maintain;

public class MaintainPrinterInfo {
	//ESCPR Ink status
	public static final int ESCPR_INK_STATUS_LOW	= 1;
	public static final int ESCPR_INK_STATUS_END	= 2;
	public static final int ESCPR_INK_STATUS_NORMAL	= 0;
	public static final int ESCPR_INK_STATUS_NOTPRESENT	= -1;
	public static final int ESCPR_INK_STATUS_FAIL	= -2;
	public static final int ESCPR_INK_STATUS_NOTAVAIL	= -3;
	public static final int ESCPR_INK_STATUS_NOREAD = -4;


	/**
	 * Fixed capacity of each per-ink array, independent of mInkNum.
	 */
	private static final int EPS_INK_NUM			= 20;

	/**
	 * Three-element array; setMStatus swaps in a new reference, so an array fetched earlier with
	 * getMStatus no longer reflects later changes.
	 */
	private int[] mStatus = new int[EPS_STATUS_NUM];
	private int mInkNum;
	private int[] mInkColorCode = new int[EPS_INK_NUM];
	private int[] mInkColorName = new int[EPS_INK_NUM];
	private int[] mInkRemeiningAmount = new int[EPS_INK_NUM];
	private int[] mInkStatus = new int[EPS_INK_NUM];
	private static final int EPS_STATUS_NUM		=	3;
	public int[] getMStatus() {
		return mStatus;
	}


	public void setMStatus(int[] status) {
		this.mStatus = status;
	}


	public int getInkNum() {
		return mInkNum;
	}

	public int getInkCode(int i) {
		// Accepts indexes 0 through mInkNum inclusive; with mInkNum 4, index 5 throws and index 4
		// is read.
		if(i < 0 || i > mInkNum){
			throw new ArrayIndexOutOfBoundsException();
		}
		return mInkColorCode[i];
	}

	public int getInkName(int i) {
		if(i < 0 || i > mInkNum){
			throw new ArrayIndexOutOfBoundsException();
		}
		return mInkColorName[i];
	}

	public int getInkRemainingAmount(int i) {
		
		if(i < 0 || i > mInkNum){
			throw new ArrayIndexOutOfBoundsException();
		}
		// Negative amounts are reported as 0, so a stored -1 reads as 0.
		return mInkRemeiningAmount[i]<0?0:mInkRemeiningAmount[i];
	}

	public int getInkStatus(int i) {
		if(i < 0 || i > mInkNum){
			throw new ArrayIndexOutOfBoundsException();
		}
		// An index past the array length yields ESCPR_INK_STATUS_FAIL instead of a read.
		return i>mInkStatus.length?ESCPR_INK_STATUS_FAIL:mInkStatus[i];
	}
}
