/*
 * Two lookup helpers used by the screens: one asks the package manager for an activity's theme
 * resource, the other turns a position in activity_000_classes into a display title through a
 * string resource named after the class.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names and themes of the app's screens.
 */
public class ActivityNameResolver {
	/**
	 * @return the theme resource of the activity: its own, else the application's; 0 when the
	 *         package manager does not know the activity.
	 */
	public static int resolveThemeId(Activity activity) {
		try {
			// getThemeResource gives the activity's own theme when it declares one, else the
			// application's; callers such as ThemeHelper read the 0 from the catch as no theme.
			return activity.getPackageManager()
						   .getActivityInfo(activity.getComponentName(), 0)
						   .getThemeResource();
		}
		catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	} // End of resolveThemeId() method ////////////////////////////////////////////

	/**
	 * @return the title of the index-th screen of activity_000_classes, its <name>_activity_title
	 *         string; empty outside the list.
	 */
	public static String getActivityName(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// Negative and too-large indexes give an empty title rather than throwing.
		if ((index < 0) || (index >= classNames.length)) {
			return "";
		}
		// getIdentifier returns 0 when no string of that name exists, for example no
		// "Activity001_activity_title", and the bare class name is then the title.
		int titleId = context.getResources().getIdentifier(classNames[index] + "_activity_title",
														   "string", context.getPackageName());
		return (titleId != 0) ? context.getString(titleId) : classNames[index];
	} // End of getActivityName() method ////////////////////////////////////////////
} // End of ActivityNameResolver class ////////////////////////////////////////////
