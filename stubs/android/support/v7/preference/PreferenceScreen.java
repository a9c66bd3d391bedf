/*
 * Stand-in for the support library's PreferenceScreen under its shrunk member names: the
 * preferences of one screen; b(key) finds one, l() releases their views.
 */
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    final List<Preference> preferences = new ArrayList<Preference>();

    public Preference b(String key) {
        for (Preference preference : preferences) {
            if (preference.key.equals(key)) {
                return preference;
            }
        }
        return null;
    }

    public void l() {
        for (Preference preference : preferences) {
            preference.unbind();
        }
    }
}
