/*
 * Holds the repeat copy settings as plain strings, one public field per setting, with no behaviour
 * of its own.
 */
package epson.print.rpcopy.Component.ecopycomponent;

public class RepeatCopyAnalyticsParams {
    public String XCutLine;

    public String XCutLineStyle;

    public String XCutLineWeight;

    public String colorMode;

    public String copyQuality;

    public String density;

    public String paperSize;

    public String paperType;

    public String printDevice;

    public String removeBackground;

    public String repeatLayout;
}
