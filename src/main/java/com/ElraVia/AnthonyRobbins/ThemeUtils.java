/*
 * Static helpers that read a resource reference or a text colour from themes, and that force a
 * fixed alpha onto a colour.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads colours out of the app's themes, so the episode screen can tint its controls to match the
 * toolbar.
 */
public class ThemeUtils {
	/** Alpha of the tint: the controls stay a little see-through over their background. */
	private static final int TINT_ALPHA = 0xDF000000;

	/** The resource id that a reference attribute of the context's theme points at, or 0. */
	public static int getAttributeResourceId(Context context, int attr) {
		// A one-attribute array, so the value sits at index 0.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getResourceId(0, 0);
		}
		finally {
			// Recycled in finally, so the array is released even when the read throws.
			values.recycle();
		}
	} // End of getAttributeResourceId() method ////////////////////////////////////////////

	/** The primary text colour of the given theme style, or 0 when the style has none. */
	public static int getThemeColor(Context context, int themeResId) {
		// This overload reads from the given style resource rather than from the context's current
		// theme.
		TypedArray values = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
		try {
			// textColorPrimary is often a colour state list; its default colour is the plain one.
			return values.getColor(0, 0);
		}
		finally {
			values.recycle();
		}
	} // End of getThemeColor() method ////////////////////////////////////////////

	public static int toTintColor(int color) {
		// Keeps the RGB and replaces any alpha: 0xFF336699 becomes 0xDF336699.
		return (color & 0x00FFFFFF) | TINT_ALPHA;
	} // End of toTintColor() method ////////////////////////////////////////////
} // End of ThemeUtils class ////////////////////////////////////////////
