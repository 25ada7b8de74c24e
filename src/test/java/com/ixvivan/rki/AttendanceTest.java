/*
 * Drives the attendance screen against the stub server. It punches in and out, checks what the
 * server recorded for employee "1" (asha), and checks the button text, the info line and the
 * dialogs shown. openAttendance grants permissions, sets a GPS fix at 26.91, 75.79 and installs a
 * front camera before logging in. Other tests cover refusals: missing permissions, a camera that
 * will not open, and punches the server already has for today. The last test checks the reminder
 * and automatic-logout alarms a punch-in schedules, and the notifications they post.
 */
package com.ixvivan.rki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNotificationManager;
import org.tempuri.Services;

public class AttendanceTest extends AppTestSupport {
    Application app = RuntimeEnvironment.getApplication();

    void openAttendance(boolean granted) {
        // Passing no permissions leaves both camera and location ungranted, which the punch button
        // must then ask for.
        grantWithLastLocation(26.91, 75.79, granted ? new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION} : new String[0]);
        // A front camera and permission to decode invalid image data let a picture be taken and
        // read back without real image bytes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        startAndLogin("asha", "asha@123");
        click(R.id.dashboard_attendance);
    }

    // Robolectric's camera answers takePicture at once, before the app marks the camera busy; on a
    // device the answer comes later and frees it. Reopening the screen frees it here.
    void reopenAttendance() {
        // Back removes the fragment and shows the dashboard, so the next click builds a new
        // TimeSheetFragment.
        activity.onBackPressed();
        idle();
        click(R.id.dashboard_attendance);
    }

    String punchButton() {
        return ((Button) activity.findViewById(R.id.punchButton)).getText().toString();
    }

    String info() {
        return ((TextView) activity.findViewById(R.id.loginTime)).getText().toString();
    }

    @Test
    public void punchInThenPunchOut() {
        openAttendance(true);
        assertEquals(activity.getString(R.string.ts_login), punchButton());

        click(R.id.punchButton);
        // Employee "1" is the stub record for the user "asha".
        Services.Employee employee = server.employees.get("1");
        assertNotNull(employee.checkedIn);
        // The coordinates sent come from the last known location set in openAttendance.
        assertEquals("26.91", employee.latitude);
        assertEquals("75.79", employee.longitude);
        assertEquals(activity.getString(R.string.ts_logout), punchButton());
        assertTrue(info().contains(activity.getString(R.string.time_duration)));

        reopenAttendance();
        click(R.id.punchButton);
        // Punch-out first asks for confirmation, and the server records nothing until it is
        // confirmed.
        assertNull(employee.checkedOut);
        confirm();
        assertNotNull(employee.checkedOut);
        assertEquals("00:00", employee.rowTime);
        assertEquals("-08:00", employee.roundedTime);
        assertTrue(Preference.getInstance().isLoggedOut());
        assertTrue(info().contains(activity.getString(R.string.logged_out_at_time)));
        assertTrue(info().contains(activity.getString(R.string.loggedin_time_duration)));
        assertEquals(activity.getString(R.string.ts_login), punchButton());

        // A third punch on the same day is refused with the already-punched-out message.
        click(R.id.punchButton);
        assertEquals(Config.ALREADY_PUNCHHEDOUT_MSG, dialogText());
    }

    @Test
    public void punchWithoutPermissionsAsksForThemAndSendsNothing() {
        openAttendance(false);
        click(R.id.punchButton);
        // Both permissions are requested together, in the order checkPunchOperationPermission
        // passes them.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(server.employees.get("1").checkedIn);
        assertEquals(activity.getString(R.string.ts_login), punchButton());
    }

    /**
     * Makes every camera open fail, as a camera held by another app would.
     */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = BusyCamera.class)
    public void cameraThatCannotBeOpenedEndsInAMessage() {
        openAttendance(true);
        click(R.id.punchButton);
        assertTrue(dialogText().startsWith("Few settings not work properly"));
        assertNull(server.employees.get("1").checkedIn);
    }

    @Test
    public void punchesAlreadyMadeTodayAreAnsweredByTheServer() {
        openAttendance(true);
        click(R.id.punchButton);
        // Clearing the local punch data makes the app think no punch was made; the server, still
        // holding the check-in, answers with the already-logged-in message and the button moves to
        // logout.
        Preference.getInstance().clearLocalPunchData();
        reopenAttendance();
        click(R.id.punchButton);
        assertEquals(Config.YOU_HAVE_ALREADY_LOGGED_IN_FOR_TODAY, dialogText());
        assertEquals(activity.getString(R.string.ts_logout), punchButton());

        reopenAttendance();
        click(R.id.punchButton);
        confirm();
        // The same is done after punching out, and the server's already-punched-out answer returns
        // the button to login.
        Preference.getInstance().clearLocalPunchData();
        reopenAttendance();
        click(R.id.punchButton);
        assertEquals(Config.ALREADY_PUNCHHEDOUT_MSG, dialogText());
        assertEquals(activity.getString(R.string.ts_login), punchButton());
        assertTrue(Preference.getInstance().isLoggedOut());
    }

    @Test
    public void punchInSetsReminderAndAutomaticLogoutAlarms() throws Exception {
        openAttendance(true);
        click(R.id.punchButton);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly two alarms are set; their order is not fixed, so they are told apart by the
        // logout request code.
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm reminder = scheduled.get(0), logout = scheduled.get(1);
        if (shadowOf(reminder.operation).getRequestCode() == Config.PUNCH_LOGOUT_OPERATION) {
            reminder = scheduled.get(1);
            logout = scheduled.get(0);
        }
        long loginTime = Preference.getInstance().getLoggedInTimeMillis();
        // The reminder fires Config.DEFAULT_WORKING_MINUTES after the stored login time and
        // carries no logout extra.
        assertEquals(loginTime + TimeUnit.MINUTES.toMillis(Config.DEFAULT_WORKING_MINUTES), reminder.triggerAtTime);
        assertFalse(shadowOf(reminder.operation).getSavedIntent().hasExtra(Config.PUNCH_LOGOUT_ALARM_MANAGER_REQUEST_CODE));
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTimeInMillis(logout.triggerAtTime);
        // The automatic logout is set for 23:59 on the day of the punch, less than a day after
        // login.
        assertEquals(23, endOfDay.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, endOfDay.get(Calendar.MINUTE));
        assertTrue(logout.triggerAtTime - loginTime < TimeUnit.DAYS.toMillis(1));
        assertTrue(shadowOf(logout.operation).getSavedIntent().hasExtra(Config.PUNCH_LOGOUT_ALARM_MANAGER_REQUEST_CODE));

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(notificationManager);
        // Firing the reminder posts notification 0, which opens HomeActivity, and leaves the
        // punch-in in place.
        alarms.fireAlarm(reminder);
        idle();
        Notification notification = notifications.getNotification(0);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("You have missed to punch logout"));
        assertEquals(HomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(Preference.getInstance().isPunchedLogin());

        // The logout alarm punches out by itself and replaces the notification text.
        alarms.fireAlarm(logout);
        idle();
        assertTrue(notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT).contains("done automatically"));
        assertFalse(Preference.getInstance().isPunchedLogin());

        // Once punched out, a further reminder posts no notification.
        notificationManager.cancelAll();
        reminder.operation.send();
        idle();
        assertEquals(0, notifications.size());
    }
}
