/*
 * Base for the Robolectric tests. Before each test it clears the shared state that outlives one
 * test: the sent-SMS list, the Preference punch data, the stored location and the static camera.
 * It then starts a local stub server fed from stubs/services.tsv, which tests read back through
 * server.employees. AsyncTasks run inline, so one idle after a click finishes the whole background
 * round trip. The helpers drive the login dialog, click views and read the latest dialog's text.
 */
package com.ixvivan.rki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.tempuri.Services;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AppTestSupport.RecordingSmsManager.class)
public abstract class AppTestSupport {
    /**
     * Static because the shadow class writes to it; each entry reads "destination: text".
     */
    static final List<String> sent = new ArrayList<>();
    Services server;
    ActivityController<HomeActivity> controller;
    HomeActivity activity;

    // Robolectric's SmsManager keeps only the last message: this one records each of them.
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        @Implementation
        protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
            sent.add(destination + ": " + text);
            // Calling super keeps Robolectric's own last-message record working too.
            super.sendTextMessage(destination, scAddress, text, sentIntent, deliveryIntent);
        }
    }

    @Before
    public void startServer() throws Exception {
        sent.clear();
        // Runs each AsyncTask on the calling thread; tests that need a task held back replace this
        // executor with a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Preference.getInstance().clearLocalPunchData();
        Preference.getInstance().setUpdatedCurrentLocation(null);
        TimeSheetFragment.camera = null;
        // The server is stopped after each test, so every test starts from the stub file's data.
        server = Services.start(443, new File("stubs/services.tsv"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Must run before startAndLogin, because onResume reads the last known location when the
     * activity starts.
     */
    static void grantWithLastLocation(double latitude, double longitude, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    HomeActivity startAndLogin(String user, String password) {
        // setup runs create, start and resume; with no employee id stored, onCreate opens the
        // login dialog that login then fills in.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        idle();
        login(user, password);
        return activity;
    }

    /**
     * Keeps the last showing dialog that has a user-name field, or null if none is open.
     */
    static Dialog loginDialog() {
        Dialog login = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.login_user_name) != null) {
                login = dialog;
            }
        }
        return login;
    }

    static void login(String user, String password) {
        // Fails with a null pointer if no login dialog is showing.
        AlertDialog dialog = (AlertDialog) loginDialog();
        ((EditText) dialog.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets AsyncLogin post its result, so any refusal dialog is already up when this
        // returns.
        idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Falls back to R.id.dialog_textview for dialogs whose text is not in the standard AlertDialog
     * message view.
     */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message == null || message.getText().length() == 0) {
            message = dialog.findViewById(R.id.dialog_textview);
        }
        return message.getText().toString();
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
