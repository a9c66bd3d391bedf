/*
 * Stand-in for the support library's AppCompatActivity: the framework Activity, with the support
 * members the app calls handed on to their framework twins.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call; AppCompatActivity returns its delegate's one bar.
        return (actionBar != null) ? new ActionBar(actionBar) : null;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}
