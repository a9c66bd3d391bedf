/*
 * Stand-in for the support library's ViewCompat under its shrunk name r: c(View) asks for a redraw
 * on the next animation frame, as ScrimInsets*Layout.fitSystemWindows needs after new insets.
 */
package android.support.v4.view;

import android.view.View;

public class r {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
