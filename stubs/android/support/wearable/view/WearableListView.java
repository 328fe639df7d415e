/*
 * Stand-in for the wearable support library's WearableListView, which no registry here serves:
 * a vertical list on the served RecyclerView. A tap on a row reaches the ClickListener with that
 * row's holder, and after each layout or scroll the row nearest the middle hears
 * onCenterPosition and the others onNonCenterPosition.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's WearableListView, this list does not snap the nearest row to the centre
 * after a scroll.
 */
public class WearableListView extends RecyclerView {
    private ClickListener mClickListener;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View row) {
                        if (mClickListener != null) {
                            mClickListener.onClick((ViewHolder) getChildViewHolder(row));
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * On a watch this lets the list take whole swipes; there is no such touch handling here.
     */
    public void setGreedyTouchMode(boolean greedy) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        notifyCenterProximity();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        notifyCenterProximity();
    }

    private void notifyCenterProximity() {
        View centerRow = null;
        for (int ind = 0; ind < getChildCount(); ind++) {
            View row = getChildAt(ind);
            if (centerRow == null || distanceToCenter(row) < distanceToCenter(centerRow)) centerRow = row;
        }
        for (int ind = 0; ind < getChildCount(); ind++) {
            View row = getChildAt(ind);
            if (row instanceof OnCenterProximityListener) {
                if (row == centerRow) ((OnCenterProximityListener) row).onCenterPosition(false);
                else ((OnCenterProximityListener) row).onNonCenterPosition(false);
            }
        }
    }

    private int distanceToCenter(View row) {
        return Math.abs((row.getTop() + row.getBottom()) / 2 - getHeight() / 2);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * This stub never calls onTopEmptyRegionClick, whereas the library's list calls it on a tap
     * above the first row.
     */
    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }
}
