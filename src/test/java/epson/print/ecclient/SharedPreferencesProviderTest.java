/*
 * Stores values through the service's own preferences, reads them back as rows of a content
 * provider query, then writes through the provider's update and reads them again. Each row has a
 * key column and a value column. Integers come back typed, while the boolean comes back as text.
 */
package epson.print.ecclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import epson.provider.SharedPreferencesProvider;

/**
 * The preferences that the print service stores (here the cloud client id) are served by the
 * SharedPreferencesProvider, and what is written through the provider is read back by the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesProviderTest {
    private static final Uri URI = Uri.parse("content://epson.print.provider.SharedPreferences/");

    @Test
    public void providerReturnsWhatTheServiceStored() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application has no client id yet, so loading it gives null.
        assertNull(EpsonConnectAccess.loadClientId(context));

        EpsonConnectAccess.saveClientId(context, "client-42");
        // PrintSetting holds COPIES and PRINT_ALL, which the query returns next to the client id.
        context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE).edit()
                .putInt("COPIES", 3).putBoolean("PRINT_ALL", false).apply();

        Map<String, Object> rows = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // The value column's type decides how it is read: integer columns as Integer and
                // all others as strings, which is why PRINT_ALL is compared with the text false.
                int value = cursor.getColumnIndex("value");
                rows.put(cursor.getString(cursor.getColumnIndex("key")),
                        cursor.getType(value) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getInt(value) : cursor.getString(value));
            }
        }
        assertEquals("client-42", rows.get("PRINTER_CLIENT_ID"));
        assertEquals(3, rows.get("COPIES"));
        assertEquals("false", rows.get("PRINT_ALL"));

        // One update with no selection sets both keys: the client id as text and COPIES as an
        // integer.
        ContentValues values = new ContentValues();
        values.put("PRINTER_CLIENT_ID", "client-43");
        values.put("COPIES", 5);
        context.getContentResolver().update(URI, values, null, null);
        assertEquals("client-43", EpsonConnectAccess.loadClientId(context));
        // Reading COPIES with a default of 1 gives 5, which shows the update reached the stored
        // preferences.
        assertEquals(5, SharedPreferencesProvider.getInstace(context).getInt("COPIES", 1));

        // the app's own screens use the preferences directly
        assertFalse(SharedPreferencesProvider.checkPackageUseSharedPreferencesProvider(context));
    }
}
