/*
 * Drives the leave form against the stub server, whose Casual Leave balance for employee "1"
 * starts at 8. pickDate sets a date a number of days from today through the date picker. Applying
 * and confirming lowers the server balance, while an overlapping request, an empty field or a
 * request larger than the balance is refused. Two tests hold AsyncTasks in a queue, so the
 * screen's sync finishes only after the user acts or the activity is recreated.
 */
package com.ixvivan.rki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class LeaveTest extends AppTestSupport {

    void openLeave() {
        startAndLogin("asha", "asha@123");
        click(R.id.dashboard_leave);
    }

    /**
     * Clicking the button opens a DatePickerDialog; its date is set to today plus the offset and
     * then accepted.
     */
    void pickDate(int button, int daysFromToday) {
        click(button);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, daysFromToday);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void fill(String reason, String relief, String contact) {
        ((EditText) activity.findViewById(R.id.lms_reason)).setText(reason);
        ((EditText) activity.findViewById(R.id.lms_relief_person)).setText(relief);
        ((EditText) activity.findViewById(R.id.lms_emergency_contact_no)).setText(contact);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void appliedLeaveLowersTheBalanceAndTheSameDaysAreRefused() {
        openLeave();
        Spinner category = (Spinner) activity.findViewById(R.id.lms_category);
        assertEquals("Casual Leave", category.getSelectedItem());
        assertEquals(3, category.getCount());
        assertEquals("8", text(R.id.lms_remaining_leave));

        pickDate(R.id.lms_from_date, 1);
        pickDate(R.id.lms_to_date, 3);
        // From one day ahead to three days ahead counts both ends: 3 days.
        assertEquals("3", text(R.id.lms_no_of_day));
        fill("Family function", "Ravi", "5550100003");
        click(R.id.applyLeave);
        assertEquals(activity.getString(R.string.lms_apply_leave_msg), dialogText());
        confirm();
        assertEquals(activity.getString(R.string.lms_apply_leave_response_success), dialogText());
        // The balance drops by the 3 days applied for: 8 - 3 = 5.
        assertEquals(5, (int) server.employees.get("1").balance.get("1"));
        assertEquals("5", text(R.id.lms_remaining_leave));
        assertEquals("", text(R.id.lms_reason));

        // Day 2 falls inside the days already applied for, so the request is refused and the
        // balance stays 5.
        pickDate(R.id.lms_from_date, 2);
        pickDate(R.id.lms_to_date, 2);
        fill("Again", "Ravi", "5550100003");
        click(R.id.applyLeave);
        confirm();
        assertEquals(activity.getString(R.string.lms_apply_leave_already_requested), dialogText());
        assertEquals(5, (int) server.employees.get("1").balance.get("1"));
    }

    @Test
    public void leaveConfirmedBeforeTheScreenSyncsIsSubmittedOnce() {
        startAndLogin("asha", "asha@123");
        List<Runnable> queued = new ArrayList<>();
        // Queued tasks keep the screen's initial sync from finishing before the leave is
        // confirmed.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        click(R.id.dashboard_leave);
        fill("Doctor visit", "Ravi", "5550100003");
        click(R.id.applyLeave);
        confirm();
        queued.forEach(Runnable::run);
        idle();
        assertEquals(activity.getString(R.string.lms_apply_leave_response_success), dialogText());
        // Exactly one day is taken from the balance of 8, so the confirmed leave was sent once.
        assertEquals(7, (int) server.employees.get("1").balance.get("1"));
    }

    @Test
    public void fewerLeaveTypesSyncedWhileTheScreenIsRecreatedShowTheDefaults() {
        // The server's leave types shrink before the first visit and again before the second,
        // whose sync is held until after recreate.
        server.leaveTypes.remove(2);
        openLeave();
        activity.onBackPressed();
        server.leaveTypes.remove(1);
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        click(R.id.dashboard_leave);
        controller.recreate();
        queued.forEach(Runnable::run);
        idle();
        Spinner category = (Spinner) controller.get().findViewById(R.id.lms_category);
        // After the shorter sync the spinner shows three entries, starting with "Casual Leave/Paid
        // Leave".
        assertEquals("Casual Leave/Paid Leave", category.getSelectedItem());
        assertEquals(3, category.getCount());
    }

    @Test
    public void emptyFieldOrLowBalanceEndsInAMessage() {
        openLeave();
        fill("Travel", "", "5550100003");
        click(R.id.applyLeave);
        assertEquals("Please insure all fields should have fill correctly!!!", dialogText());

        // A to-date nine days ahead asks for more than the balance of 8; only a toast appears and
        // the server balance is unchanged.
        pickDate(R.id.lms_to_date, 9);
        fill("Travel", "Ravi", "5550100003");
        click(R.id.applyLeave);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your leave balance is low"));
        assertEquals(8, (int) server.employees.get("1").balance.get("1"));
    }
}
