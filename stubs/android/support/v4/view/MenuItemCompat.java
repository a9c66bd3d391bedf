/*
 * Stand-in for the support library's MenuItemCompat: the called member only, on the framework
 * MenuItem; setActionView shows a view in place of the item, or puts the item back for null.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
