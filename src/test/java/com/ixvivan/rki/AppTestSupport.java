package com.ixvivan.rki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.tempuri.Services;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    Services server;
    ActivityController<HomeActivity> controller;
    HomeActivity activity;

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Preference.getInstance().clearLocalPunchData();
        Preference.getInstance().setUpdatedCurrentLocation(null);
        server = Services.start(80, new File("stubs/services.tsv"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    HomeActivity startAndLogin(String user, String password) {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        idle();
        login(user, password);
        return activity;
    }

    static void login(String user, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        confirm();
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

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message == null || message.getText().length() == 0) {
            message = dialog.findViewById(R.id.dialog_textview);
        }
        return message.getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
