/*
 * Names the SOAP fault codes a 400 reply can carry, each paired with the string matched against
 * that reply.
 */
package epson.epsonconnectregistration;

public enum ECSoapFaultStatus {
    ERROR_HTTPS_REQUIRED("wec:HttpsRequired"),
    ERROR_INVALID_AUTH_SESSION_ID("wec:InvalidAuthSessionID");

    private final String value;

    ECSoapFaultStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
