/*
 * Runs the punch-in/punch-out screen, which sends a front-camera snapshot with each punch. A
 * button tap passes checks on employee ID, logged-out state, network and permission; a logout also
 * needs a confirmation. updateLocation then works out the worked time for a logout, and updateTime
 * takes a picture when the shared safeToTakePicture gate allows it. The picture callback shrinks
 * the JPEG, stores it as Base64 in preferences and starts PunchLogin. PunchLogin posts a check-in
 * or check-out to the web service, updates loginStatus and the button, and on login schedules
 * alarms and starts a six-second display refresh. The static camera is opened in onResume and
 * released when the surface is destroyed or the fragment is destroyed.
 */
package com.ixvivan.rki;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TimeSheetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimeSheetFragment extends Fragment implements View.OnClickListener, SurfaceHolder.Callback {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its two argument strings in the fragment's Bundle.
     */
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = "TimeSheet";
    /**
     * Static, so it is shared by every instance; getCameraInstance sets it, and surfaceDestroyed
     * and releaseCamera reset it to null, so each use has to allow for null.
     */
    static Camera camera;
    /**
     * Gate checked by updateTime before capturing. It is cleared right after takePicture is
     * called, and set again when the picture callback runs, when the preview restarts or when a
     * camera opens. releaseCamera clears it.
     */
    private static boolean safeToTakePicture = false;
    /**
     * Created only by onCreateSv, and only on devices that report camera hardware.
     */
    Camera.PictureCallback jpegCallback;
    TextView mLoginInfoTV, mCurrentLocationTV;
    Button mPunchTimeBtn;
    ImageView profileImage;
    /**
     * Two-digit "HH:MM" strings built by updateLocation at logout and sent by PunchLogin.
     * rowTimeValue is the time worked; roundedTimeValue is the signed gap to the standard day.
     */
    String roundedTimeValue, rowTimeValue;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    /**
     * Created on the thread that builds the fragment and used to repost timeRunnable for the
     * periodic display refresh.
     */
    Handler handler = new Handler();
    /**
     * Played on each tap to fade the tapped view from full opacity to 80%.
     */
    AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
    private OnFragmentInteractionListener mListener;
    /**
     * "IN" means the next punch is a login and "OUT" means it is a logout. onCreateView sets it
     * from preferences and PunchLogin.onPostExecute changes it after each server reply.
     */
    private String loginStatus = "";
    /**
     * Snapshot taken in onClick; the getters turn null into 0 coordinates.
     */
    private Location location = null;
    /**
     * Filled as a side effect of getTotalLoginDuration, which updatePunchLoginDispayInfo calls
     * just before showing this text.
     */
    private String loginHours;
    /**
     * Durations in whole minutes; rowTime is time since login and roundedTime is its distance from
     * the standard working minutes.
     */
    private long roundedTime, rowTime;

    public TimeSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TimeSheetFragment.
     */
    public static TimeSheetFragment newInstance(String param1, String param2) {
        // Stores both strings as arguments so the framework can recreate the fragment with the
        // same Bundle.
        TimeSheetFragment fragment = new TimeSheetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as loginStatus survive
        // while the view is rebuilt.
        setRetainInstance(true);

        // Opens the capture gate so the first punch can take a picture.
        safeToTakePicture = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vi = inflater.inflate(R.layout.fragment_time_sheet, container, false);
        // The fragment itself receives the punch button click through onClick.
        vi.findViewById(R.id.punchButton).setOnClickListener(this);

        mLoginInfoTV = (TextView) vi.findViewById(R.id.loginTime);
        mCurrentLocationTV = (TextView) vi.findViewById(R.id.location);
        mPunchTimeBtn = (Button) vi.findViewById(R.id.punchButton);
        profileImage = (ImageView) vi.findViewById(R.id.loginProfile);
        // A stored punch-in that has not yet been followed by a logout means the next action is a
        // logout.
        if (Preference.getInstance().isPunchedLogin() && !Preference.getInstance().isLoggedOut()) {
            loginStatus = "OUT";
            mPunchTimeBtn.setText(getResources().getString(R.string.ts_logout));
        } else {
            loginStatus = "IN";
            mPunchTimeBtn.setText(getResources().getString(R.string.ts_login));
        }
        // Wires the preview surface and the picture callback; captureImage depends on jpegCallback
        // being set here.
        onCreateSv(vi);
        // The saved profile picture bytes are decoded only when present and non-empty; otherwise
        // the layout's default background stays.
        byte[] byteArray = Preference.getInstance().getsavedImageData(getActivity(), Config.PROFILE_PIC_SHARED_PREF);
        if (byteArray != null && byteArray.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            Drawable d = new BitmapDrawable(getResources(), bitmap);
            profileImage.setBackgroundDrawable(d);
        }
        return vi;
    }

    /**
     * Forwards the URI to the host only while attached, since onDetach clears mListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Confirmation for logout. Yes continues into captureLocation, and No only closes the dialog.
     * setCancelable(false) stops Back or an outside touch from dismissing it.
     */
    void punchOperationDialog(String displayMsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Punch operation");
        alertDialogBuilder.setMessage(displayMsg).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        captureLocation();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shown when the camera cannot take a picture. Yes goes back through the host's onBackPressed,
     * which needs the host to be a HomeActivity; No just closes the dialog.
     */
    void cameraFailedExceptionDialog(String displayMsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Northwind Energy");
        alertDialogBuilder.setMessage(displayMsg).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((HomeActivity) getActivity()).onBackPressed();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only delegates to updateLocation; the location itself was already read in onClick.
     */
    public void captureLocation() {
        updateLocation();
    }

    private void updateLocation() {
        // Logout path: time since login is turned into minutes and then "HH:MM". For example, 545
        // minutes gives hours 9 and minutes 5, so "09:05".
        if (loginStatus.contentEquals("OUT")) {
            rowTime = getDurationInMinutes(getTotalLoginDuration());
            int hours = (int) (rowTime / 60);
            int minutes = (int) (rowTime % 60);
            rowTimeValue = getValue(hours) + ":" + getValue(minutes);

            //Actual working hours - 08 hours a day
            if (rowTime <= Config.DEFAULT_WORKING_MINUTES) {
                roundedTime = Config.DEFAULT_WORKING_MINUTES - rowTime;
                hours = (int) (roundedTime / 60);
                minutes = (int) (roundedTime % 60);
                roundedTimeValue = "-" + getValue(hours) + ":" + getValue(minutes);
            } else {
                roundedTime = rowTime - Config.DEFAULT_WORKING_MINUTES;
                hours = (int) (roundedTime / 60);
                minutes = (int) (roundedTime % 60);
                roundedTimeValue = "+" + getValue(hours) + ":" + getValue(minutes);
            }
            updateTime();
        } else {
            // Login path: the logged-out flag is cleared before capturing, so the stored state
            // reads as a day in progress.
            Preference.getInstance().setLoggedOut(false);
            updateTime();
        }
    }


    /**
     * Pads to two digits: 5 becomes "05" and 12 stays "12"; values of 100 or more are left as they
     * are.
     */
    private String getValue(int hours) {
        return hours < 10 ? ("0" + hours) : ("" + hours);
    }

    /**
     * Message dialog built from a custom layout whose OK button only dismisses it.
     */
    void displayDialog(String dialogStr) {
        View punchingDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_layout, null);
        final AlertDialog punchingDialog = new AlertDialog.Builder(getActivity()).create();

        punchingDialog.setView(punchingDialogView);
        TextView textView = (TextView) punchingDialogView.findViewById(R.id.dialog_textview);
        textView.setText(dialogStr);
        punchingDialogView.findViewById(R.id.okbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                punchingDialog.dismiss();
                return;
            }
        });
        punchingDialog.show();
    }

    /**
     * The server is contacted only from the picture callback, so when the gate is closed no punch
     * is sent at all. A logout also stops the periodic display refresh.
     */
    private void updateTime() {
        if (safeToTakePicture) {
            captureImage();
        }
        if (loginStatus.contentEquals("OUT")) {
            handler.removeCallbacks(timeRunnable);
        }
    }

    /**
     * Picks one of three texts: logged in with a running duration, logged out with the logout
     * time, or not yet punched in with the current time.
     */
    private void updatePunchLoginDispayInfo() {
        if (Preference.getInstance().isPunchedLogin() && !Preference.getInstance().isLoggedOut()) {
            // Called only for its side effect of refreshing loginHours before the text below uses
            // it.
            getTotalLoginDuration();
            mLoginInfoTV.setText(Html.fromHtml(getString(R.string.today_str) + getFormatDate() + "<br><center>( " + getFormatDay() + " )</center></br><br>" + getString(R.string.time_str) + getFormatTime() + "</br><center></br><br></center></br><br>" + getString(R.string.time_duration) + loginHours + "</br><center></br><br>"));
        } else if (Preference.getInstance().isLoggedOut()) {
            // Returns null when no login time was stored; the duration line is left out in that
            // case.
            if (getTotalLoggedInDurationForDay() != null) {
                mLoginInfoTV.setText(Html.fromHtml(getString(R.string.today_str) + getFormatDate() + "<br><center>( " + getFormatDay() + " )</center></br><br>" + getString(R.string.logged_out_at_time) + getLoggedOutFormatTime() + "</br><center></br><br></center></br><br>"+ getString(R.string.loggedin_time_duration) + getTotalLoggedInDurationForDay() + "</br><center></br><br>"));
            } else{
                mLoginInfoTV.setText(Html.fromHtml(getString(R.string.today_str) + getFormatDate() + "<br><center>( " + getFormatDay() + " )</center></br><br>" + getString(R.string.logged_out_at_time) + getLoggedOutFormatTime() + "</br><center></br><br></center></br><br>"));
            }
        } else {
            mLoginInfoTV.setText(Html.fromHtml(getString(R.string.today_str) + getFormatDate() + "<br><center>( " + getFormatDay() + " )</center></br><br>" + getString(R.string.time_str) + getFormatTime() + "</br><center></br><br>"));
        }
    }

    /**
     * Stops the display refresh. onResume redraws once but does not repost timeRunnable, so
     * periodic refresh restarts only when updateLoginTime runs again from onPostExecute.
     */
    @Override
    public void onPause() {
        if (handler != null) {
            try {
                handler.removeCallbacks(timeRunnable);
            } catch (Exception e) {
                Log.d(TAG, "onPause: removeCallbacks");
            }
        }
        super.onPause();
    }

    /**
     * 6000 ms, so the refresh runs every six seconds.
     */
    final int SECOND_INTERVAL = 1000 * 6;

    Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            updateLoginTime();
        }
    };

    /**
     * Redraws and then reposts itself, so the loop runs until removeCallbacks is called in
     * updateTime, onPause or onPostExecute.
     */
    private void updateLoginTime() {
        updatePunchLoginDispayInfo();
        handler.postDelayed(timeRunnable, SECOND_INTERVAL);
    }

    /**
     * Without a stored login date the current time is used, giving a duration near zero. Math.abs
     * keeps the result non-negative even if the stored date is in the future.
     */
    private long getTotalLoginDuration() {
        Date loggedInfetchedTime = Preference.getInstance().getPunchLoginDateTime();
        if (loggedInfetchedTime == null) {
            loggedInfetchedTime = new Date();
        }
        Date currentFormatedDateTime = new Date();
        long timeDiff = Math.abs(loggedInfetchedTime.getTime() - currentFormatedDateTime.getTime());
        // For example, 9,010,000 ms gives 2 hours and 30 minutes, so "2 hour(s) 30 min(s)".
        loginHours = String.format("%d hour(s) %d min(s)", TimeUnit.MILLISECONDS.toHours(timeDiff), getTotalMinutes(timeDiff));
        return timeDiff;
    }

    /**
     * Minutes left over after whole hours, but at least 1, so 0 ms shows "0 hour(s) 1 min(s)" and
     * exactly 2 hours shows "2 hour(s) 1 min(s)".
     */
    private long getTotalMinutes(long timeDiff) {
        long value = TimeUnit.MILLISECONDS.toMinutes(timeDiff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeDiff));
        return value < 1 ? 1 : value;
    }

    /**
     * Duration between the stored login millis and the saved logout time. It returns null when the
     * stored login millis is 0, and unlike getTotalMinutes it lets the minute part be 0.
     */
    private String getTotalLoggedInDurationForDay() {
        String loggedinHours = null;
        long loggedInfetchedTimeInMilli = Preference.getInstance().getLoggedInTimeMillis();
        if (loggedInfetchedTimeInMilli != 0) {
            Date loggedInfetchedTime = new Date(loggedInfetchedTimeInMilli);
            Date loggedOutfetchedTime = new Date(Preference.getInstance().getSavedPunchLogout());
            long timeDiff = Math.abs(loggedOutfetchedTime.getTime() - loggedInfetchedTime.getTime());
            loggedinHours = String.format("%d hour(s) %d min(s)", TimeUnit.MILLISECONDS.toHours(timeDiff), TimeUnit.MILLISECONDS.toMinutes(timeDiff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeDiff)));
        }
        return loggedinHours;
    }

    /**
     * Truncates toward zero, so 119,999 ms becomes 1 minute.
     */
    private long getDurationInMinutes(long timeDiff) {
        return TimeUnit.MILLISECONDS.toMinutes(timeDiff);
    }

    private String getFormatDate() {
        // Two-digit day, full month name and four-digit year, using the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMMM-yyyy");
        String formattedDate = dateFormat.format(new Date());
        Log.d(TAG, "getFormatDate: " + formattedDate);
        return formattedDate;
    }

    private String getLoggedOutFormatTime() {
        // 12-hour clock with an AM/PM marker, taken from the saved logout millis rather than from
        // now.
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        Date currentFormatedOutDateTime = new Date(Preference.getInstance().getSavedPunchLogout());
        String checkFormattedOutTime = dateFormat.format(currentFormatedOutDateTime);
        Log.d(TAG, "checkFormattedOutTime: " + checkFormattedOutTime);
        return checkFormattedOutTime;
    }

    private String getImageNameFormatDate() {
        // Uses a 12-hour hour with no AM/PM marker, so morning and evening times with the same
        // clock reading give the same digits.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyhhmm");
        String formattedDate = dateFormat.format(new Date());
        Log.d(TAG, "getImageNameFormatDate: " + formattedDate);
        return formattedDate;
    }

    /**
     * Both are set by setCheckTime on PunchLogin's background thread. currentDate is later stored
     * as the login time and used as the base for the alarms.
     */
    String checkFormattedTime = null;
    Date currentDate = null;

    /**
     * Stamps the punch time once, so the time sent to the server and the time stored at login come
     * from the same Date.
     */
    private String setCheckTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        currentDate = new Date();
        checkFormattedTime = dateFormat.format(currentDate);
        Log.d(TAG, "setCheckTime: " + checkFormattedTime);
        return checkFormattedTime;
    }

    private String getFormatDay() {
        // Pattern "E" gives the short weekday name in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("E");
        String formattedDate = dateFormat.format(new Date());
        Log.d(TAG, "getFormatDay: " + formattedDate);
        return formattedDate;
    }

    private String getFormatTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        String formattedDate = dateFormat.format(new Date());
        Log.d(TAG, "getFormatTime: " + formattedDate);
        return formattedDate;
    }

    /**
     * Reverse-geocodes one result and joins its address lines, each followed by a newline. It
     * returns "" when the lookup throws or returns null.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
                Log.w("Login Address", "" + strAdd);
            } else {
                Log.w("Location address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Location address", "Cannot get Address!");
        }
        return strAdd;
    }

    /**
     * Checks run in a fixed order: missing employee ID leads to a re-login prompt, an existing
     * logout shows a message, no network shows a message, and a refused permission check does
     * nothing further.
     */
    @Override
    public void onClick(View v) {
        v.startAnimation(buttonClick);
        if (v.getId() == R.id.punchButton) {
            if (Preference.getInstance().getString(Config.KEY_EMP_ID).isEmpty()) {
                ((HomeActivity) getActivity()).reloginDialog();
            } else if (!Preference.getInstance().isLoggedOut()) {
                if (Utils.isNetworkAvailable(getActivity())) {
                    if (((HomeActivity) getActivity()).checkPunchOperationPermission()) {
                        // Location is taken from preferences at tap time and then used by the
                        // check-in request.
                        this.location = Preference.getInstance().getUpdatedCurrentLocation();
                        if (loginStatus.contentEquals("OUT"))
                            punchOperationDialog("Are you sure for punch logout !!!");
                        else
                            captureLocation();
                    }
                } else
                    displayDialog("check internet connection");
            } else
                displayDialog(Config.ALREADY_PUNCHHEDOUT_MSG);
        }
    }

    /**
     * Sends one punch off the main thread. The ProgressDialog is built when the task object is
     * created, which happens in the picture callback.
     */
    class PunchLogin extends AsyncTask<String, String, String> {

        ProgressDialog pdLoading = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\tValidating punching...");
            pdLoading.setCancelable(false);
            pdLoading.show();
        }


        @Override
        protected String doInBackground(String... params) {
            String response;
            // Reads the Base64 picture that saveCapturedData stored just before this task started.
            String imageRaw64BaseData = getBase64BitmapString();
            setCheckTime();
            if (loginStatus.contentEquals("OUT")) {
                // Checkout sends the punch time, the worked "HH:MM" and the signed gap computed by
                // updateLocation.
                response = WebServiceConnector.getInstance().checkoutTime(checkFormattedTime, rowTimeValue, roundedTimeValue, imageRaw64BaseData);
            } else {
                // Check-in sends longitude, then latitude, as strings; each is "0.0" when no
                // location was available.
                response = WebServiceConnector.getInstance().checkinTime("" + getLongitude(), "" + getLatitude(), checkFormattedTime, imageRaw64BaseData);
            }
            // On a logout reply containing either the retry or the success marker, the logged-out
            // flag is set here, before onPostExecute reads it.
            if ((response.contains(Config.RETRY_WS_CALL) || response.contains(Config.SUCCEED_CALL)) && loginStatus.contentEquals("OUT")) {
                Preference.getInstance().setLoggedOut(true);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            pdLoading.dismiss();

            // The stored picture is cleared after every attempt, whatever the reply was.
            Preference.getInstance().setString(Config.CAPTURED_RAWDATA_SHARED_PREF, null);

            Log.d(TAG, "onPostExecute: " + response);
            if (response.contains("CheckedInTime")) {
                ParseJSON.getInstance().parseJSONForPunchLogin(response);
            }

            // Login reply: a generic error changes nothing; success stores the time, schedules
            // alarms and starts the refresh; a retry marker shows which state the day is already
            // in.
            if (loginStatus.contentEquals("IN")) {
                if (!response.contains(Config.GENERIC_ERROR_WS_CALL)) {
                    if (response.contains(Config.SUCCEED_CALL)) {
                        // currentDate comes from setCheckTime, so the stored login time matches
                        // the time that was sent.
                        Preference.getInstance().putDate(currentDate);
                        setPunchLogoutAlarms();
                        updateLoginTime();
                        loginStatus = "OUT";
                        mPunchTimeBtn.setText(getResources().getString(R.string.ts_logout));
                    } else
                        //already punch login for today
                        if (response.contains(Config.RETRY_WS_CALL)) {
                            updateLoginTime();
                            // The flag may have been set by an earlier logout that day, in which
                            // case the button goes back to login.
                            if (Preference.getInstance().isLoggedOut()) {
                                displayDialog(Config.ALREADY_PUNCHHEDOUT_MSG);
                                loginStatus = "IN";
                                mPunchTimeBtn.setText(getResources().getString(R.string.ts_login));
                            } else {
                                displayDialog(Config.YOU_HAVE_ALREADY_LOGGED_IN_FOR_TODAY);
                                loginStatus = "OUT";
                                mPunchTimeBtn.setText(getResources().getString(R.string.ts_logout));
                            }
                        }
                }
            } else if (!response.contains(Config.GENERIC_ERROR_WS_CALL)) {

                // Logout reply: a retry marker means the day was already closed, so the refresh
                // stops and status returns to "IN". The ALREADY marker also sets "IN", and any
                // other non-error reply leaves loginStatus unchanged. In all three cases the
                // button text is set to login.
                if (response.contains(Config.RETRY_WS_CALL)) {
                    displayDialog(Config.ALREADY_PUNCHHEDOUT_MSG);
                    if (handler != null) {
                        try {
                            handler.removeCallbacks(timeRunnable);
                        } catch (Exception e) {
                            Log.d(TAG, "onPostExecute: removeCallbacks");
                        }
                    }
                    loginStatus = "IN";
                } else {
                    if (response.contains(Config.ALREADY_WS_CALL)) {
                        loginStatus = "IN";
                    }
                }
                updatePunchLoginDispayInfo();
                mPunchTimeBtn.setText(getResources().getString(R.string.ts_login));
            }
        }
    }

    /**
     * Schedules two wake-up alarms to AlarmReceiver. The first fires at login plus the standard
     * working minutes, with request code 0 and no extras. The second fires at 23:59 of the login
     * day and carries the logout operation. FLAG_UPDATE_CURRENT with distinct request codes lets a
     * later login replace each alarm without them overwriting each other.
     */
    private void setPunchLogoutAlarms() {
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, currentDate.getTime() + TimeUnit.MINUTES.toMillis(Config.DEFAULT_WORKING_MINUTES),
                PendingIntent.getBroadcast(getActivity(), 0, new Intent(getActivity(), AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTime(currentDate);
        // Seconds and milliseconds are kept from currentDate, so a login at 09:15:42 gives an
        // alarm at 23:59:42.
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        Intent logoutIntent = new Intent(getActivity(), AlarmReceiver.class).putExtra(Config.PUNCH_LOGOUT_ALARM_MANAGER_REQUEST_CODE, Config.PUNCH_LOGOUT_OPERATION);
        alarmManager.set(AlarmManager.RTC_WAKEUP, endOfDay.getTimeInMillis(),
                PendingIntent.getBroadcast(getActivity(), Config.PUNCH_LOGOUT_OPERATION, logoutIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the login text once on each resume.
        updatePunchLoginDispayInfo();

        if (checkCameraHardware(getActivity())) {
            // Reopens the camera, which surfaceDestroyed releases when the view goes away; the
            // result lands in the static field.
            getCameraInstance();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private double getLongitude() {
        // Returns 0 when no location was captured in onClick, and getLatitude below does the same.
        return location != null ? location.getLongitude() : 0;
    }

    private double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    private String getBase64BitmapString() {
        return Preference.getInstance().getString(Config.CAPTURED_RAWDATA_SHARED_PREF);
    }

    private String getFileName() {
        // Employee code, then a minute-level timestamp, then "IN" or "OUT".
        String fileName = (Preference.getInstance().getString(Config.KEY_EMP_CODE) + "_" + getImageNameFormatDate() + loginStatus);
        return fileName;
    }


    /**
     * Deletes the file only when it exists; any exception is swallowed, so the caller gets no
     * signal of failure.
     */
    private void removeCapturedImage(String filePath) {
        try {
            File file = new File(filePath);
            if (file != null && file.exists()) {
                file.delete();
                Log.d(TAG, "removeCapturedImage: " + filePath);
            }
        } catch (Exception ee) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the camera and closes the capture gate when the fragment is destroyed for good.
        releaseCamera();
    }

    /**
     * Runs only with camera hardware; otherwise surfaceHolder and jpegCallback stay null.
     * Push-buffer surface type is set for the camera preview.
     */
    protected void onCreateSv(View vi) {
        if (checkCameraHardware(getActivity())) {
            surfaceView = (SurfaceView) vi.findViewById(R.id.surfaceView);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            jpegCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The order matters: store the picture, reopen the gate, restart the preview
                    // that takePicture stopped, and only then start the upload that reads the
                    // stored picture.
                    saveCapturedData(data);
                    safeToTakePicture = true;
                    refreshCamera();
                    new PunchLogin().execute();
                }
            };
        }
    }

    private void saveCapturedData(byte[] data) {
        // With no image data only the gate is reopened and nothing is stored.
        if (data == null) {
            safeToTakePicture = true;
        } else {
            Log.d(TAG, "resizeImage: inputByteArray Size before " + data.length);
            byte[] bs = resizeImage(data);
            Log.d(TAG, "resizeImage: compressed inputByteArray Size after" + bs.length);
            String saveThis = null;
            String fileSaveStatus = " capture";
            try {
                // Base64 text is saved under a preference key and read back by PunchLogin through
                // getBase64BitmapString.
                saveThis = Base64.encodeToString(bs, Base64.DEFAULT);
                Preference.getInstance().setString(Config.CAPTURED_RAWDATA_SHARED_PREF, saveThis);
                fileSaveStatus = "capture data encoded to base64";
            } catch (Exception e) {
                e.printStackTrace();
                fileSaveStatus = " FileNotFound";
            } finally {
                Log.d(TAG, "saveCapturedData: " + fileSaveStatus);
                safeToTakePicture = true;
            }

        }
        return;
    }


    /**
     * Scales the captured picture down to 320x240 and recompresses it as a low-quality JPEG.
     */
    byte[] resizeImage(byte[] input) {
        Log.d(TAG, "resizeImage: inputByteArray Size" + input.length);

        // The output is always exactly 320x240, so a 4:3 input keeps its proportions and other
        // ratios are stretched. JPEG quality 25 keeps the Base64 request small.
        Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length);
        Bitmap resized = Bitmap.createScaledBitmap(original, 320, 240, true);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 25, blob);
        original.recycle();
        resized.recycle();
        return blob.toByteArray();
    }


    /**
     * A null camera makes takePicture throw, which is caught. The gate is closed only when the
     * call returns normally, and the failure dialog appears when the camera is null or the message
     * reports that takePicture failed.
     */
    public void captureImage() {
        if (checkCameraHardware(getActivity())) {
            try {
                camera.takePicture(null, null, jpegCallback);
                safeToTakePicture = false;
            } catch (Exception ex) {
                Log.e(TAG, "captureImage: exception executed" + ex.getMessage());
                if (camera == null || (ex.getMessage() != null && ex.getMessage().contains("takePicture failed"))) {
                    cameraFailedExceptionDialog("Few settings not work properly. Need to revisit Dashboard.\n Are you ok with it?");
                }
            } finally {
                Log.d(TAG, "captureImage: finally executed");
            }
        }
    }

    public void refreshCamera() {
        // Nothing to do without both a surface and an open camera.
        if (surfaceHolder.getSurface() == null || camera == null) {
            return;
        }

        // Stopping a preview that is not running may throw, so the error is only logged before
        // restarting.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.d(TAG, "refreshCamera: " + e.getMessage());
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // A running preview is needed before the next takePicture, so the gate reopens only
            // here on success.
            safeToTakePicture = true;
        } catch (Exception e) {
            Log.d(TAG, "refreshCamera: " + e.getMessage());
        }

    }

    /**
     * Uses the first supported picture size; the order of that list is set by the device, so this
     * is not always the largest size.
     */
    private void setCameraSettings(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size size = sizes.get(0);
        Log.d(TAG, "Size : " + size.height + "," + size.width);
        Log.d(TAG, "Sizes:" + sizes.toString());
        parameters.setPictureSize(size.width, size.height);
        camera.setParameters(parameters);
    }

    /**
     * Does nothing when the camera is not open yet. The preview is set to the first supported
     * preview size, and then setCameraSettings applies the picture size in a second setParameters
     * call.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (camera != null) {
            Camera.Parameters param;
            param = camera.getParameters();

            List<Camera.Size> psize = param.getSupportedPreviewSizes();
            Camera.Size size = psize.get(0);
            param.setPreviewSize(size.width, size.height);
            camera.setParameters(param);
            setCameraSettings(param);
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                safeToTakePicture = true;
            } catch (Exception e) {
                System.err.println(e);
                return;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Any format or size change restarts the preview on the same holder.
        refreshCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here means onResume has to reopen the camera before the next capture.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    /**
     * Used both before opening the camera and before wiring the preview.
     */
    private boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Opens the front facing camera if there is one, otherwise the default camera.
     */
    public static Camera getCameraInstance() {
        // -1 means no front-facing camera was found, in which case Camera.open() without an id is
        // used.
        int cameraId = -1;
        //Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        // If opening throws, the error is logged and the previous value of the static field is
        // returned unchanged.
        try {
            if (-1 != cameraId) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            safeToTakePicture = true;
        } catch (Exception e) {
            Log.e(TAG, "getCameraInstance: " + e.getMessage());
        }
        return camera;
    }

    /**
     * Releases the camera.
     */
    private void releaseCamera() {
        // Clearing the field and closing the gate make updateTime skip capture until a camera is
        // opened again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        safeToTakePicture = false;
    }
}
