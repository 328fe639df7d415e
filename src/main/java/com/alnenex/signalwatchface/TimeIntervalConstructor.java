/*
 * Lets the user build and edit the list of time intervals kept in SignalSettings. onResume loads
 * the list and builds the UI, and onPause writes it back. A spinner picks an interval, and its
 * trailing entry creates a new one. The chosen interval's elements and their steps are shown as
 * the groups and children of a fully expanded list. timeIntervalSelected is the shared state that
 * the handlers read, so refreshStructure must set it before lengths or the list are redrawn.
 * Multi-selection in the list opens an action mode whose handlers map flat checked positions back
 * to elements and steps.
 */
package com.alnenex.signalwatchface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.TimeInterval;
import com.alnenex.common.TimeInterval.IntervalElement;
import com.alnenex.common.TimeInterval.IntervalElementItem;
import com.alnenex.common.TimeIntervalRepeatTimes;

import java.util.ArrayList;
import java.util.List;

public class TimeIntervalConstructor extends AppCompatActivity {
    /**
     * Intervals being edited; index i here matches spinner position i, while intervalList holds
     * the same names plus one trailing "new interval" entry, so intervalList is always one longer.
     */
    private List<TimeInterval> timeIntervals = new ArrayList<>();
    private TimeInterval timeIntervalSelected;
    private List<String> intervalList = new ArrayList<>();
    private ArrayAdapter intervalAdapter;
    private ExpListAdapter expandableAdapter;
    private ExpandableListView intervalStructure;
    private Spinner intervalSpinner;
    private TextView intervalRepeat;
    private TextView intervalLength;
    /**
     * Localized strings used by index: 0 trailing spinner entry, 1 delete question, 2 name dialog
     * title, 3 step dialog title, 4 label for a zero repeat count, 5 action mode title, 6 name of
     * a new interval.
     */
    private String[] languageConstants = new String[7];
    /**
     * True once a checked group header has been seen in the action mode; it switches the menu to
     * group actions and makes child clicks fall through. It is only reset when an action mode is
     * created or destroyed.
     */
    private boolean groupSelected;
    /**
     * Group index that the group actions (plus, minus, add step) work on while groupSelected is
     * true.
     */
    private int groupSelectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interval_constructor);

        // Strings are read once here because the handlers built in setupUI only use these cached
        // copies.
        Resources resources = getResources();
        languageConstants[0] = resources.getString(R.string.constructor_new_interval);
        languageConstants[1] = resources.getString(R.string.constructor_delete_interval);
        languageConstants[2] = resources.getString(R.string.constructor_edit_name);
        languageConstants[3] = resources.getString(R.string.constructor_edit_item);
        languageConstants[4] = resources.getString(R.string.constructor_stopwatch);
        languageConstants[5] = resources.getString(R.string.constructor_select);
        languageConstants[6] = resources.getString(R.string.constructor_new_name);
    }

    //---------------------------------------------------------------------------
    protected void onResume() {
        super.onResume();

        // Both lists are cleared before refilling so that repeated resumes do not duplicate
        // entries.
        SignalSettings.loadSettings(this);
        timeIntervals.clear();
        timeIntervals.addAll(SignalSettings.getTimeIntervals());
        intervalList.clear();

        for (int ind=0; ind<timeIntervals.size(); ind++) {
            intervalList.add(timeIntervals.get(ind).getIntervalName());
        }
        // The "new interval" entry always goes last; the spinner handler recognises it by being at
        // size()-1.
        intervalList.add(languageConstants[0]);

        // Listeners and adapters are rebuilt on every resume, after the lists have been filled.
        setupUI();
    }

    //---------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // The edited list is written back; if deletions left the stored selection index past the
        // end, it falls back to 0 so it stays valid on the next load.
        SignalSettings.setTimeIntervals(timeIntervals);
        if (SignalSettings.getTimeIntervalInd() >= timeIntervals.size()) {
            SignalSettings.setTimeIntervalInd(0);
        }
        SignalSettings.saveSettings(this);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The layout width is only known after layout, which is why the indicator bounds are set
        // when the window gains focus rather than in onCreate.
        int layoutWidth = findViewById(R.id.constructorWindow).getWidth();
        intervalStructure.setIndicatorBounds(layoutWidth-130, layoutWidth-100);  // Display group indicators near the right edge
    }

    //-----------------------------------------
    // Setup UI - called from onResume
    private void setupUI() {
        // Stored selection index; it must be inside timeIntervals, because it is used directly for
        // the spinner and for timeIntervals.get below.
        final int defaultItem = SignalSettings.getTimeIntervalInd();

        // Setup button +/- handlers
        intervalRepeat = findViewById(R.id.intervalRepeat);
        intervalLength = findViewById(R.id.intervalLength);
        ImageButton buttonPlus = findViewById(R.id.intervalRepeatPlus);
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position doubles as the index into timeIntervals, which holds
                // because the trailing entry comes after all real intervals.
                int position = intervalSpinner.getSelectedItemPosition();
                updateRepeatTimes(timeIntervals.get(position), 1, intervalRepeat);
                intervalLength.setText(getIntervalLength());
            }
        });
        ImageButton buttonMinus = findViewById(R.id.intervalRepeatMinus);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = intervalSpinner.getSelectedItemPosition();
                updateRepeatTimes(timeIntervals.get(position), -1, intervalRepeat);
                intervalLength.setText(getIntervalLength());
            }
        });
        ImageButton buttonAddElement = findViewById(R.id.intervalAddElement);
        buttonAddElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new element is added to the selected interval, then setIntervalData redraws
                // the list and re-expands every group, including the new one.
                timeIntervalSelected.addNewElement(-1);
                setIntervalData();
                intervalLength.setText(getIntervalLength());
            }
        });

        // Delete interval button
        final ImageButton buttonDelete = findViewById(R.id.intervalDelete);

        // Setup spinner
        intervalSpinner = findViewById(R.id.intervalSpinner);
        // The adapter wraps intervalList itself, so list edits only show after
        // notifyDataSetChanged.
        intervalAdapter = new ArrayAdapter(this, R.layout.spinner_item, intervalList);
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        intervalSpinner.setAdapter(intervalAdapter);
        intervalSpinner.setSelection(defaultItem);

        // Setup spinner handler
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 cannot be deleted, which also keeps position-1 in the delete handler
                // from going below 0.
                buttonDelete.setEnabled(position != 0);

                // New interval addition handling
                if (position == intervalList.size()-1) {
                    timeIntervals.add(new TimeInterval(languageConstants[6], -1));
                    intervalList.remove(intervalList.size()-1);
                    final int newItemIndex = timeIntervals.size()-1;
                    intervalList.add(timeIntervals.get(newItemIndex).getIntervalName());
                    intervalList.add(languageConstants[0]);
                    intervalAdapter.notifyDataSetChanged();
                    refreshStructure(newItemIndex);
                    // editIntervalName reads timeIntervalSelected, so it must run after
                    // refreshStructure has pointed it at the new interval.
                    editIntervalName();  // Open edit dialog window
                } else {
                    refreshStructure(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Setup delete interval button handler
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(TimeIntervalConstructor.this)
                        .setMessage(languageConstants[1])
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The same index is removed from both lists to keep them aligned,
                                // then the previous interval is shown. Example: deleting position
                                // 2 selects position 1.
                                int position = intervalSpinner.getSelectedItemPosition();
                                timeIntervals.remove(position);
                                intervalList.remove(position);
                                intervalSpinner.setSelection(--position);
                                intervalAdapter.notifyDataSetChanged();
                                // Called directly so that timeIntervalSelected stops pointing at
                                // the removed interval.
                                refreshStructure(position);
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Setup edit interval button handler
        ImageButton buttonEdit = findViewById(R.id.intervalEdit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editIntervalName();
            }
        });

        // Setup interval structure
        intervalStructure = findViewById(R.id.intervalStructure);
        expandableAdapter = new ExpListAdapter(this, timeIntervals.get(defaultItem));
        // Multiple modal choice lets a long press start an action mode driven by
        // MultiChoiceListener.
        intervalStructure.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        intervalStructure.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (!groupSelected) {
                    // Converts group/child into the flat list position: each earlier group adds
                    // its header plus its children, and this group's header adds 1. Example:
                    // groups with 2 and 3 children, group 1 child 0 gives 1+0+1 = 2, plus 2 = 4.
                    // This relies on every group being expanded.
                    int itemPosition = groupPosition + childPosition + 1;
                    for (int ind = 0; ind < groupPosition; ind++) {
                        itemPosition += expandableAdapter.getChildrenCount(ind);
                    }
                    // Toggling here makes a plain click add or remove a step from the selection;
                    // returning false while a group is selected leaves the click to the list.
                    intervalStructure.setItemChecked(itemPosition, !intervalStructure.isItemChecked(itemPosition));
                    return true;
                }
                return false;
            }
        });
        intervalStructure.setMultiChoiceModeListener(new MultiChoiceListener());
        intervalStructure.setAdapter(expandableAdapter);

        refreshStructure(defaultItem);
    }

    public void refreshStructure(final int position) {
        // Must be set first, since getIntervalLength and setIntervalData both read
        // timeIntervalSelected.
        timeIntervalSelected = timeIntervals.get(position);
        intervalLength.setText(getIntervalLength());
        setIntervalData();
    }

    //-----------------------------------------
    // Pop-up dialog to change the interval name
    public void editIntervalName() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.interval_dialog, null);

        final EditText dlgName = dialogView.findViewById(R.id.intervalName);
        dlgName.setText(timeIntervalSelected.getIntervalName());

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(languageConstants[2]);
        alertBuilder.setView(dialogView);
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Text is stored as typed, empty included, and the spinner entry at the current
                // position is replaced to match.
                timeIntervalSelected.setIntervalName(dlgName.getText().toString());
                int position = intervalSpinner.getSelectedItemPosition();
                intervalList.set(position, timeIntervalSelected.getIntervalName());
                intervalAdapter.notifyDataSetChanged();
            }
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, null).show();
    }

    //-----------------------------------------
    // Pop-up dialog to edit interval step
    public AlertDialog.Builder getEditItemDialog(final ActionMode mode, final boolean needFinish, final IntervalElementItem item, final IntervalElement element) {
        // Builds, but does not show, the step editor. OK writes name and length back; Cancel
        // discards the step when an element is given, which the add and duplicate actions use for
        // fresh steps, while edit passes null so Cancel keeps the step.
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.interval_item_dialog, null);

        final EditText dlgItemName = dialogView.findViewById(R.id.dialogItemName);
        final NumberPicker dlgItemLength = dialogView.findViewById(R.id.dialogItemLength);
        // Lengths are in seconds; unit position 0 means minutes (value times 60) and position 1
        // means seconds, for values 1 to 59.
        dlgItemLength.setMinValue(1);
        dlgItemLength.setMaxValue(59);
        final Spinner dlgUnits = dialogView.findViewById(R.id.dialogUnits);
        ArrayAdapter unitsAdapter = new ArrayAdapter(this, R.layout.spinner_item, getResources().getStringArray(R.array.dialog_units));
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dlgUnits.setAdapter(unitsAdapter);

        dlgItemName.setText(item.getItemName());
        int itemLength = item.getItemLength();
        // Lengths of 60 or more are shown in whole minutes. Example: 150 shows as 2 with unit 0,
        // and OK without changes stores 2*60 = 120.
        if (itemLength >= 60) {
            dlgItemLength.setValue(itemLength/60);
            dlgUnits.setSelection(0);
        } else {
            dlgItemLength.setValue(itemLength);
            dlgUnits.setSelection(1);
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(languageConstants[3]);
        alertBuilder.setView(dialogView);
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Every caller in this class passes false, so the action mode stays open after the
                // dialog.
                if (needFinish) {
                    mode.finish();
                }
                item.setItemName(dlgItemName.getText().toString());
                int itemLength = dlgItemLength.getValue();
                if (dlgUnits.getSelectedItemPosition() == 0) {
                    itemLength *= 60;
                }
                item.setItemLength(itemLength);
                // The list is refreshed before the total length is recomputed from the changed
                // step.
                expandableAdapter.notifyDataSetChanged();
                intervalLength.setText(getIntervalLength());
            }
        });
        alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (needFinish) {
                    mode.finish();
                }
                if (element != null) {
                    // Removes the step that this dialog was created for; the list is then
                    // refreshed so the removed row disappears.
                    element.getElement().remove(item);
                    expandableAdapter.notifyDataSetChanged();
                }
            }
        });

        return alertBuilder;
    }

    //-----------------------------------------
    // Return formatted timer value
    public String getFormattedTime(int itemLengthInt) {
        String itemLengthStr;
        // A negative length shows the infinity sign, 3600 and above shows h:m:s and anything
        // shorter m:s. Example: 3725 gives 01:02:05, and 125 gives 02:05.
        if (itemLengthInt < 0) {
            itemLengthStr = "\u221E";
        } else if (itemLengthInt >= 3600) {
            itemLengthStr = String.format("%02d:%02d:%02d", itemLengthInt / 3600, (itemLengthInt % 3600) / 60, itemLengthInt % 60);
        } else {
            itemLengthStr = String.format("%02d:%02d", itemLengthInt / 60, itemLengthInt % 60);
        }
        return itemLengthStr;
    }

    //-----------------------------------------
    // Return interval timer value from all steps
    public String getIntervalLength() {
        // Total is the sum over elements of element repeats times the sum of their step lengths,
        // multiplied by the interval's repeats. Example: repeats 2 with steps 30+60, plus repeats
        // 1 with step 10, gives 190; times 3 repeats is 570, or 09:30.
        String lengthStr = "\u221E";
        int lengthInt = 0;
        if (timeIntervalSelected.getRepeatTimes() > 0) {
            for (IntervalElement element : timeIntervalSelected.getInterval()) {
                // Elements repeated 0 times add nothing.
                if (element.getRepeatTimes() > 0) {
                    int elementLength = 0;
                    for (IntervalElementItem item : element.getElement()) {
                        elementLength += item.getItemLength();
                    }
                    lengthInt += element.getRepeatTimes() * elementLength;
                } else if (element.getRepeatTimes() < 0) {
                    lengthInt = -1;
                    lengthStr = "\u221E";
                    break;
                }
            }
            // A total of 0, for example with no steps, leaves the infinity sign as the result.
            if (lengthInt > 0) {
                lengthStr = getFormattedTime(lengthInt * timeIntervalSelected.getRepeatTimes());
            }
        } else if (timeIntervalSelected.getRepeatTimes() == 0) {
            // A zero interval repeat count shows the label from languageConstants[4] instead of a
            // time, and a negative one keeps the infinity sign.
            lengthStr = languageConstants[4];
        }

        return lengthStr;
    }

    //-----------------------------------------
    // Change the repeat count (-1 means infinite) and show it, infinite as a sign
    public void updateRepeatTimes(TimeIntervalRepeatTimes interval, int valueChange, TextView textView) {
        // Counts cannot go below -1, the infinite value. Example: 0 minus 1 gives -1, and minus
        // again stays -1; plus from -1 gives 0. A change of 0 just redisplays the count.
        interval.setRepeatTimes(interval.getRepeatTimes() + valueChange);
        if (interval.getRepeatTimes() < -1) {
            interval.setRepeatTimes(-1);
        }
        // Callers pass null when the row is redrawn through the adapter instead.
        if ( textView != null) {
            textView.setText(interval.getRepeatTimes() < 0 ? "\u221E" : String.valueOf(interval.getRepeatTimes()));
        }
    }

    //-----------------------------------------
    // Redraw interval structure by expanding the list
    public void setIntervalData() {
        // A change of 0 only puts the current repeat count of the selected interval into
        // intervalRepeat.
        updateRepeatTimes(timeIntervalSelected, 0, intervalRepeat);

        expandableAdapter.setTimeInterval(timeIntervalSelected);
        expandableAdapter.notifyDataSetChanged();

        int ind=0;
        // Every group is expanded because the flat-position arithmetic in the click and action
        // handlers counts all children as visible.
        while (ind < expandableAdapter.getGroupCount()) {
            intervalStructure.expandGroup(ind);
            ind++;
        }
    }

    //-----------------------------------------
    // Adapter for the expandable interval structure (elements as groups, steps as children)
    public class ExpListAdapter extends BaseExpandableListAdapter {
        /**
         * Reads the interval live rather than from a copy, so any model change must be followed by
         * notifyDataSetChanged.
         */
        private Context context;
        private TimeInterval timeInterval;

        public ExpListAdapter(Context context, TimeInterval timeInterval) {
            this.context = context;
            this.timeInterval = timeInterval;
        }

        public void setTimeInterval(TimeInterval timeInterval) {
            this.timeInterval = timeInterval;
        }

        @Override
        public int getGroupCount() {
            return timeInterval.getInterval().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return timeInterval.getInterval().get(groupPosition).getElement().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return timeInterval.getInterval().get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return timeInterval.getInterval().get(groupPosition).getElement().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are simply positions within the group or list.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder;
            View view = convertView;

            // Rows are reused: a new view stores its holder in its tag, and a recycled view gets
            // it back from there.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_expandable_group, null);
                groupViewHolder = new GroupViewHolder(view);
                view.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) view.getTag();
            }

            // Sums the step lengths of this element once; the shown element length does not
            // include its repeat count.
            int elementLengthInt = 0;
            for (int ind=0; ind < getChildrenCount(groupPosition); ind++) {
                elementLengthInt += ((IntervalElementItem) getChild(groupPosition, ind)).getItemLength();
            }
            // The element's repeat count is shown with the same infinity rule as the interval's.
            updateRepeatTimes(timeInterval.getInterval().get(groupPosition), 0, groupViewHolder.repeatValue);
            groupViewHolder.elementLength.setText(getFormattedTime(elementLengthInt));

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder childViewHolder;
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_expandable_child, null);
                childViewHolder = new ChildViewHolder(view);
                view.setTag(childViewHolder);
            } else {
                childViewHolder = (ChildViewHolder)view.getTag();
            }

            // Each child row shows one step's name and formatted length, read straight from the
            // model.
            int itemLengthInt = timeInterval.getInterval().get(groupPosition).getElement().get(childPosition).getItemLength();
            childViewHolder.itemName.setText(timeInterval.getInterval().get(groupPosition).getElement().get(childPosition).getItemName());
            childViewHolder.itemLength.setText(getFormattedTime(itemLengthInt));

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        // Holder for the group item
        public class GroupViewHolder {
            /**
             * Views of a group row, looked up once per inflated view.
             */
            private TextView repeatValue;
            private TextView elementLength;

            public GroupViewHolder(View groupView){
                repeatValue = groupView.findViewById(R.id.elementRepeatValue);
                elementLength = groupView.findViewById(R.id.elementLength);
            }
        }

        // Holder for the child item
        public class ChildViewHolder {
            /**
             * Views of a step row, looked up once per inflated view.
             */
            private TextView itemName;
            private TextView itemLength;

            public ChildViewHolder(View childView) {
                itemName = childView.findViewById(R.id.itemName);
                itemLength = childView.findViewById(R.id.itemLength);
            }
        }
    }

    //-----------------------------------------
    // Multiselection listener for interval structure items
    public class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Walks the group headers, tracking each header's flat position. If the changed
            // position is a header that is now checked, it marks that group; otherwise it advances
            // by children+1 and stops once the position lies inside a group. Example: with 2 and 3
            // children, the headers are at 0 and 3, so position 3 selects group 1.
            int checkedIndex = 0;
            SparseBooleanArray checkedItems = intervalStructure.getCheckedItemPositions();

            for (int ind=0; ind < expandableAdapter.getGroupCount(); ind++) {
                if (checkedIndex == position && checkedItems.get(position)) {
                    // Group selected - show group actions and hide item actions
                    groupSelected = true;
                    groupSelectedIndex = ind;
                    break;
                } else {
                    checkedIndex += expandableAdapter.getChildrenCount(ind) + 1;
                    if (position < checkedIndex) {
                        break;
                    }
                }
            }

            int checkedCount = intervalStructure.getCheckedItemCount();
            // Step actions need exactly one checked step and no group, because edit and duplicate
            // act on a single step.
            boolean singleSelection = !groupSelected && checkedCount == 1;
            // Menu items 0 to 2 are the group actions and items 3 to 4 the single-step actions,
            // chosen by index in selection_menu.
            mode.getMenu().getItem(0).setVisible(groupSelected);
            mode.getMenu().getItem(1).setVisible(groupSelected);
            mode.getMenu().getItem(2).setVisible(groupSelected);
            mode.getMenu().getItem(3).setVisible(singleSelection);
            mode.getMenu().getItem(4).setVisible(singleSelection);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.selection_menu, menu);
            mode.setTitle(languageConstants[5]);
            // Each new action mode starts with the step menu until a group header is checked.
            groupSelected = false;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemIndex;
            IntervalElement element;
            IntervalElementItem elementItem = null;
            switch (item.getItemId()) {
                case R.id.abPlus:
                    if (groupSelected) {
                        // The null text view skips direct display; the row shows the new count
                        // after notifyDataSetChanged.
                        element = timeIntervalSelected.getInterval().get(groupSelectedIndex);
                        updateRepeatTimes(element, 1, null);
                        expandableAdapter.notifyDataSetChanged();
                        intervalLength.setText(getIntervalLength());
                    }
                    break;
                case R.id.abMinus:
                    if (groupSelected) {
                        element = timeIntervalSelected.getInterval().get(groupSelectedIndex);
                        updateRepeatTimes(element, -1, null);
                        expandableAdapter.notifyDataSetChanged();
                        intervalLength.setText(getIntervalLength());
                    }
                    break;
                case R.id.abAdd:
                    if (groupSelected) {
                        element = timeIntervalSelected.getInterval().get(groupSelectedIndex);
                        // A fresh step is created and opened for editing, and the element is
                        // passed so Cancel removes it again.
                        elementItem = element.addNewItem();
                        getEditItemDialog(mode, false, elementItem, element).show();
                    }
                    break;
                case R.id.abDupl:
                    // Finds the one checked step by walking flat positions, 1 per header and 1 per
                    // step, then unchecks it and duplicates it.
                    itemIndex = 0;
                    IntervalElement itemParent = null;
                    for (IntervalElement intervalElement : timeIntervalSelected.getInterval()) {
                        itemIndex++;
                        for (int childIndex=0; childIndex < intervalElement.getElement().size(); childIndex++) {
                            if (intervalStructure.getCheckedItemPositions().get(itemIndex)) {
                                intervalStructure.setItemChecked(itemIndex, false);
                                itemParent = intervalElement;
                                elementItem = intervalElement.duplicateItem(intervalElement.getElement().get(childIndex));
                                // Uses the size after duplication. Example: header at 3 with three
                                // steps and the second checked at 5 gives 5+4-1-1 = 7, the last
                                // step of that group in the new layout, which is then checked.
                                itemIndex += intervalElement.getElement().size()-1-childIndex;
                                break;
                            }
                            itemIndex++;
                        }
                        if (elementItem != null) {
                            break;
                        }
                    }
                    expandableAdapter.notifyDataSetChanged();
                    intervalStructure.setItemChecked(itemIndex, true);
                    getEditItemDialog(mode, false, elementItem, itemParent).show();
                    break;
                case R.id.abEdit:
                    // Same walk as duplicate, but without changes; null is passed so Cancel keeps
                    // the step.
                    itemIndex = 0;
                    for (IntervalElement intervalElement : timeIntervalSelected.getInterval()) {
                        itemIndex++;
                        for (int childIndex=0; childIndex < intervalElement.getElement().size(); childIndex++) {
                            if (intervalStructure.getCheckedItemPositions().get(itemIndex)) {
                                elementItem = intervalElement.getElement().get(childIndex);
                                break;
                            }
                            itemIndex++;
                        }
                        if (elementItem != null) {
                            break;
                        }
                    }
                    getEditItemDialog(mode, false, elementItem, null).show();
                    break;
                case R.id.abDelete:
                    boolean itemsDeleted = false;
                    // Starts from the last flat position, all steps plus all headers minus 1, and
                    // walks backwards. Removing from the end keeps the earlier model indices and
                    // flat positions valid.
                    SparseBooleanArray checkedItems = intervalStructure.getCheckedItemPositions();
                    // Find the last list index over all elements and steps
                    itemIndex = 0;
                    for (int ind=0; ind < expandableAdapter.getGroupCount(); ind++) {
                        itemIndex += expandableAdapter.getChildrenCount(ind);
                    }
                    // Example: groups with 2 and 3 steps give 5+2-1 = 6, so group 1 covers 6..4
                    // with its header at 3, and group 0 covers 2..1 with its header at 0.
                    itemIndex += expandableAdapter.getGroupCount() - 1;

                    // Delete checked steps and elements, going from the end
                    for (int intervalIndex=timeIntervalSelected.getInterval().size()-1; intervalIndex>=0; intervalIndex--) {
                        IntervalElement intervalElement = timeIntervalSelected.getInterval().get(intervalIndex);
                        for (int elemIndex=intervalElement.getElement().size()-1; elemIndex>=0; elemIndex--) {
                            if (checkedItems.get(itemIndex)) {
                                intervalElement.getElement().remove(elemIndex);
                                itemsDeleted = true;
                            }
                            itemIndex--;
                        }
                        // A checked header removes the whole element, including any of its steps
                        // that were left unchecked.
                        if (checkedItems.get(itemIndex)) {
                            timeIntervalSelected.getInterval().remove(intervalIndex);
                            itemsDeleted = true;
                        }
                        itemIndex--;
                    }

                    // Selection ends before the list is refreshed, and the total is only
                    // recomputed when something was actually removed.
                    mode.finish();
                    if (itemsDeleted) {
                        expandableAdapter.notifyDataSetChanged();
                        intervalLength.setText(getIntervalLength());
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that child clicks toggle selection again after the mode closes.
            groupSelected = false;
        }
    }

}
