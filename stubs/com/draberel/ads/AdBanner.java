/*
 * The placeholder starts hidden until show; after destroy, getView returns null and show does
 * nothing.
 */
package com.draberel.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner, which is out of reach here: a plain placeholder view that
 * shows the ad unit id and loads nothing.
 */
public class AdBanner {
    private TextView view;

    AdBanner(Activity activity, String unitId) {
        view = new TextView(activity);
        view.setText("Advertisement (" + unitId + ")");
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        view.setBackgroundColor(Color.LTGRAY);
        view.setVisibility(View.GONE);
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void destroy() {
        view = null;
    }
}
