/*
 * Shows the settings list built from the preferences XML resource.
 */
package epson.support.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import epson.print.R;

public class PreferenceSettingFragment extends PreferenceFragmentCompat {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey){
        // Load the preferences from an XML resource

        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
