/*
 * Hosts the dashboard of four buttons and swaps the attendance, leave or worklog screen into the
 * container in its place, hiding the dashboard until back is pressed or an unknown status is
 * passed. The help button sends a panic alarm with the location kept in Preference. That location
 * is refreshed from GPS between onResume and onPause. When no employee id is stored, a login
 * dialog opens at start. AsyncLogin then checks the credentials in the background and, on success,
 * stores the login data, today's punch times and the push token. A refused login reopens the
 * dialog.
 */
package com.ixvivan.rki;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements OnFragmentInteractionListener, View.OnClickListener, LocationListener {
    /**
     * Request code shared by every permission request made through checkPermissions.
     */
    private static final int PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.dashboard_attendance).setOnClickListener(this);
        findViewById(R.id.dashboard_leave).setOnClickListener(this);
        findViewById(R.id.dashboard_worklog).setOnClickListener(this);
        findViewById(R.id.dashboard_help).setOnClickListener(this);
        // An empty employee id means nobody is logged in, so the login dialog opens over the
        // dashboard.
        if (Preference.getInstance().getString(Config.KEY_EMP_ID).isEmpty()) {
            reloginDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without fine-location permission no updates are registered and the stored location is
        // left as it was, until a later resume finds the permission granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // A minimum time and distance of zero deliver every GPS fix, and each fix overwrites
            // the stored location.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // The last known fix is stored at once, so the help button and the punch screens have
            // a position before the first new fix arrives; it is null when GPS has never had a
            // fix.
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                onLocationChanged(lastLocation);
            }
        }
    }

    @Override
    protected void onPause() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the broadcast receiver that PanicAlarm uses for the SMS sent and delivered
        // reports; HelpTest expects it unregistered after destroy.
        WebServiceConnector.getInstance().removeBroadCastReciever(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dashboard_attendance:
                onFragmentUpdate(Config.Status.ATTENDENCE);
                break;
            case R.id.dashboard_leave:
                onFragmentUpdate(Config.Status.LMS);
                break;
            case R.id.dashboard_worklog:
                onFragmentUpdate(Config.Status.WORKLOG);
                break;
            case R.id.dashboard_help:
                // Without SMS permission this click only asks for it and sends nothing; the user
                // must tap help again once it is granted.
                if (checkPermissions(Manifest.permission.SEND_SMS)) {
                    WebServiceConnector.getInstance().PanicAlarm(this, Preference.getInstance().getUpdatedCurrentLocation(), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onFragmentUpdate(Config.Status status) {
        // Stays null for DASHBOARD and any other status, and a null fragment means the dashboard
        // is shown.
        Fragment fragment = null;
        switch (status) {
            case ATTENDENCE:
                fragment = TimeSheetFragment.newInstance("", "");
                break;
            case LMS:
                fragment = LMSFormFragment.newInstance("", "");
                break;
            case WORKLOG:
                fragment = WorklogFragment.newInstance("", "");
                break;
            default:
                break;
        }
        // Read before any transaction, so it is the screen currently on show, if there is one.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            // Replace drops whatever screen was in the container, so opening a second screen never
            // stacks the two.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } else if (current != null) {
            // Empties the container when returning to the dashboard; with nothing there no
            // transaction is committed.
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        // The dashboard is visible exactly when no screen was chosen, and onBackPressed relies on
        // this to know whether a screen is open.
        findViewById(R.id.dashboard).setVisibility(fragment == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // A hidden dashboard means a screen is open, so back closes it instead of leaving the
        // activity.
        if (findViewById(R.id.dashboard).getVisibility() != View.VISIBLE) {
            onFragmentUpdate(Config.Status.DASHBOARD);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only when both camera and fine location are already granted; otherwise the missing ones
     * are requested and false is returned.
     */
    public boolean checkPunchOperationPermission() {
        return checkPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Example: with CAMERA granted and location not, only location is requested and the result is
     * false. With no arguments nothing is missing and the result is true.
     */
    private boolean checkPermissions(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The request shows asynchronously, so the value returned reflects the state before
            // the user answers.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), PERMISSION_REQUEST);
        }
        return missing.isEmpty();
    }

    public void reloginDialog() {
        final View loginView = getLayoutInflater().inflate(R.layout.dialog_login, null);
        new AlertDialog.Builder(this).setMessage(Config.SESSION_EXPIRE_MSG).setView(loginView)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The user name is trimmed but the password is taken as typed, so spaces
                        // in a password are kept.
                        String userName = ((EditText) loginView.findViewById(R.id.login_user_name)).getText().toString().trim();
                        String password = ((EditText) loginView.findViewById(R.id.login_password)).getText().toString();
                        if (userName.isEmpty() || password.isEmpty()) {
                            // A fresh login dialog is built on each failed check, because the
                            // button click closes the current one; the message dialog is shown
                            // after it, so it sits on top.
                            reloginDialog();
                            Utils.displayDialog(HomeActivity.this, "Please enter user name and password");
                        } else if (!Utils.isNetworkAvailable(HomeActivity.this)) {
                            reloginDialog();
                            Utils.displayDialog(HomeActivity.this, getString(R.string.internet_notavailable));
                        } else {
                            // Credentials go to the background task as [user name, password], and
                            // the network call runs off the main thread.
                            new AsyncLogin().execute(userName, password);
                        }
                    }
                }).show();
    }

    /**
     * Returns Config.SUCCEED_CALL on success and the raw server response otherwise; onPostExecute
     * treats anything else as a refusal.
     */
    class AsyncLogin extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... credentials) {
            String response = WebServiceConnector.getInstance().AuthenticateUser(credentials[0], credentials[1]);
            // Success is judged by whether parsing left an employee id in Preference, not by the
            // response text itself.
            ParseJSON.getInstance().parseJSON(response);
            if (Preference.getInstance().getString(Config.KEY_EMP_ID).isEmpty()) {
                return response;
            }
            // Credentials are saved only after the employee id is present, so a refused login
            // stores nothing.
            Preference.getInstance().saveLoginData(credentials[0], credentials[1]);
            // Fetches today's check-in and check-out times, so the attendance screen starts in the
            // right punch state after login.
            ParseJSON.getInstance().parseJSONForPunchLogin(WebServiceConnector.getInstance().getCheckinTime(HomeActivity.this));
            String token = Preference.getInstance().getString(Config.FCM_TOKEN_DATA);
            // An empty token means none has been stored yet, and nothing is synced.
            if (!token.isEmpty()) {
                WebServiceConnector.getInstance().synchdeviceId(HomeActivity.this, token);
            }
            return Config.SUCCEED_CALL;
        }

        @Override
        protected void onPostExecute(String response) {
            // No dialog is shown once the activity's fragment manager is destroyed, so a login
            // that finishes after the activity has gone leaves the screen alone.
            if (!response.equals(Config.SUCCEED_CALL) && !getSupportFragmentManager().isDestroyed()) {
                reloginDialog();
                Utils.displayDialog(HomeActivity.this, "Invalid user name or password");
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites the stored location that the help button reads.
        Preference.getInstance().setUpdatedCurrentLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
