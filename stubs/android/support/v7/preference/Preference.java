/*
 * Stand-in for the support library's Preference: a preference with a key, a title and a summary,
 * shown as two lines of text.
 */
package android.support.v7.preference;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private TextView summaryView;

    Preference(String key, CharSequence title) {
        this.key = key;
        this.title = title;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    /** Builds the view that shows this preference; a click goes to onClick. */
    View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 24);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        summaryView = new TextView(context);
        summaryView.setText(summary);
        layout.addView(titleView);
        layout.addView(summaryView);
        // A click only reaches onClick; the library's Preference also checks isEnabled and calls
        // the click listener and the intent.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Preference.this.onClick(view.getContext());
            }
        });
        return layout;
    }

    void onClick(Context context) {
    }

    void unbind() {
        summaryView = null;
    }
}
