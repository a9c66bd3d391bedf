/*
 * Inflates the preference screen by hand in onCreatePreferences and keeps a reference to the play
 * mode list. Between onResume and onPause it listens to the default shared preferences, so any
 * list preference changed on screen shows its chosen entry as its summary. Registration in
 * onResume and removal in onPause must stay paired, so the listener is never left attached while
 * the fragment is paused.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * This fragment shows the podcast preferences and keeps the summary of each
 * list preference in step with its value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	 									 implements
	 						SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Assigned in onCreatePreferences and used in onResume, so onCreatePreferences must run before
	 * onResume.
	 */
	private ListPreference playModePreference;
	
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The inflation below works directly on the manager's fields, so it cannot run before the
		// base class has created the manager.
		if (this.mPreferenceManager == null)
			throw new RuntimeException("This should be called after super.onCreate.");
		
          // The current screen is passed as the root, so when one already exists the inflated
          // preferences are merged into it.
          PreferenceScreen prefScreen = 
        		           mPreferenceManager.inflateFromResource(mStyledContext, 
        						  						  R.xml.podcast_preferences, this.mPreferenceManager.mPreferenceScreen);
          //Install the inflated screen and schedule binding it.
          if (prefScreen != mPreferenceManager.mPreferenceScreen) {
              if (mPreferenceManager.mPreferenceScreen != null) {
            	  // The outgoing screen is detached before it is replaced, so it stops taking part
            	  // once the new screen is installed.
            	  mPreferenceManager.mPreferenceScreen.onDetached();
              }
              
              mPreferenceManager.mPreferenceScreen = prefScreen;
          
		
	           if (prefScreen != null) {
	              mHavePrefs = true;
	              // A bind is posted only after initial setup is done and only if no bind message
	              // is already waiting, so repeated calls never queue duplicate binds.
	              if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
	                  mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
	              }
	           }
          }
          
          playModePreference = 
        		  (ListPreference) mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
          
	} // End of onCreatePreferences() method /////////////////////////////////////////////
	
	@Override
    public void onPause() {
        super.onPause();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
		  sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
    } // End of onPause() method ////////////////////////////////////////
	
	@Override
    public void onResume() {
        super.onResume();

		// The summary starts as the label of the saved value, and onSharedPreferenceChanged keeps
		// it current after that.
		playModePreference.setSummary(
				playModePreference.getEntry().toString());

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
		  sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
    } // End of onResume() method ////////////////////////////////////////	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key with no preference on this screen gives null, which fails the instanceof test and
		// is ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = 
					(ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	} // End of onSharedPreferenceChanged() method //////////////////////////////////
} // End of PodcastPreferencesFragment class ////////////////////////////////////////////////
