/*
 * Stand-in for the support library's MenuItemCompat under its shrunk member names: b(item) shows
 * an indeterminate progress spinner in place of a menu item while a page loads, a(item) puts the
 * item back.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    public static MenuItem b(MenuItem item) {
        // A menu item hands out no context, so the spinner is made from a throwaway action view
        // that the item inflates in its menu's context.
        item.setActionView(android.R.layout.simple_list_item_1);
        return item.setActionView(new ProgressBar(item.getActionView().getContext()));
    }
}
