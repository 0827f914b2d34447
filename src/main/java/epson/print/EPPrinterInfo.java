/*
 * Holds the identity and access details of one printer and saves or restores them as a single JSON
 * object on a file stream. When reading, scannerID is optional and every other key is required.
 */
package epson.print;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EPPrinterInfo implements Serializable {

    /**
     * A fixed value, so Java serialization keeps accepting streams written with this same UID.
     */
    static final long serialVersionUID = -4712510101292698959L;

    public String printerName;
    public String printerID;
    public String printerIP;
    public String printerSerialNo;
    public int printerLocation;
    public String printerEmailAddress;
    public String printerAccessKey;
    public String userDefName;
    public String scannerID;

    /**
     * Every string starts as "", so a freshly built object writes a string value under each key.
     */
    public EPPrinterInfo() {
        printerName         = "";
        printerID           = "";
        printerIP           = "";
        printerSerialNo     = "";
        printerLocation     = 0;
        printerEmailAddress = "";
        printerAccessKey    = "";
        userDefName         = "";
        scannerID           = "";
    }

    public void writeJSON(FileOutputStream out) throws JSONException, IOException {
        JSONObject json = new JSONObject();
        json.put("printerName", printerName);
        json.put("printerID", printerID);
        json.put("printerIP", printerIP);
        // A null serial number is written as "", so readJSON's getString still finds the key
        // later.
        json.put("printerSerialNo", (printerSerialNo != null) ? printerSerialNo : "");
        json.put("printerLocation", printerLocation);
        json.put("printerEmailAddress", printerEmailAddress);
        json.put("printerAccessKey", printerAccessKey);
        json.put("userDefName", userDefName);
        json.put("scannerID", scannerID);
        out.write(json.toString().getBytes());
    }

    public void readJSON(FileInputStream in) throws JSONException, IOException {
        byte[] buf = new byte[in.available()];
        in.read(buf);
        JSONObject json = new JSONObject(new String(buf));
        // getString and getInt throw JSONException when a key is missing; fields assigned before
        // the failing key keep their new values, and the rest keep their old ones.
        printerName = json.getString("printerName");
        printerID = json.getString("printerID");
        printerIP = json.getString("printerIP");
        printerSerialNo = json.getString("printerSerialNo");
        printerLocation = json.getInt("printerLocation");
        printerEmailAddress = json.getString("printerEmailAddress");
        printerAccessKey = json.getString("printerAccessKey");
        userDefName = json.getString("userDefName");

        // JSON without scannerID is still accepted, and the field keeps its current value, which
        // is "" on a new object.
        try {
            scannerID = json.getString("scannerID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
