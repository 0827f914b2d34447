/*
 * Reads a SOAP config-data response with a namespace-aware pull parser and keeps the values of one
 * named group in a map that subclasses and callers query afterwards. The group id given to the
 * constructor selects which Group element counts. Text of each d element inside that group is
 * stored under the d element's id. Text that appears once a Subcode element has opened is stored
 * under the current tag name so fault values can be checked. parseXml must run before getValue,
 * getRetVal or isSoapFaultError, and each call discards the results of the previous one.
 */
package epson.epsonconnectregistration;

import android.util.Xml;

import com.epson.mobilephone.common.EpLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SoapConfigDataParser {
    private static final String SCHEMA = "http://schemas.epson.net/ws/2008/07/config-data";  // xmlns for Group
    /**
     * Prefix joined with a colon to the group id and to lookup names, matching ids written as
     * prefix:name in the response.
     */
    private static final String NAMESPACE = "ijcp";  // namespace for id
    private static final String TAG = "SoapConfigDataParser";

    private static final String ELEMENT_DATA = "Data";
    private static final String ELEMENT_GROUP = "Group";
    private static final String ELEMENT_RETURN = "return";
    private static final String ELEMENT_ID = "id";
    private static final String ELEMENT_D = "d";
    private static final String ELEMENT_SUBCODE = "Subcode";

    private String groupId;
    private boolean ret = false;
    /**
     * Filled by parseXml and read by getValue and isSoapFaultError; a later entry with the same
     * key replaces an earlier one.
     */
    private HashMap<String, String> valueMap;

    public SoapConfigDataParser(String groupId) {
        this.groupId = groupId;
        this.valueMap = new HashMap<>();
    }

    public String getGroupId() {
        return groupId;
    }

    public void parseXml(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser xmlPullParser = parserFactory.newPullParser();

        // Rewinds the stream to its mark so an already read stream can be parsed again; a stream
        // that does not support reset throws IOException here.
        inputStream.reset();

        ret = false;
        valueMap.clear();
        xmlPullParser.setInput(inputStream, Xml.Encoding.UTF_8.name());
        int eventType = xmlPullParser.getEventType();
        String currentTag = "";
        // isBodyValid is true only inside the matching Group and isGroupValid only after a Subcode
        // start tag; a Group end tag sets both back to false.
        boolean isBodyValid = false;
        boolean isGroupValid = false;
        String valueName = null;
        while (eventType  != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                EpLog.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                // With namespace awareness on, getName gives the local name, so prefixed elements
                // still match these names.
                currentTag = xmlPullParser.getName();
                if(ELEMENT_DATA.equals(currentTag)) {
                    // ignore this.
                } else if (ELEMENT_GROUP.equals(currentTag)) {
                    String id = xmlPullParser.getAttributeValue(null, ELEMENT_ID);
                    // Example: with group id WEBSETUPDataInfo only a Group whose id attribute
                    // reads ijcp:WEBSETUPDataInfo is accepted; other groups are logged and their d
                    // values are ignored.
                    if (id.equals(NAMESPACE + ":" + groupId)) {
                        // A missing return attribute, or any text other than true in any letter
                        // case, leaves ret false.
                        ret = Boolean.parseBoolean(xmlPullParser.getAttributeValue(null, ELEMENT_RETURN));
                        isBodyValid = true;
                    } else {
                        EpLog.d(TAG, "Unexpected group" + id);
                    }
                } else if (ELEMENT_D.equals(currentTag)) {
                    // The id is kept only until the next end tag, so only text directly after the
                    // d start tag is stored for it.
                    valueName = xmlPullParser.getAttributeValue(null, ELEMENT_ID);
                } else if (ELEMENT_SUBCODE.equals(currentTag)) {
                    isGroupValid = true;
                } else {
                    EpLog.w(TAG, "Unknown tag " + xmlPullParser.getName());
                }
            } else if(eventType == XmlPullParser.END_TAG) {
                String tag = xmlPullParser.getName();
                EpLog.d(TAG, "End tag " + tag);
                if (ELEMENT_GROUP.equals(tag)) {
                    isBodyValid = false;
                    isGroupValid = false;
                }
                // Cleared on every end tag so whitespace between d elements or after a Subcode
                // child is not stored as a value.
                valueName = null;
                currentTag = "";
            } else if (eventType == XmlPullParser.TEXT) {
                String value = xmlPullParser.getText();
                // Data values take priority over fault text, and the key keeps its prefix, e.g.
                // ijcp:Version.
                if (isBodyValid && valueName != null && value != null) {
                    valueMap.put(valueName, value);
                    EpLog.d(TAG, "Data = " + valueName + " : " + value);
                } else if (isGroupValid && value != null) {
                    // special case. When error case
                    valueMap.put(currentTag, value);
                }
            }
            eventType = xmlPullParser.next();
        }
        EpLog.d(TAG, "End document");
    }

    public String getValue(String name) {
        // Adds the prefix, so getValue("Version") reads the entry stored for ijcp:Version; the
        // result is null when the response had no such d element.
        return valueMap.get(NAMESPACE + ":" + name);
    }

    public boolean getRetVal() {
        return ret;
    }

    public boolean isSoapFaultError(ECSoapFaultStatus status) {
        // Reads text captured under a Value element after a Subcode opened; when none was
        // captured, value is null and the result is false.
        String value = valueMap.get("Value");
        return status.getValue().equals(value);
    }
}
