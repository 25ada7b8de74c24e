/*
 * Checks the dashboard navigation after login. The dashboard starts visible with an empty
 * container. Each dashboard button puts its screen in the container and hides the dashboard. Back
 * empties the container and shows the dashboard again.
 */
package com.ixvivan.rki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class HomeActivityTest extends AppTestSupport {

    @Test
    public void startsOnDashboardAndOpensEachScreen() {
        startAndLogin("asha", "asha@123");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dashboard).getVisibility());
        assertNull(screen());

        click(R.id.dashboard_attendance);
        assertTrue(screen() instanceof TimeSheetFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.dashboard).getVisibility());

        // onBackPressed is called directly, so the commit runs on the next idle.
        activity.onBackPressed();
        idle();
        assertNull(screen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dashboard).getVisibility());

        click(R.id.dashboard_worklog);
        assertTrue(screen() instanceof WorklogFragment);
    }
}
