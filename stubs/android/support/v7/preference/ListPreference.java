/*
 * Stand-in for the support library's ListPreference: getEntry() is the entry (label) of the
 * current value; a click offers the entries and stores the chosen value in
 * the default SharedPreferences, which tells their listeners.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Arrays;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(String key, CharSequence title, CharSequence[] entries,
                   CharSequence[] entryValues, String defaultValue) {
        super(key, title);
        this.entries = entries;
        this.entryValues = entryValues;
        this.defaultValue = defaultValue;
    }

    private int valueIndex(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        return Arrays.asList(entryValues).indexOf(value);
    }

    public CharSequence getEntry() {
        int index = valueIndex(PreferenceManager.context);
        // A value that is not among the entries gives an empty string here; the library's getEntry
        // gives null.
        return (index >= 0) ? entries[index] : "";
    }

    @Override
    void onClick(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(context), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the choice straight to SharedPreferences, with no change listener
                        // called first as in the library.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putString(key, entryValues[which].toString());
                        editor.apply();
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
