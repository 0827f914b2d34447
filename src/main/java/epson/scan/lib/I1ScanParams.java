/*
 * Holds I/1 scan parameters as public mutable fields, with no behavior.
 */
package epson.scan.lib;

public class I1ScanParams {
    public int inputDevice;
    public int colorType;
    public int resolution;
    public int twoSide;
    public int gamma;
    public int brightness;
    public boolean scanContinueFlag;
}
