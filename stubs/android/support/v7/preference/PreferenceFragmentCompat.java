/*
 * Stand-in for the support library's PreferenceFragmentCompat, on the framework Fragment: onCreate
 * sets mPreferenceManager, mStyledContext and mHandler, then calls onCreatePreferences; once the
 * screen is set (mHavePrefs) and the view exists (mInitDone), MSG_BIND_PREFERENCES shows the
 * screen's preferences.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PreferenceFragmentCompat extends Fragment {
    protected static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager mPreferenceManager;
    protected boolean mHavePrefs;
    protected boolean mInitDone;
    protected Context mStyledContext;
    protected Handler mHandler;
    private LinearLayout listView;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself, unthemed; the library wraps it in preferenceTheme and throws when
        // the theme lacks one.
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager(mStyledContext);
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_BIND_PREFERENCES) {
                    bindPreferences();
                }
            }
        };
        // rootKey is always null here; the library takes it from the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain vertical layout holds one view per preference, where the library uses a
        // RecyclerView.
        listView = new LinearLayout(getActivity());
        listView.setOrientation(LinearLayout.VERTICAL);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInitDone = true;
        if (mHavePrefs && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
            mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }
    }

    @Override
    public void onDestroyView() {
        mInitDone = false;
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        if (mPreferenceManager.mPreferenceScreen != null) {
            mPreferenceManager.mPreferenceScreen.onDetached();
        }
        listView = null;
        super.onDestroyView();
    }

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = (mPreferenceManager != null) ? mPreferenceManager.mPreferenceScreen : null;
        return (screen != null) ? screen.findPreference(key) : null;
    }

    private void bindPreferences() {
        if (listView != null && mPreferenceManager.mPreferenceScreen != null) {
            listView.removeAllViews();
            for (Preference preference : mPreferenceManager.mPreferenceScreen.preferences) {
                listView.addView(preference.createView(getActivity()));
            }
        }
    }
}
