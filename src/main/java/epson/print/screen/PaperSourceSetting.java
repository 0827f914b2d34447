/*
 * Holds the source, size and type ids of one paper source plus a bSupportESCPR flag, and carries
 * them through a Parcel so lists can travel in a Bundle.
 */
package epson.print.screen;

import android.os.Parcel;
import android.os.Parcelable;

public class PaperSourceSetting implements Parcelable {

	public int	paperSizeId;
	public int	paperSource;
	public int	paperTypeId;
	public boolean bSupportESCPR = true;

	public PaperSourceSetting() {
	}

    /**
     * Reads in the same order writeToParcel writes: source, size, type, then the boxed flag; the
     * two orders must stay matched or values land in the wrong fields.
     */
    private PaperSourceSetting(Parcel in) {
    	this.paperSource	= in.readInt();
        this.paperSizeId	= in.readInt();
        this.paperTypeId	= in.readInt();
        this.bSupportESCPR	= (Boolean)in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(this.paperSource);
    	dest.writeInt(this.paperSizeId);
        dest.writeInt(this.paperTypeId);
    	dest.writeValue(this.bSupportESCPR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares only the three ids and ignores bSupportESCPR. As an overload taking
     * PaperSourceSetting, it is not used by comparisons typed as Object, such as collection
     * lookups.
     */
    public boolean equals(PaperSourceSetting pss) {
    	if (this.paperSizeId != pss.paperSizeId) return false;
    	if (this.paperTypeId != pss.paperTypeId) return false;
    	if (this.paperSource != pss.paperSource) return false;
        return true;
    }

    public static final Parcelable.Creator<PaperSourceSetting> CREATOR = new Parcelable.Creator<PaperSourceSetting>() {
        @Override
		public PaperSourceSetting createFromParcel(Parcel in) {
            return new PaperSourceSetting(in);
        }

        @Override
		public PaperSourceSetting[] newArray(int size) {
            return new PaperSourceSetting[size];
        }
    };

}
