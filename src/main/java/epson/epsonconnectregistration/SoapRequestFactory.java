/*
 * Builds SOAP request strings from XML templates in the app assets by replacing placeholder tokens
 * wrapped in percent signs. Each public method loads one template, then substitutes the
 * destination URI and a fresh random UUID. The web-setup set request also fills in the language,
 * an optional auth session element and a key chosen by the staging flag. The authentication
 * request fills in a hex hash of the admin password. Replacement is literal and covers every
 * occurrence, and a token missing from a template has no effect.
 */
package epson.epsonconnectregistration;

import android.content.Context;
import android.net.Uri;

import epson.print.IprintApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class SoapRequestFactory {
    /**
     * Inserted as the printer key; createSetRequestWEBSETUP uses the second one when the staging
     * flag is set.
     */
    private static final String PRINTER_KEY = "YOUR_PRINTER_KEY";
    private static final String PRINTER_KEY2 = "YOUR_STAGING_PRINTER_KEY";

    /**
     * Each token must appear in a template exactly as written for its value to be inserted.
     */
    private static final String TAG_AUTH_SESSION_ID = "%AUTH_SESSION_ID%";
    private static final String TAG_DESTINATION = "%DESTINATION%";
    private static final String TAG_UUID = "%UUID%";
    private static final String TAG_LANG = "%LANG%";
    private static final String TAG_PRINTER_KEY = "%PRINTER_KEY%";
    private static final String TAG_PASS = "%PASS%";
    private static final String TAG_GROUPID = "%GROUPID%";

    private static final String XML_SETREQUEST_WEBSETUP = "soap/setrequest_WEBSETUP.xml";
    private static final String XML_GETREQUEST_WEBSETUP = "soap/getrequest_WEBSETUP.xml";
    private static final String XML_SETREQUEST_AUTHENTICATION = "soap/setrequest_AUTHENTICATION.xml";
    private static final String XML_GETREQUEST = "soap/getrequest.xml";

    /**
     * Only the destination and message UUID are filled in; each call draws a new UUID.
     */
    public static String createGetRequest(Context context, Uri destination) {
        String xml = getXmlTemplate(context, XML_GETREQUEST);
        xml = xml.replace(TAG_DESTINATION, destination.toString());
        xml = xml.replace(TAG_UUID, getUUID());
        return xml;
    }

    public static String createGetRequestWEBSETUP(Context context, Uri destination) {
        String xml = getXmlTemplate(context, XML_GETREQUEST_WEBSETUP);
        xml = xml.replace(TAG_DESTINATION, destination.toString());
        xml = xml.replace(TAG_UUID, getUUID());
        return xml;
    }

    /**
     * The session tag is inserted first, and a null or empty authSessionId just removes that
     * token. lang goes to String.replace, so a null lang throws NullPointerException.
     */
    public static String createSetRequestWEBSETUP(Context context, Uri destination, String lang, String authSessionId) {
        String xml = getXmlTemplate(context, XML_SETREQUEST_WEBSETUP);
        xml = xml.replace(TAG_AUTH_SESSION_ID, createAuthSessionIdTag(authSessionId));
        xml = xml.replace(TAG_DESTINATION, destination.toString());
        xml = xml.replace(TAG_UUID, getUUID());
        xml = xml.replace(TAG_LANG, lang);
        if (IprintApplication.isConnectStaging())
            xml = xml.replace(TAG_PRINTER_KEY, PRINTER_KEY2);
        else
            xml = xml.replace(TAG_PRINTER_KEY, PRINTER_KEY);
        return xml;
    }

    /**
     * The admin password is only sent as a lowercase hex digest: 64 characters with SHA-256 when
     * supportSha256 is true, otherwise 32 characters with MD5.
     */
    public static String createSetRequestAUTHENTICATION(Context context, Uri destination, String adminPass, boolean supportSha256){
        String xml = getXmlTemplate(context, XML_SETREQUEST_AUTHENTICATION);
        String hashtext;
        if (supportSha256)
            hashtext = createSha256Hash(adminPass);
        else
            hashtext = createMd5Hash(adminPass);
        xml = xml.replace(TAG_DESTINATION, destination.toString()).replace(TAG_UUID, getUUID()).replace(TAG_PASS, hashtext);
        return xml;
    }

    /**
     * readLine drops line ends and lines are joined with no separator, so the request becomes one
     * line of XML. A read failure is only printed, and whatever was read so far, possibly an empty
     * string, is returned.
     */
    private static String getXmlTemplate(Context context, String fileName) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        InputStream template = null;
        try{
            template = context.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(template));

            //Reading each line of the xml text file by for loop
            for(String line; (line=reader.readLine())!=null;) {
                sb = sb.append(line);
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (null != template){
                    template.close();
                }
                if (null != reader) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private static String getUUID() {
        // Random version 4 UUID in its 36-character hyphenated form.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    private static String createMd5Hash(String input) {
        String hashtext = "";
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII passwords are hashed in
            // that encoding.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int j = 0; j < digest.length; j++ ){
                // Masking turns the signed byte into 0 to 255 before two-digit hex formatting,
                // e.g. byte -1 gives ff and byte 10 gives 0a.
                hexString.append(String.format("%02x", 0xff & digest[j]));
            }
            hashtext = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashtext;
    }

    private static String createSha256Hash(String input) {
        String hashtext = "";
        try {
            MessageDigest md;
            // Uses the same hex encoding as createMd5Hash, turning 32 digest bytes into 64 hex
            // digits.
            md = MessageDigest.getInstance("SHA-256");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int j = 0; j < digest.length; j++ ){
                hexString.append(String.format("%02x", 0xff & digest[j]));
            }
            hashtext = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashtext;
    }

    private static String createAuthSessionIdTag(String sessionId) {
        // A null or empty id yields an empty string, which leaves the session element out of the
        // request; otherwise the id is wrapped in a d element keyed ijcp:AuthSessionID.
        if (sessionId != null && !sessionId.equals("")) {
            return "<d id=\"ijcp:AuthSessionID\">" + sessionId + "</d>";
        } else {
            return "";
        }
    }
}
