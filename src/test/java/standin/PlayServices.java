/*
 * Robolectric shadow of GoogleApiAvailability whose availability check always reports SUCCESS.
 */
package standin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's Google Play services, which Robolectric lacks: a shadow of GoogleApiAvailability that
 * finds them available, as on a phone that has them. The start and the tests that need it name it in
 * their Robolectric config (shadows = standin.PlayServices.class).
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        // SUCCESS for any context, so code that checks for Play services always takes its
        // available path.
        return ConnectionResult.SUCCESS;
    }
}
