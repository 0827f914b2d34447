/*
 * Holds the state for one copy operation: its copy type, an ordered list of option items looked up
 * by key, and the options result from the remote copy interface. Contexts are copied item by item
 * before being shared or edited. They can be written to an Android Parcel and rebuilt from it,
 * with the result carried as JSON text. A null copy type marks an empty context.
 */
package epson.print.copy.Component.ecopycomponent;

import android.os.Parcel;
import android.os.Parcelable;

import epson.print.copy.Component.eremoteoperation.ERemoteCopy;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * コピーへの動作にかかるコンテキスト情報集合
 * @see ECopyOptionItem
 *
 */
public class ECopyOptionContext implements Parcelable {
    ECopyComponent.ECopyType copyType;
    ArrayList<ECopyOptionItem> optionItems = new ArrayList<>();
    /**
     * The copy constructor shares this object rather than copying it, so copies of a context point
     * to the same result.
     */
    ERemoteCopy.ERemoteCopyOptionsResult copyOptionsResult;


    ECopyOptionContext() {
        this.copyType = null;
    }

    ECopyOptionContext(ECopyComponent.ECopyType copyType) {
        this.copyType = copyType;
    }

    ECopyOptionContext(ECopyOptionContext context) {
        // A null source gives an empty context with a null type and no items.
        this.copyType = null;
        if (context != null) {
            this.copyType = context.copyType;
            for (ECopyOptionItem item : context.optionItems) {
                this.optionItems.add(new ECopyOptionItem(item));
            }
            this.copyOptionsResult = context.copyOptionsResult;
        }
    }

    ECopyOptionContext(Parcel in) {
        // Reads in the same order writeToParcel writes: type name, item count, each item, and then
        // the result as a JSON string; valueOf throws if the name matches no constant.
        this.copyType = ECopyComponent.ECopyType.valueOf(in.readString());
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            ECopyOptionItem item =  in.readParcelable(ECopyOptionItem.class.getClassLoader());
            this.optionItems.add(item);
        }

        JSONObject copyOptionsRequest = null;
        String optionString = in.readString();
        try {
            copyOptionsRequest = new JSONObject(optionString);
            this.copyOptionsResult = (new ERemoteCopy()).new ERemoteCopyOptionsResult(copyOptionsRequest);
        } catch (JSONException e) {
            // On bad JSON the result stays null while the type and items are kept.
            e.printStackTrace();
        }
    }

    public static final Creator<ECopyOptionContext> CREATOR = new Creator<ECopyOptionContext>() {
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Needs a non-null copy type and result, since both are dereferenced here and below.
        dest.writeString(this.copyType.name());
        dest.writeInt(this.optionItems.size());
        for (ECopyOptionItem item : optionItems) {
            dest.writeParcelable(item, 0);
        }

        dest.writeString(copyOptionsResult.toString());

    }

    boolean isNull() {
        return this.copyType == null;
    }

    ECopyComponent.ECopyType getCopyType() {
        return this.copyType;
    }

    ArrayList<ECopyOptionItem> getCopyOptionItems()
    {
        // Returns the live list, so changes made through it alter this context.
        return this.optionItems;
    }

    ECopyOptionItem getCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey key) {
        for (ECopyOptionItem item : this.optionItems) {
            // Keys compare by identity as enum constants; the first match wins, and null means no
            // item has the key.
            if (item.key == key) {
                return item;
            }
        }

        return null;
    }

    void add(ECopyOptionItem item) {
        this.optionItems.add(item);
    }

    public ECopyOptionItem replace(ECopyOptionItem item) {
        int index = 0;
        for (ECopyOptionItem item1 : this.optionItems) {
            if (item1.key == item.key) {
                // Puts the new item at the position of the first item with the same key and
                // returns the old one; if no item matches, nothing is added and null comes back.
                return this.optionItems.set(index, item);
            }

            index++;
        }

        return null;
    }

    boolean isChanged(ECopyOptionItem option) {
        for (ECopyOptionItem item : this.optionItems) {
            if (item.key == option.key) {
                // Reports whether the stored item with the same key differs by equals; a key that
                // is not present counts as unchanged.
                return !(item.equals(option));
           }
        }
        return false;
    }

    void setCopyOptionsResult(ERemoteCopy.ERemoteCopyOptionsResult result) {
        this.copyOptionsResult = result;
    }

    ERemoteCopy.ERemoteCopyOptionsResult getCopyOptionsResult() {
        return this.copyOptionsResult;
    }
}
