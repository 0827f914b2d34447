/*
 * Exposes the two Pair slots as a string name and value: getName reads first and getValue reads
 * second.
 */
package epson.common.httpclient;

import androidx.core.util.Pair;

public class BasicNameValuePair extends Pair<String, String> {
    public BasicNameValuePair(String name, String value) {
        super(name, value);
    }

    public String getName() {
        return super.first;
    }

    public String getValue() {
        return super.second;
    }
}
