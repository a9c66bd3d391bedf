/*
 * Stand-in for the support library's ActionBar under its shrunk member names, on the framework
 * action bar: a() shows the bar, b() shows its title, c(b) shows a custom view, a(b) shows the Up
 * arrow, b(b) makes the home button clickable, a(resId) sets the title.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a() {
        actionBar.show();
    }

    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeButtonEnabled) {
        actionBar.setHomeButtonEnabled(homeButtonEnabled);
    }

    public void a(int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
