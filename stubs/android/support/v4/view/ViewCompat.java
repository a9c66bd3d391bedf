/*
 * Stand-in for the support library's ViewCompat: the called member only, on the framework View;
 * postInvalidateOnAnimation asks for a redraw on the next animation frame, as
 * ScrimInsets*Layout.fitSystemWindows needs after new insets.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
