/*
 * Stand-in for the support library's PreferenceManager: inflateFromResource reads the list
 * preferences of a preference screen's XML; mPreferenceScreen holds the current screen.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    /** The context of the screen now shown, which ListPreference.getEntry() reads its value with. */
    static Context context;

    public PreferenceScreen mPreferenceScreen;

    PreferenceManager(Context context) {
        PreferenceManager.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only ListPreference tags become preferences, other tags are skipped, and rootPreferences is
     * ignored; the library inflates every preference and merges into rootPreferences.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlId, PreferenceScreen rootPreferences) {
        Resources resources = context.getResources();
        PreferenceScreen screen = new PreferenceScreen();
        XmlResourceParser parser = resources.getXml(xmlId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ListPreference".equals(parser.getName())) {
                    // A title written as literal text has no resource id, so 0 is looked up here;
                    // the library accepts literal titles.
                    screen.preferences.add(new ListPreference(
                            parser.getAttributeValue(ANDROID_NAMESPACE, "key"),
                            resources.getText(parser.getAttributeResourceValue(ANDROID_NAMESPACE, "title", 0)),
                            resources.getTextArray(parser.getAttributeResourceValue(ANDROID_NAMESPACE, "entries", 0)),
                            resources.getTextArray(parser.getAttributeResourceValue(ANDROID_NAMESPACE, "entryValues", 0)),
                            parser.getAttributeValue(ANDROID_NAMESPACE, "defaultValue")));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Unreadable preference screen " + resources.getResourceName(xmlId), e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
