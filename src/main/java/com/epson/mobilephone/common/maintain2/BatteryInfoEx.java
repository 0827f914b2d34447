/*
 * Makes BatteryInfo Parcelable by writing its four fields in a fixed order and reading them back
 * in the same order.
 */
package com.epson.mobilephone.common.maintain2;

import android.os.Parcel;
import android.os.Parcelable;

import epson.maintain.BatteryInfo;

/**
 * BatteryInfo as MaintainPrinter2 fills it; Parcelable, since MaintainActivity hands it from its
 * status thread to the screen in a Bundle.
 */
public class BatteryInfoEx extends BatteryInfo implements Parcelable {

    public BatteryInfoEx() {
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them: power source,
     * number, state array, remain array. Changing one side without the other corrupts the
     * unparcelled object.
     */
    protected BatteryInfoEx(Parcel in) {
        powerSourceType = in.readInt();
        number = in.readInt();
        batteryState = in.createIntArray();
        // An array that was null when written by writeIntArray comes back as null here.
        batteryRemain = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(powerSourceType);
        dest.writeInt(number);
        dest.writeIntArray(batteryState);
        dest.writeIntArray(batteryRemain);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatteryInfoEx> CREATOR = new Creator<BatteryInfoEx>() {
        @Override
        public BatteryInfoEx createFromParcel(Parcel in) {
            return new BatteryInfoEx(in);
        }

        @Override
        public BatteryInfoEx[] newArray(int size) {
            return new BatteryInfoEx[size];
        }
    };
}
