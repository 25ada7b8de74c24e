/*
 * Drives the worklog form, whose nine fields all need a value, with "NA" allowed for tasks not
 * done. A confirmed submission reaches the stub server and clears the form, and a second one on
 * the same day is refused. A blank field stops the post with a message. One test holds the submit
 * task in a queue across an activity recreation to check that it still reaches the server.
 */
package com.ixvivan.rki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class WorklogTest extends AppTestSupport {
    /**
     * The fill helper and the checks cover every worklog input field.
     */
    static final int[] FIELDS = {R.id.wlog_pole_erection, R.id.wlog_conductor, R.id.wlog_3_abc, R.id.wlog_1_abc, R.id.wlog_16kva,
            R.id.wlog_25kva, R.id.wlog_63kva, R.id.wlog_bpl_connection, R.id.wlog_total_labour};

    void fill(String value) {
        for (int field : FIELDS) {
            ((EditText) activity.findViewById(field)).setText(value);
        }
    }

    @Test
    public void submittedWorklogReachesTheServerOncePerDay() {
        startAndLogin("asha", "asha@123");
        click(R.id.dashboard_worklog);
        fill("4");
        click(R.id.wlog_post);
        confirm();
        assertEquals(activity.getString(R.string.worklog_success), dialogText());
        assertEquals("4", server.employees.get("1").worklog.get("TotalLabour"));
        assertEquals("4", server.employees.get("1").worklog.get("PoleErection"));
        // A successful post empties the fields.
        assertEquals("", ((EditText) activity.findViewById(R.id.wlog_conductor)).getText().toString());

        // The second post of the day is refused, and the server keeps the first values.
        fill("NA");
        click(R.id.wlog_post);
        confirm();
        assertEquals("You have already submitted worklogs sheet for Today's work.", dialogText());
        assertEquals("4", server.employees.get("1").worklog.get("TotalLabour"));
    }

    @Test
    public void emptyFieldEndsInAMessage() {
        startAndLogin("asha", "asha@123");
        click(R.id.dashboard_worklog);
        fill("2");
        ((EditText) activity.findViewById(R.id.wlog_total_labour)).setText(" ");
        click(R.id.wlog_post);
        assertEquals("Please insure all fields should have fill correctly.\n Fill NA if no task performed for specific section", dialogText());
        confirm();

        fill("2");
        ((EditText) activity.findViewById(R.id.wlog_pole_erection)).setText("");
        click(R.id.wlog_post);
        assertEquals("Please insure all fields should have fill correctly.\n Fill NA if no task performed for specific section", dialogText());
        assertFalse(server.employees.get("1").worklog.containsKey("TotalLabour"));
    }

    @Test
    public void worklogSentWhileTheScreenIsRecreatedStillReachesTheServer() {
        startAndLogin("asha", "asha@123");
        click(R.id.dashboard_worklog);
        fill("4");
        click(R.id.wlog_post);
        List<Runnable> queued = new ArrayList<>();
        // The executor is switched to a queue only after the post click, so the task started by
        // confirm is held until after recreate.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        confirm();
        controller.recreate();
        queued.forEach(Runnable::run);
        idle();
        assertEquals("4", server.employees.get("1").worklog.get("TotalLabour"));
    }
}
