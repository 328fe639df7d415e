/*
 * Shows the watch-side list for choosing a time interval from SignalSettings, and saves the chosen
 * one. onCreate loads settings, turns each interval into its name, hands the names to the adapter
 * and scrolls to the stored index. onClick writes the tapped row's position back as the interval
 * index, saves settings and closes the screen. Row positions match interval indices only because
 * the names are added in the same order getTimeIntervals returns them.
 */
package com.alnenex.signalwatchface;

import android.content.Context;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.TimeInterval;

import java.util.ArrayList;
import java.util.List;

public class SignalWatchfaceConfig extends WearableActivity implements WearableListView.ClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signal_watchface_config);

        // Settings are loaded first because both the row names and the starting scroll position
        // below are read from SignalSettings.
        SignalSettings.loadSettings(this);

        List<String> configData = new ArrayList<>();
        // Names are added in iteration order, so row N of the list corresponds to interval N;
        // onClick depends on this.
        for (TimeInterval timeInterval : SignalSettings.getTimeIntervals()) {
            configData.add(timeInterval.getIntervalName());
        }

        WearableListView listView = findViewById(R.id.wearable_interval_list);

        ConfigAdapter wearableListViewAdapter = new ConfigAdapter(this, configData);

        listView.setAdapter(wearableListViewAdapter);
        listView.setClickListener(this);
        listView.setGreedyTouchMode(true);

        // Starts with the currently stored interval in view, for example index 2 puts the third
        // name in place.
        listView.scrollToPosition(SignalSettings.getTimeIntervalInd());
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The adapter position is used directly as the interval index, so tapping the first row
        // stores 0.
        SignalSettings.setTimeIntervalInd(viewHolder.getAdapterPosition());
        SignalSettings.saveSettings(this);

        finish();
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    private static final class ConfigAdapter extends WearableListView.Adapter {

        private final LayoutInflater mInflater;
        /**
         * Row labels, read by position in onBindViewHolder and sized by getItemCount.
         */
        private List<String> mDataset;

        public ConfigAdapter(Context context, List<String> dataset) {
            mInflater = LayoutInflater.from(context);
            mDataset = dataset;
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(mInflater.inflate(R.layout.config_list_item, null));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder,
                                     int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            itemHolder.itemText.setText(mDataset.get(position));

            // Tags the row view with its position so the position can be read from the view
            // itself.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        public static class ItemViewHolder extends WearableListView.ViewHolder {

            private TextView itemText;

            public ItemViewHolder(View itemView) {
                super(itemView);
                itemText = itemView.findViewById(R.id.list_item_text);
            }
        }

    }

}
