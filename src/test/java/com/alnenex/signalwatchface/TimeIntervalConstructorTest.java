/*
 * Robolectric tests of TimeIntervalConstructor, the activity that edits packed time intervals.
 * Before each test the settings are saved with a single interval, "Run#1#2&Run@120&Walk@60", and
 * the activity is then built and set up. Every test therefore starts from one interval with one
 * element of two steps. Tests act through view clicks, the latest AlertDialog and the structure
 * list's contextual action mode, letting the main looper idle after each act. They then read the
 * spinner, the length text, the list adapter or the packed interval stored on pause.
 */
package com.alnenex.signalwatchface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.TimeInterval;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.alnenex.signalwatchface.FaceHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TimeIntervalConstructorTest {
    private ActivityController<TimeIntervalConstructor> controller;
    private TimeIntervalConstructor activity;

    @Before
    public void setUp() {
        // The save comes before the activity is built, so it opens on this interval. The 06:00
        // checked later comes from it: (120 + 60) s × 2 element repeats × 1 interval repeat = 360
        // s.
        SignalSettings.fillSettingsFromString(settings(15, "Run#1#2&Run@120&Walk@60"));
        SignalSettings.saveSettings(context());
        controller = Robolectric.buildActivity(TimeIntervalConstructor.class).setup();
        activity = controller.get();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Presses the given button on the newest dialog. The name field is looked up under either id,
     * because different dialogs carry different ones. A null name leaves the field as it is, which
     * suits dialogs that only ask for confirmation.
     */
    private static AlertDialog dialog(String name, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.intervalName);
        if (edit == null) edit = dialog.findViewById(R.id.dialogItemName);
        if (name != null) edit.setText(name);
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    /** Fills the step dialog (units: 0 minutes, 1 seconds) and confirms it. */
    private static void stepDialog(String name, int length, int units) {
        // Reads the same latest dialog that dialog() then fills in and confirms, so length and
        // units are set before the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.dialogItemLength)).setValue(length);
        ((Spinner) dialog.findViewById(R.id.dialogUnits)).setSelection(units);
        dialog(name, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void intervalsAreAddedRenamedRepeatedAndDeleted() {
        Spinner spinner = activity.findViewById(R.id.intervalSpinner);
        // The last spinner entry is the one for making a new interval; with a single interval it
        // sits at position 1.
        assertEquals("New interval…", spinner.getItemAtPosition(1));
        // Delete stays disabled while only one interval exists.
        assertFalse(activity.findViewById(R.id.intervalDelete).isEnabled());
        assertEquals("1", text(R.id.intervalRepeat));
        assertEquals("06:00", text(R.id.intervalLength));
        click(R.id.intervalRepeatPlus);
        // One more interval repeat doubles 360 s to 720 s, shown as 12:00.
        assertEquals("12:00", text(R.id.intervalLength));
        click(R.id.intervalRepeatMinus);
        click(R.id.intervalRepeatMinus);
        // Two steps down bring the repeat count to 0, which the length text shows as Stopwatch
        // instead of a time.
        assertEquals("Stopwatch", text(R.id.intervalLength));
        ExpandableListView structure = activity.findViewById(R.id.intervalStructure);
        click(R.id.intervalAddElement);
        assertEquals(2, structure.getExpandableListAdapter().getGroupCount());

        click(R.id.intervalEdit);
        dialog("Sprint!", DialogInterface.BUTTON_POSITIVE);
        // The stored name drops the "!" typed in the dialog.
        assertEquals("Sprint", spinner.getItemAtPosition(0));

        spinner.setSelection(1);
        idle();
        // Picking the new-interval entry opens the name dialog at once. Confirming adds Swim
        // before that entry, which moves to position 2.
        dialog("Swim", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Swim", spinner.getItemAtPosition(1));
        assertEquals("New interval…", spinner.getItemAtPosition(2));
        assertTrue(activity.findViewById(R.id.intervalDelete).isEnabled());
        click(R.id.intervalDelete);
        // The delete confirmation has no name to fill. Afterwards two entries remain, Sprint and
        // the new-interval entry, and the selection falls back to position 0.
        dialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void structureIsEditedThroughTheSelectionAndSavedOnPause() {
        // Rows are checked by flat position, with an expanded group and its children counted
        // together: 0 is the element, 1 is Run and 2 is Walk.
        ExpandableListView structure = activity.findViewById(R.id.intervalStructure);
        structure.setItemChecked(0, true);   // the element
        // Checking a row starts the list's multi-choice action mode, read from AbsListView's
        // private field to reach its menu.
        ActionMode mode = field(structure, "mChoiceActionMode");
        Menu menu = mode.getMenu();
        assertTrue(menu.findItem(R.id.abPlus).isVisible());
        // With an element selected, the menu offers changing repeats but not editing; with a step
        // selected, the reverse.
        assertFalse(menu.findItem(R.id.abEdit).isVisible());
        menu.performIdentifierAction(R.id.abPlus, 0);
        // abPlus raises the element's repeats from 2 to 3: 180 s × 3 = 540 s, shown as 09:00.
        assertEquals("09:00", text(R.id.intervalLength));
        menu.performIdentifierAction(R.id.abAdd, 0);
        // Cancelling the add dialog leaves the element with its two steps.
        dialog("Extra", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, structure.getExpandableListAdapter().getChildrenCount(0));
        mode.finish();

        structure.setItemChecked(2, true);   // the step "Walk"
        mode = field(structure, "mChoiceActionMode");
        menu = mode.getMenu();
        assertTrue(menu.findItem(R.id.abEdit).isVisible());
        assertFalse(menu.findItem(R.id.abPlus).isVisible());
        menu.performIdentifierAction(R.id.abEdit, 0);
        // A value of 30 in units 1 (seconds) replaces Walk's 60 s: (120 + 30) × 3 = 450 s, shown
        // as 07:30.
        stepDialog("Jog", 30, 1);
        assertEquals("07:30", text(R.id.intervalLength));
        menu.performIdentifierAction(R.id.abDupl, 0);
        // The duplicate appears as a third step only after this confirming tap.
        dialog(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, structure.getExpandableListAdapter().getChildrenCount(0));
        // The duplicate is checked in a new selection; "Run" joins it.
        structure.setItemChecked(1, true);
        mode = field(structure, "mChoiceActionMode");
        // Deletes both checked steps, the duplicate and Run, leaving Jog as the element's only
        // step.
        mode.getMenu().performIdentifierAction(R.id.abDelete, 0);
        idle();

        // A new element shows expanded, so its step and the later rows keep their flat positions.
        click(R.id.intervalAddElement);
        // The new element starts endless, so the whole length shows ∞.
        assertEquals("\u221E", text(R.id.intervalLength));
        structure.setItemChecked(2, true);   // the new element
        mode = field(structure, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.abAdd, 0);
        // A value of 3 in units 0 (minutes) gives a 180 s step, the Sprint@180 in the saved text.
        stepDialog("Sprint", 3, 0);
        mode.finish();
        assertTrue(structure.isGroupExpanded(1));
        click(R.id.intervalAddElement);
        // Flat positions now run: 0 element, 1 Jog, 2 element, 3 Sprint, 4 newest element.
        structure.setItemChecked(4, true);   // the newest element, after "Sprint"
        mode = field(structure, "mChoiceActionMode");
        assertTrue(mode.getMenu().findItem(R.id.abPlus).isVisible());
        structure.setItemChecked(1, true);   // the step "Jog"
        idle();
        // Subtracting the first visible position turns a flat position into a child index. The
        // checked row must look activated and carry a background.
        View checked = structure.getChildAt(4 - structure.getFirstVisiblePosition());
        assertTrue(checked.isActivated());
        assertNotNull(checked.getBackground());
        mode.getMenu().performIdentifierAction(R.id.abDelete, 0);
        idle();
        // Deleting the newest element and Jog leaves two groups: the first, now without steps, and
        // Sprint's.
        assertEquals(2, structure.getExpandableListAdapter().getGroupCount());

        controller.pause();
        defaultSettings();
        controller.resume();
        TimeInterval saved = SignalSettings.getTimeIntervals().get(0);
        // The packed text holds only the endless element with Sprint; the emptied first element
        // does not appear in it.
        assertEquals("Run#1#-1&Sprint@180", saved.getPacked());
    }

    @Test
    public void lengthTextFollowsRepeatsAndEndlessElements() {
        // 3725 s is 1 h 2 min 5 s, printed with hours because there are some. A value of -1 prints
        // ∞.
        assertEquals("01:02:05", activity.getFormattedTime(3725));
        assertEquals("\u221E", activity.getFormattedTime(-1));
        controller.pause();
        // The settings are replaced and saved while the activity is paused, and resuming lets it
        // pick up all four intervals.
        SignalSettings.setTimeIntervals(java.util.Arrays.asList(
                new TimeInterval("A#2#2&a@90#1&b@30"), new TimeInterval("B#3#-1&a@60"),
                new TimeInterval("C#0#1&a@60"), new TimeInterval("D#1#0&a@60")));
        SignalSettings.saveSettings(context());
        controller.resume();
        // Each text follows interval repeats × the sum of (element repeats × step seconds). A
        // gives (2×90 + 1×30) × 2 = 420 s, shown as 07:00. B's element repeat of -1 and D's of 0
        // both make the length ∞. C's interval repeat of 0 gives Stopwatch.
        String[] expected = {"07:00", "\u221E", "Stopwatch", "\u221E"};
        for (int ind = 0; ind < expected.length; ind++) {
            // refreshStructure selects the interval by index before its length text is read.
            activity.refreshStructure(ind);
            assertEquals(expected[ind], activity.getIntervalLength());
        }
    }
}
