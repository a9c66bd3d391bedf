/*
 * Stand-in for the support library's PreferenceFragmentCompat under its shrunk member names, on
 * the framework Fragment: onCreate sets the preference manager (a_4), the context (d_3) and the
 * handler (e), then calls a(); once the screen is set (b) and the view exists (c_3), message 1 of
 * e shows the screen's preferences. a(key) finds a preference.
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
    protected PreferenceManager a_4;
    protected boolean b;
    protected boolean c_3;
    protected Context d_3;
    protected Handler e;
    private LinearLayout listView;

    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(d_3);
        e = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    bindPreferences();
                }
            }
        };
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new LinearLayout(getActivity());
        listView.setOrientation(LinearLayout.VERTICAL);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        c_3 = true;
        if (b && !e.hasMessages(1)) {
            e.obtainMessage(1).sendToTarget();
        }
    }

    @Override
    public void onDestroyView() {
        c_3 = false;
        e.removeMessages(1);
        if (a_4.c != null) {
            a_4.c.l();
        }
        listView = null;
        super.onDestroyView();
    }

    public Preference a(String key) {
        return (a_4 != null && a_4.c != null) ? a_4.c.b(key) : null;
    }

    private void bindPreferences() {
        if (listView != null && a_4.c != null) {
            listView.removeAllViews();
            for (Preference preference : a_4.c.preferences) {
                listView.addView(preference.createView(getActivity()));
            }
        }
    }
}
