/*
 * Lets charset lookups accept names spelled with '_' where the JVM expects '-', by retrying the
 * dashed spelling through the standard Charset lookup.
 */
package standin;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Android's charset name matching, which the JVM under Robolectric lacks: Android looks charset
 * names up through ICU, which ignores '_' and '-', so a name such as "UTF_8" (what the
 * registration's SOAP code gets from android.util.Xml.Encoding.UTF_8.name()) is UTF-8 there.
 * Registered for the tests and the start in META-INF/services.
 */
public class AndroidCharsetNames extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        // The provider lists no charsets of its own, so it adds nothing to
        // Charset.availableCharsets and only answers lookups by name.
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String dashed = name.replace('_', '-');
        // A name with no '_' returns null at once; otherwise Charset.isSupported(dashed) would
        // call back into this provider with the same name and never end. Example: "UTF_8" becomes
        // "UTF-8", which is supported, so UTF-8 is returned; "FOO" gives null.
        return !dashed.equals(name) && Charset.isSupported(dashed) ? Charset.forName(dashed) : null;
    }
}
