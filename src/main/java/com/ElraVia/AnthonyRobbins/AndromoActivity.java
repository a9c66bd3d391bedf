/*
 * Shared base for the app's screens. onCreate runs a fixed order: the subclass's setContentView,
 * then, if the subclass enables it, the layout's R.id.toolbar becomes the support action bar with
 * Up shown for detail screens or reachable top-level ones. Up is handled in onOptionsItemSelected:
 * a detail screen finishes to reveal the screen below, and a top-level screen listed by
 * getParentClassNamesArray brings the launcher forward. Two small helper classes answer feature
 * and theme queries from resources.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base class of the app's screens: it sets the subclass's content view, makes R.id.toolbar the
 * action bar when the subclass has one, and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether an app feature is on: a feature is the bool resource of that name.
	 */
	public static class FeatureChecker {
		public boolean isEnabled(Context context, String feature) {
			// getIdentifier yields 0 when no bool resource has that name, so an undeclared feature
			// counts as off instead of throwing.
			int featureId = context.getResources().getIdentifier(feature, "bool", context.getPackageName());
			return (featureId != 0) && context.getResources().getBoolean(featureId);
		}
	} // End of FeatureChecker class ////////////////////////////////////////////

	/**
	 * Answers whether an activity runs under a theme: the name of its theme style holds the theme's
	 * name, as AppTheme.Material holds "material".
	 */
	public static class ThemeHelper {
		public boolean isTheme(Context context, String theme) {
			// The cast means context must be an Activity; resolveThemeId gives 0 for an activity
			// the package manager does not know, which reads as no theme.
			int themeId = ActivityNameResolver.resolveThemeId((Activity) context);
			// Case is ignored on both sides and any substring matches, so the entry name only has
			// to contain the theme's name somewhere.
			return (themeId != 0) &&
				   context.getResources().getResourceEntryName(themeId).toLowerCase().contains(theme.toLowerCase());
		}
	} // End of ThemeHelper class ////////////////////////////////////////////

	/** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Class names, without the package prefix, of the launcher's children. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen goes Up to the screen it was opened from. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/** Whether Up may take a top-level screen back to the launcher. */
	protected abstract boolean isParentReachable();

	/** Told the toolbar's colours once they are known; -1 where a colour is not known. */
	protected void onToolbarSwatchReady(int inverseColor, int regularColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById below, which can find the toolbar only in the layout set
		// here.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A subclass that enables the toolbar but whose layout lacks R.id.toolbar keeps
			// whatever action bar the window already has.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// Shows the arrow in the same two cases that onOptionsItemSelected handles for
					// android.R.id.home.
					actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
				}
			}
		}
	} // End of onCreate() method ////////////////////////////////////////////

	/**
	 * Falls back to the activity title when there is no support action bar, as when the toolbar is
	 * disabled or absent.
	 */
	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
		else {
			setTitle(titleResId);
		}
	} // End of setToolbarTitle() method ////////////////////////////////////////////

	/**
	 * Completes a subclass's onCreateOptionsMenu once it has inflated its items; showMenu is
	 * returned, telling the system whether to show the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
		super.onCreateOptionsMenu(menu);
		return showMenu;
	} // End of onCreateOptionsMenu() method ////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				// The screen it came from is still below it on the back stack.
				finish();
			}
			else if (isParentReachable() &&
					 Arrays.asList(getParentClassNamesArray()).contains(getClass().getSimpleName())) {
				// Up from a top-level screen returns to the launcher that lists it.
				Intent upIntent = new Intent(this, Activity000.class);
				// CLEAR_TOP removes the screens above an existing launcher in the task, so Up does
				// not pile a second launcher on top.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				// This screen finishes as well, so Back from the launcher does not return to it.
				finish();
			}
			// Home is consumed even when neither case applies, so it never reaches the superclass.
			return true;
		}
		return super.onOptionsItemSelected(item);
	} // End of onOptionsItemSelected() method ////////////////////////////////////////////
} // End of AndromoActivity class ////////////////////////////////////////////
