package com.ElraVia.AnthonyRobbins;

import android.content.Context;

// SKELETON: signatures only, to be written for real.
public class ThemeUtils {
	public static int getAttributeResourceId(Context context, int attr) { return 0; }
	public static int getThemeColor(Context context, int themeResId) { return 0; }
	public static int toTintColor(int color) { return color; }
}
