/*
 * Stand-in for the ad service: ads are a service that is not rebuilt here, so the screens' ad
 * slot stays empty and hidden, and a stopped screen has no ad to stop.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {
    public static void loadAds(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
        loadAd(activity, adLayout);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityStopped(Activity activity) {
    }
}
