package epson.common.printer_login;

/**
 * A printer's saved login: its serial number and administrator password.
 */
public class PrinterLoginModel {
    private String serialNumber;
    private String password;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
