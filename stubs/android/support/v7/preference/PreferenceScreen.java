/*
 * Stand-in for the support library's PreferenceScreen: the preferences of one screen; onDetached()
 * releases their views.
 */
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<Preference>();

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            // A keyless preference throws here; the library skips it.
            if (preference.key.contentEquals(key)) {
                return preference;
            }
        }
        return null;
    }

    public void onDetached() {
        for (Preference preference : preferences) {
            preference.unbind();
        }
    }
}
