/*
 * Holds one copy configuration: its copy type, an ordered list of option items and the raw options
 * result received from the printer. RemoteCopyGetOptionTask builds it, and ECopyComponent copies
 * it on bind and hands items out for editing. As a Parcelable it can be passed between Android
 * components; the write and read paths must keep the same field order.
 */
package epson.print.rpcopy.Component.ecopycomponent;

import android.os.Parcel;
import android.os.Parcelable;

import epson.print.rpcopy.Component.eremoteoperation.ERemoteCopy;
import epson.print.rpcopy.Component.eremoteoperation.ERemoteOperation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ECopyOptionContext implements Parcelable {
	public static final Parcelable.Creator<ECopyOptionContext> CREATOR
			= new Parcelable.Creator<ECopyOptionContext>() {
		@Override
		public ECopyOptionContext createFromParcel(Parcel in) {
			return new ECopyOptionContext(in);
		}

		@Override
		public ECopyOptionContext[] newArray(int size) {
			return new ECopyOptionContext[size];
		}
	};
	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written as copy type name, item count, each item, then the result as a
		// string, which is the order the Parcel constructor reads.
		dest.writeString(copyType.name());

		dest.writeInt(optionItems.size());
		for (ECopyOptionItem item : optionItems) {
			dest.writeParcelable(item, 0);
		}

		// The string form is parsed back as a JSONObject by the Parcel constructor.
		dest.writeString(copyOptionsResult.toString());
	}

	ECopyComponent.ECopyType copyType = null;

	ECopyOptionContext() {}
	/**
	 * With a null argument nothing is copied, so copyType stays null and isNull reports true.
	 */
	ECopyOptionContext(ECopyOptionContext context){
		if (context != null) {
			copyType = context.copyType;
			for (ECopyOptionItem item : context.optionItems) {
				optionItems.add(new ECopyOptionItem(item));
			}

			copyOptionsResult = context.copyOptionsResult;
		}
	}
	ECopyOptionContext(Parcel in){
		copyType = ECopyComponent.ECopyType.valueOf(in.readString());

		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			ECopyOptionItem item = (ECopyOptionItem) in.readParcelable(ECopyOptionItem.class.getClassLoader());
			optionItems.add(item);
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(in.readString());
			copyOptionsResult = new ERemoteCopy().new ERemoteCopyOptionsResult(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	ECopyOptionContext(ECopyComponent.ECopyType type) {
		this.copyType = type;
	}

	/**
	 * A null copyType marks a context that holds no real configuration.
	 */
	boolean isNull() {
		return (copyType == null);
	}

	ECopyComponent.ECopyType getCopyType() {
		return copyType;
	}

	ArrayList<ECopyOptionItem> optionItems = new ArrayList<ECopyOptionItem>();
	ArrayList<ECopyOptionItem> getCopyOptionItems() {
		return optionItems;
	}

	/**
	 * Keys are compared by identity, and the first match is returned.
	 */
	ECopyOptionItem getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey key) {
		for (ECopyOptionItem item : optionItems) {
			if (item.key == key) return item;
		}
		return null;
	}

	void add(ECopyOptionItem item) {
		optionItems.add(item);
	}
	/**
	 * Swaps in the new item at the position of the first item with the same key and returns the
	 * old one; if no key matches, the list is unchanged and null is returned.
	 */
	public ECopyOptionItem replace(ECopyOptionItem item) {
		int i = 0;
		for (ECopyOptionItem optionItem : optionItems) {
			if (optionItem.key == item.key) {
				return optionItems.set(i, item);
			}
			i++;
		}
		return null;
	}

	/**
	 * True only when the item exists and its selected choice is neither x_null nor dash.
	 */
	public boolean hasCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey key) {
		boolean hasItem = false;
		ECopyOptionItem item = getCopyOptionItemOf(key);
		if (item != null){
			ERemoteOperation.ERemoteParam param = item.getSelectedChoice().param;
			if (ERemoteOperation.ERemoteParam.x_null.equals(param) == false && ERemoteOperation.ERemoteParam.dash.equals(param) == false){
				hasItem = true;
			}
		}
		return hasItem;
	}

	/**
	 * Only the first item with the same key is compared; if the key is missing, the result is
	 * false.
	 */
	boolean isChanged(ECopyOptionItem optionItem) {
		boolean changed = false;

		for (ECopyOptionItem item : optionItems) {
			if (item.key != optionItem.key) continue;
			if (item.equals(optionItem) == false) {
				changed = true;
			}
			break;
		}

		return changed;
	}

	ERemoteCopy.ERemoteCopyOptionsResult copyOptionsResult;
	void setCopyOptionsResult(ERemoteCopy.ERemoteCopyOptionsResult result) {
		copyOptionsResult = result;
	}

	ERemoteCopy.ERemoteCopyOptionsResult getCopyOptionsResult() {
		return copyOptionsResult;
	}
}
