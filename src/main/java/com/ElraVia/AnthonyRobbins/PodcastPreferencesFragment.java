package com.ElraVia.AnthonyRobbins;

import android.content.SharedPreferences;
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
	 * Assigned in a() and used in onResume, so a() must run before onResume.
	 */
	private ListPreference playModePreference;
	
	@Override
	public final void a() {
		if (this.a_4 == null)
			throw new RuntimeException("This should be called after super.onCreate.");
		
          PreferenceScreen prefScreen = 
        		           a_4.a(d_3, 
        						  						  this.a_4.c);
          //Install the inflated screen and schedule binding it.
          if (prefScreen != a_4.c) {
              if (a_4.c != null) {
            	  a_4.c.l();
              }
              
              a_4.c = prefScreen;
              boolean result = true;
          
		
	           if (result && prefScreen != null) {
	              b = true;
	              if (c_3 && !e.hasMessages(1)) {
	                  e.obtainMessage(1).sendToTarget();
	              }
	           }
          }
          
          // The key must match the one PodcastPreferences.getPlayMode reads. The cast throws if
          // that preference is not a ListPreference.
          playModePreference = 
        		  (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
          
	} // End of a() method /////////////////////////////////////////////
	
	@Override
    public void onPause() {
        super.onPause();

		// Unregistering here balances the registration in onResume, so changes are handled only
		// while this fragment is resumed.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
		  sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
    } // End of onPause() method ////////////////////////////////////////
	
	@Override
    public void onResume() {
        super.onResume();

		playModePreference.a(
				(CharSequence) playModePreference.f().toString());

		// Registered after the refresh above, so a value changed while paused is still shown on
		// return.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
		  sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
    } // End of onResume() method ////////////////////////////////////////	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = a(key);
		// A null result or a non-list preference fails instanceof and is ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = 
					(ListPreference) preference;
			preference.a(listPreference.f());
		}
	} // End of onSharedPreferenceChanged() method //////////////////////////////////
} // End of PodcastPreferencesFragment class ////////////////////////////////////////////////
