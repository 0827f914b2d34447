/*
 * Holds eight copy settings as public strings with no defaults or checks, so each starts as null.
 */
package epson.print.copy.Component.ecopycomponent;

public class CopyParams {

    public String printDevice;
    public String paperType;
    public String colorMode;
    public String paperSize;
    public String magnification;
    public String density;
    public String copyType;
    public String copyQuality;

}
