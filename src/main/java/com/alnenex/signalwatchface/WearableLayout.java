/*
 * Row layout that restyles its children when the list reports whether the row sits at the center.
 * At the center, text gets the primary color at full scale and images full opacity and scale. Away
 * from the center, text turns secondary gray at 0.8 scale and images drop to 0.7 alpha at 0.8
 * scale. processLayout applies this through nested groups, and the animate flag is not used.
 */
package com.alnenex.signalwatchface;

import android.content.Context;
import android.graphics.Color;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WearableLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    /**
     * Text color for the centered row; secondaryColor is used for every other row.
     */
    private int primaryColor = Color.WHITE;
    private int secondaryColor = Color.LTGRAY;

    public WearableLayout(Context context) {
        this(context, null);
    }

    public WearableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableLayout(Context context,
                          AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onCenterPosition(boolean animate) {
        processLayout(this, primaryColor,1.0f,1.0f,1.0f);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        // Alpha 0.7 reaches image views only, while the 0.8 scale applies to both text and images.
        processLayout(this, secondaryColor,0.7f,0.8f,0.8f);
    }

    /**
     * Color affects only TextViews and alpha only ImageViews; other non-group views are left as
     * they are.
     */
    private void processLayout(ViewGroup layout,int color,float alpha, float scaleX, float scaleY) {
        int childCount = layout.getChildCount();
        for (int ind=0;ind<childCount;ind++) {
            View view = layout.getChildAt(ind);
            // TextView is checked first, so any TextView subclass is treated as text even if it
            // also matches a later branch.
            if (view instanceof TextView) {
                TextView textView = (TextView)view;
                textView.setTextColor(color);
                textView.setScaleX(scaleX);
                textView.setScaleY(scaleY);
            } else if (view instanceof ImageView) {
                view.setAlpha(alpha);
                view.setScaleX(scaleX);
                view.setScaleY(scaleY);
            } else if (view instanceof ViewGroup) {
                // Recurses into nested groups so that text and images at any depth are styled the
                // same way.
                processLayout((ViewGroup)view,color,alpha,scaleX,scaleY);
            }
        }
    }

}
