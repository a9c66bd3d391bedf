/*
 * Stand-in for the support library's PreferenceManager under its shrunk member names:
 * a(context, screen) inflates the app's preference screen, res/xml/podcast_preferences.xml, found
 * by that name since the caller passes no resource; c holds the current screen.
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
    private static final String PREFERENCES_XML = "podcast_preferences";

    /** The context of the screen now shown, which ListPreference.f() reads its value with. */
    static Context context;

    public PreferenceScreen c;

    PreferenceManager(Context context) {
        PreferenceManager.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferenceScreen a(Context context, PreferenceScreen rootPreferences) {
        Resources resources = context.getResources();
        int xmlId = resources.getIdentifier(PREFERENCES_XML, "xml", context.getPackageName());
        PreferenceScreen screen = new PreferenceScreen();
        XmlResourceParser parser = resources.getXml(xmlId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ListPreference".equals(parser.getName())) {
                    screen.preferences.add(new ListPreference(
                            parser.getAttributeValue(ANDROID_NAMESPACE, "key"),
                            resources.getText(parser.getAttributeResourceValue(ANDROID_NAMESPACE, "title", 0)),
                            resources.getTextArray(parser.getAttributeResourceValue(ANDROID_NAMESPACE, "entries", 0)),
                            resources.getTextArray(parser.getAttributeResourceValue(ANDROID_NAMESPACE, "entryValues", 0)),
                            parser.getAttributeValue(ANDROID_NAMESPACE, "defaultValue")));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Unreadable preference screen " + PREFERENCES_XML, e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
