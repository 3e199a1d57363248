package com.mivorio.dev230101.app214458;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service: it loads no ads and fills the banner area with a plain
 * placeholder.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBannerAd(Activity activity, LinearLayout layout) {
        if (layout != null && layout.getChildCount() == 0) {
            final TextView placeholder = new TextView(activity);
            placeholder.setText(R.string.ad_placeholder);
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(0xFFE0E0E0);
            placeholder.setTextColor(0xFF424242);
            placeholder.setPadding(0, 24, 0, 24);
            layout.addView(placeholder);
        }
    }

    static void onRestart() {
    }
}
