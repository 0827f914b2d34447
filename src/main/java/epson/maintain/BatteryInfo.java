package epson.maintain;

/**
 * The printer's power source and batteries, filled by the library's getBatteryInfo.
 * powerSourceType is -1 when the printer has no battery; number batteries follow, each with a
 * state and a remaining charge in percent.
 */
public class BatteryInfo {
    public int powerSourceType;
    public int number;
    public int[] batteryState = new int[0];
    public int[] batteryRemain = new int[0];
}
