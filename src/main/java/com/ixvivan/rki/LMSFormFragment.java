/*
 * Drives a leave-application form: two date buttons set the first and last day of leave, an
 * inclusive day count is derived from them, a spinner lists leave categories read from a stored
 * comma-separated preference, and a label shows the remaining balance for the selected category.
 * Each lifecycle step and the final confirmation call fetchLeaveType with a mode code, and that
 * starts an ApplyLeaveAsyncTask. The task fetches leave types and balances or submits the form,
 * then parses the reply and refreshes the spinner. The mode field, leaveData and mApplyLeaveStatus
 * are shared between the UI thread and the task. Views must be bound by updateUIComponent before
 * any method writes to them.
 */
package com.ixvivan.rki;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class LMSFormFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "LMSFormFragment";
    private OnFragmentInteractionListener mListener;
    /**
     * Placeholder labels; syncDataAdapter always replaces this array, with either the stored list
     * or a copy of the defaults.
     */
    String[] mTypeOfLeaveCategory = {"Casual Leave", "Medical Leave", "Paid Leave"};
    /**
     * Fallback spinner labels used when the stored leave-type string is empty or has no comma; the
     * first entry is also the label returned when no spinner selection exists.
     */
    String[] mTypeOfLeaveCategoryDefault = {"Casual Leave/Paid Leave", "Medical Leave", "Compensatory Leave"};
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    View mLmsView = null;
    /**
     * Earliest date the from-picker allows; set to the current moment, including time of day, by
     * updateUIInformation and resetData.
     */
    private Date mFromStartDate = null;
    /**
     * Earliest date the to-picker allows; starts as today and moves to the chosen from date,
     * parsed at midnight, each time a from date is set.
     */
    private Date mToStartDate = null;
    /**
     * Spinner positions that getNumberOfRemainingLeaves maps to three separate balance preference
     * keys; any other position yields an empty balance.
     */
    private static final int LEAVE_TYPES_ID_1 = 0;
    private static final int LEAVE_TYPES_ID_2 = 1;
    private static final int LEAVE_TYPES_ID_3 = 2;
    /**
     * Static, so every instance of this fragment in the process shares the last chosen position,
     * and a recreated spinner is restored to it.
     */
    private static int mLastSelectedLeaveType = LEAVE_TYPES_ID_1;
    /**
     * Mode codes for fetchLeaveType: 1 submits the form, 0 fetches behind a progress dialog, -1
     * fetches silently and only parses leave types.
     */
    private static final int APPLY_LEAVE = 1;
    private static final int LEAVE_SYNC_BACKGROUND_VISIBLE = 0;
    private static final int LEAVE_SYNC_BACKGROUND_INVISIBLE = -1;
    TextView mApplyDate, mRemainingLeaves;
    EditText mReliefPerson, mContectNumber, mReasonForLeave;
    TextView mNumberOfDay;
    Button mFromDate;
    Button mToDate;
    CheckBox mHalfDaySelected;
    Button mApplyLeave;
    Spinner mLeaveCategoryType;
    /**
     * Written only in onClick to seed the pickers; the other methods and listeners declare locals
     * with the same names, so they never change these fields.
     */
    int mYear = 1;
    int mMonth = 1;
    int mDay = 1;
    private static long callTime = 0L;
    /**
     * Built by fillData on the UI thread and read by the background task in submit mode.
     */
    private HashMap<String, String> leaveData;

    public LMSFormFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both values in the argument bundle, which onCreate reads back.
     */
    public static LMSFormFragment newInstance(String param1, String param2) {
        LMSFormFragment fragment = new LMSFormFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the bare constructor, so both params
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Silent fetch (-1): the reply is parsed but no view is touched, since none exists yet.
        fetchLeaveType(LEAVE_SYNC_BACKGROUND_INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLmsView = inflater.inflate(R.layout.fragment_lmsform, container, false);
        // Another silent fetch per view creation; together with the visible fetch in onResume,
        // first display starts three tasks.
        fetchLeaveType(LEAVE_SYNC_BACKGROUND_INVISIBLE);
        return mLmsView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visible fetch (0) shows a progress dialog and refreshes the spinner from the reply once
        // it arrives.
        fetchLeaveType(LEAVE_SYNC_BACKGROUND_VISIBLE);
        // Must run before updateUIInformation, which writes to the buttons and labels bound here.
        updateUIComponent();
        updateUIInformation();
    }


    private void updateUIComponent() {
        // With no inflated view, the widget fields stay unbound and the spinner is not filled.
        if (mLmsView != null) {
            mApplyDate = (TextView) mLmsView.findViewById(R.id.lms_current_date);
            mRemainingLeaves = (TextView) mLmsView.findViewById(R.id.lms_remaining_leave);
            mFromDate = (Button) mLmsView.findViewById(R.id.lms_from_date);
            mToDate = (Button) mLmsView.findViewById(R.id.lms_to_date);
            mNumberOfDay = (TextView) mLmsView.findViewById(R.id.lms_no_of_day);
            mHalfDaySelected = (CheckBox) mLmsView.findViewById(R.id.half_day_leave);
            mApplyLeave = (Button) mLmsView.findViewById(R.id.applyLeave);
            mReasonForLeave = (EditText) mLmsView.findViewById(R.id.lms_reason);
            mReliefPerson = (EditText) mLmsView.findViewById(R.id.lms_relief_person);
            mContectNumber = (EditText) mLmsView.findViewById(R.id.lms_emergency_contact_no);
            mApplyLeave.setOnClickListener(this);
            mToDate.setOnClickListener(this);
            mFromDate.setOnClickListener(this);
            syncDataAdapter();

        }
    }

    private void syncDataAdapter() {
        String typeOfLeave = Preference.getInstance().getString(Config.KEY_LEAVE_TYPE);
        Log.d(TAG, "syncDataAdapter: "+typeOfLeave);
        // A stored value such as "A,B" becomes ["A","B"]; a single name without a comma falls back
        // to the defaults.
        if (!typeOfLeave.isEmpty() && typeOfLeave.contains(",")) {
            mTypeOfLeaveCategory = typeOfLeave.split(",");
        } else {
            // Copies the defaults into a separate array rather than pointing at
            // mTypeOfLeaveCategoryDefault.
            mTypeOfLeaveCategory = new String[mTypeOfLeaveCategoryDefault.length];
            System.arraycopy(mTypeOfLeaveCategoryDefault, 0,
                    mTypeOfLeaveCategory, 0, mTypeOfLeaveCategoryDefault.length);
        }

        if (mLmsView != null) {
            mLeaveCategoryType = (Spinner) mLmsView.findViewById(R.id.lms_category);
            // A new adapter is attached on every refresh, so the spinner always reflects the
            // latest stored list.
            mLeaveCategoryType.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, mTypeOfLeaveCategory));
            mLeaveCategoryType.setOnItemSelectedListener(this);
            // Restores the shared last position, which also drives the balance label through
            // onItemSelected.
            mLeaveCategoryType.setSelection(mLastSelectedLeaveType);
        }
    }

    /**
     * Resets all three date fields to today in M/d/yyyy form without zero padding, plus a trailing
     * space; month index 2 and day 5 give text starting "3/5/". converte still parses this because
     * SimpleDateFormat.parse ignores trailing text.
     */
    private void updateUIInformation() {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        mFromStartDate = c.getTime();
        mToStartDate = c.getTime();
        mFromDate.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
        mToDate.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
        mApplyDate.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));

    }

    /**
     * Same date reset as updateUIInformation, and it also clears the day count and the text inputs
     * and hides the half-day box; it runs after a successful submission.
     */
    private void resetData() {
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        mFromStartDate = c.getTime();
        mToStartDate = c.getTime();
        mFromDate.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
        mToDate.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
        mApplyDate.setText(new StringBuilder()
                // Month is 0 based, just add 1
                .append(mMonth + 1).append("/").append(mDay).append("/").append(mYear).append(" "));
        mNumberOfDay.setText("");
        mHalfDaySelected.setVisibility(View.INVISIBLE);

        mReasonForLeave.setText("");
        mReliefPerson.setText("");
        mContectNumber.setText("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, otherwise attaching
        // throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Logs the day field as left by the previous picker, not the one about to open.
        Log.d(TAG, "onClick: the selected date is " + mDay);
        switch (view.getId()) {
            case R.id.lms_from_date:
                // Date.getYear() counts from 1900
                mYear = mFromStartDate.getYear() + 1900;
                mMonth = mFromStartDate.getMonth();
                mDay = mFromStartDate.getDate();
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new mFromDateSetListener(), mYear, mMonth,
                        mDay);
                // The from date cannot be earlier than mFromStartDate.
                dialog.getDatePicker().setMinDate(mFromStartDate.getTime());
                try {
                    Date toMaxDate = converte(mToDate.getText().toString());
                    // The current to date becomes the upper limit only when the inclusive count
                    // from mFromStartDate to it exceeds 1, so a to date equal to that day adds no
                    // limit.
                    if (getDiffNumberOfDays(mFromStartDate, toMaxDate) > 1) {
                        dialog.getDatePicker().setMaxDate(toMaxDate.getTime());
                    }
                } catch (ParseException e) {
                    Log.d(TAG, "dialog show: ");
                }
                dialog.show();
                break;
            case R.id.lms_to_date:
                mYear = mToStartDate.getYear() + 1900;
                mMonth = mToStartDate.getMonth();
                mDay = mToStartDate.getDate();
                DatePickerDialog toDatedialog = new DatePickerDialog(getActivity(),
                        new mToDateSetListener(), mYear, mMonth,
                        mDay);
                // Once a from date is picked, the to-picker cannot go before it.
                toDatedialog.getDatePicker().setMinDate(mToStartDate.getTime());
                toDatedialog.show();
                break;
            case R.id.applyLeave:
                try {
                    String text = "";
                    // Both dates come from the button texts, so they reflect whatever the pickers
                    // or a reset last wrote.
                    Date fromDate = converte(mFromDate.getText().toString());
                    Date toDate = converte(mToDate.getText().toString());
                    int no_of_days = getDiffNumberOfDays(fromDate, toDate);
                    // A count below 1 means the to date is before the from date, so submission
                    // stops here.
                    if (no_of_days < 1) {
                        Utils.displayDialog(getActivity(), "To date is not correct, please select !!!");
                        break;
                    } else if (no_of_days == 1) {
                        // For a single day, an empty count label is filled with "1" so fillData
                        // sends a value.
                        if (mNumberOfDay.getText().toString().isEmpty()) {
                            mNumberOfDay.setText("" + no_of_days);
                        }
                    }
                    text = "from " + logicToCalculateTypeofLeave() + " account ";
                    try {
                        // If the balance label is not an integer, for example empty, the
                        // NumberFormatException is only logged and submission continues without
                        // the balance check.
                        if (no_of_days > Integer.parseInt(mRemainingLeaves.getText().toString())) {
                            Toast.makeText(getActivity(), "Your leave balance is low please check leave type balance or contact HR Manager", Toast.LENGTH_LONG).show();
                            break;
                        }
                    } catch (NumberFormatException exceptionObj) {
                        Log.d(TAG, "onClick: Remaining Leave balance checking failed");

                    } catch (Exception e) {

                    }
                    if (no_of_days == 1) {
                        // The half-day box is consulted only when the range is a single day.
                        if (logicToCalculateHalfDay()) {
                            text = "Half day leave applied";
                        } else {
                            text = "One Day leave applied";
                        }

                    } else if (no_of_days > 1) {
                        text = "" + no_of_days + " days leave applied";
                    } else {
                        text = "Please choose correct days for leave ";
                    }

                    // Builds the request map and goes on to field validation and the confirmation
                    // dialog.
                    fillData();

                    if (no_of_days >= 1) {
                        text = text + " from " + logicToCalculateTypeofLeave() + " account ";
                    }
                } catch (ParseException e) {
                    Log.d(TAG, "dialog show: ");
                }
                break;
            default:
                break;
        }
    }

    private void fillData() {
        leaveData = new HashMap<>();
        // The sent id is the spinner position plus one, and the dates are sent as button text,
        // trailing space included.
        leaveData.put(Config.LEAVE_TYPES_ID, "" + getTypeofLeaveId());
        leaveData.put(Config.START_DATE, mFromDate.getText().toString());
        leaveData.put(Config.END_DATE, mToDate.getText().toString());
        leaveData.put(Config.REASON_OF_LEAVE, mReasonForLeave.getText().toString());
        leaveData.put(Config.RELIEF_PERSON, mReliefPerson.getText().toString());
        // The count sent is the label text, which updateNumberOfLeaveDays or onClick filled, not
        // the count just computed.
        leaveData.put(Config.NO_OF_DAYS, mNumberOfDay.getText().toString());
        leaveData.put(Config.CONTACT_NO, mContectNumber.getText().toString());
        applyLeaveWS();
    }

    private String logicToCalculateTypeofLeave() {
        // Default label, used when the spinner is not bound or has no selected item.
        String leaveType = mTypeOfLeaveCategoryDefault[0];
        if (mLeaveCategoryType != null) {
            if (mLeaveCategoryType.getSelectedItem() != null) {
                leaveType = mLeaveCategoryType.getSelectedItem().toString();
            }
        }
        return leaveType;
    }

    private int getTypeofLeaveId() {
        // Position 0 gives id 1; the id is also stored under Config.KEY_LEAVE_TYPE_ID as a side
        // effect.
        int position = mLeaveCategoryType.getSelectedItemPosition() + 1;
        Log.d(TAG, "getTypeofLeaveId: " + position);
        Preference.getInstance().setString(Config.KEY_LEAVE_TYPE_ID, "" + position);
        return position;
    }

    private boolean logicToCalculateHalfDay() {
        return mHalfDaySelected.isChecked();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Stores the position in the static field, so getNumberOfRemainingLeaves reads the balance
        // for the category just chosen.
        if (mLastSelectedLeaveType != i) {
            mLastSelectedLeaveType = i;
        }
        mRemainingLeaves.setText(getNumberOfRemainingLeaves());
    }

    private String getNumberOfRemainingLeaves() {
        String numberOfLeave = "";
        // Each of the three known positions has its own preference key; any other position logs
        // and returns an empty string.
        switch (mLastSelectedLeaveType) {
            case LEAVE_TYPES_ID_1:
                numberOfLeave = Preference.getInstance().getString(Config.KEY_REMAINING_LEAVE);
                break;
            case LEAVE_TYPES_ID_2:
                numberOfLeave = Preference.getInstance().getString(Config.KEY_REMAINING_LEAVE_2);
                break;
            case LEAVE_TYPES_ID_3:
                numberOfLeave = Preference.getInstance().getString(Config.KEY_REMAINING_LEAVE_3);
                break;
            default:
                Log.d(TAG, "getNumberOfRemainingLeaves: No leave type selected");
                break;
        }
        return numberOfLeave;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Writes the chosen from date to its button and makes it the minimum for the to-picker.
     */
    class mFromDateSetListener implements DatePickerDialog.OnDateSetListener {

        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            int mYear = year;
            int mMonth = monthOfYear;
            int mDay = dayOfMonth;
            // The month is not padded but the day is, so month index 0 with day 7 gives
            // "1/07/<year> ".
            StringBuilder fromDate = new StringBuilder()
                    // Month is 0 based so add 1
                    .append(mMonth + 1).append("/").append(getDayFormat(mDay)).append("/").append(mYear).append(" ");
            mFromDate.setText(fromDate);
            try {
                // Parsing back the text just shown gives midnight of the chosen day as the
                // to-picker minimum; if parsing fails, the old minimum remains.
                mToStartDate = converte("" + fromDate);
            } catch (ParseException e) {
                Log.d(TAG, "onDateSet: ");
            }
            // Recomputes the day count from both button texts.
            updateNumberOfLeaveDays();
        }
    }

    /**
     * Writes only the to button; neither picker minimum changes.
     */
    class mToDateSetListener implements DatePickerDialog.OnDateSetListener {

        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            int mYear = year;
            int mMonth = monthOfYear;
            int mDay = dayOfMonth;
            mToDate.setText(new StringBuilder()
                    // Month is 0 based so add 1
                    .append(mMonth + 1).append("/").append(getDayFormat(mDay)).append("/").append(mYear).append(" "));

            updateNumberOfLeaveDays();
        }
    }

    /**
     * Pads single-digit days: 7 becomes "07", and 12 stays "12".
     */
    private CharSequence getDayFormat(int day) {
        return day > 9 ? "" + day : "0" + day;
    }

    /**
     * Recomputes the inclusive count from the two button texts; a count of zero or less leaves the
     * previous label text in place, and a parse failure is only logged.
     */
    private void updateNumberOfLeaveDays() {
        String toDateStr = mToDate.getText().toString();
        String fromDateStr = mFromDate.getText().toString();
        try {
            int number_of_days = getDiffNumberOfDays(converte(mFromDate.getText().toString()), converte(mToDate.getText().toString()));
            // For any positive count, the half-day box ends up hidden.
            if (number_of_days > 0) {
                if(number_of_days==1){
                    mHalfDaySelected.setVisibility(View.INVISIBLE);
                }else{
                    mHalfDaySelected.setVisibility(View.INVISIBLE);
                }
                mNumberOfDay.setText(String.valueOf(number_of_days));
            }
        } catch (ParseException e) {
            Log.d(TAG, "updateNumberOfLeaveDays: ");
        }
    }

    // Difference between two dates
    public int getDiffNumberOfDays(Date firstDate, Date lastDate) {
        Calendar last = Calendar.getInstance();
        last.setTime(lastDate);
        Calendar first = Calendar.getInstance();
        first.setTime(firstDate);
        // Starts from the day-of-year gap; crossing years makes it negative until the loop below
        // adds whole years.
        int difference = last.get(Calendar.DAY_OF_YEAR) - first.get(Calendar.DAY_OF_YEAR);
        // account for the length of every year between the two dates
        Calendar year = (Calendar) first.clone();
        // Adds the length of each year from the first date's year up to the last; day 364 of a
        // 365-day year to day 2 of the next gives 2 - 364 + 365 = 3.
        while (year.get(Calendar.YEAR) < last.get(Calendar.YEAR)) {
            difference += year.getActualMaximum(Calendar.DAY_OF_YEAR);
            year.add(Calendar.YEAR, 1);
        }
        // Handles a last date in an earlier year by subtracting the lengths of the years stepped
        // back over.
        while (year.get(Calendar.YEAR) > last.get(Calendar.YEAR)) {
            year.add(Calendar.YEAR, -1);
            difference -= year.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        // Makes the count include both end days; the example above becomes 4.
        difference++;
        Log.d(TAG, "getDiffNumberOfDays: "+difference);
        return difference;
    }

    public Date converte(String sData) throws ParseException {
        // A new formatter per call; the default lenient parsing accepts one-digit months and days,
        // and a ParseException is thrown when the text does not begin with a date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        return simpleDateFormat.parse(sData);
    }


    private void applyLeaveWS() {
        // Needs network access first, then a non-blank reason, relief person and contact number,
        // before the confirmation dialog is shown.
        if (Utils.isNetworkAvailable(getActivity())) {
            if (!mReasonForLeave.getText().toString().trim().isEmpty() &&
                    !mReliefPerson.getText().toString().trim().isEmpty() &&
                    !mContectNumber.getText().toString().trim().isEmpty()) {
                submitDialog(getString(R.string.lms_apply_leave_msg));
            } else {
                Utils.displayDialog(getActivity(), "Please insure all fields should have fill correctly!!!");
            }
        } else {
            Utils.displayDialog(getActivity(), getResources().getString(R.string.internet_notavailable));
        }
    }

    /**
     * Non-cancelable confirmation; only "Yes" starts the submit task, and "No" just closes the
     * dialog.
     */
    void submitDialog(String displayMsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set title
        alertDialogBuilder.setTitle(getString(R.string.lms_apply_leave));

        // set dialog message
        alertDialogBuilder
                .setMessage(displayMsg)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        fetchLeaveType(APPLY_LEAVE);

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Mode read by the next ApplyLeaveAsyncTask; fetchLeaveType must set it before creating the
     * task.
     */
    int isApplyLeave = 0;
    /**
     * Raw reply from the submit call, written in the background and checked in onPostExecute,
     * because the returned result may be replaced by the balance reply.
     */
    String mApplyLeaveStatus = "";

    private void fetchLeaveType(int leaveCallType) {
        isApplyLeave = leaveCallType;
        new ApplyLeaveAsyncTask().execute();
    }

    class ApplyLeaveAsyncTask extends AsyncTask<String, String, String> {

        ProgressDialog pdLoading = null;
        /**
         * Copied when the task is constructed, so a later fetchLeaveType call with another mode
         * does not change a task already created.
         */
        int isApplyLeave = LMSFormFragment.this.isApplyLeave;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Silent mode shows no progress dialog; the other modes show a non-cancelable one
            // whose message depends on submit versus fetch.
            if (isApplyLeave == LEAVE_SYNC_BACKGROUND_INVISIBLE) {
                Log.d(TAG, "onPreExecute: fetching leave balance from server");
                if (pdLoading != null) {
                    pdLoading.hide();
                }
            } else {
                //this method will be running on UI thread
                pdLoading = new ProgressDialog(getActivity());
                if (isApplyLeave == APPLY_LEAVE) {
                    pdLoading.setMessage("\tLeave request submitting...");
                } else {
                    pdLoading.setMessage("\tLeave details fetching...");
                }
                pdLoading.setCancelable(false);
                pdLoading.show();
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";
            // Submit mode: if the reply contains Config.SUCCEED_CALL, the result becomes the fresh
            // remaining-balance reply; otherwise the submit reply itself is returned.
            if (isApplyLeave == APPLY_LEAVE) {
                response = WebServiceConnector.getInstance().ApplyLeave(getActivity(), leaveData);
                Log.d(TAG, "doInBackground: ApplyLeave " + response);
                mApplyLeaveStatus = response;
                if (response.contains(Config.SUCCEED_CALL)) {
                    response = WebServiceConnector.getInstance().getRemainingNumberOfLeaves();
                    Log.d(TAG, "doInBackground: apply leave type " + response);
                }
            } else {
                // Fetch modes return the leave-types reply and the balance reply joined by ";".
                if (isApplyLeave == LEAVE_SYNC_BACKGROUND_VISIBLE ||
                        isApplyLeave == LEAVE_SYNC_BACKGROUND_INVISIBLE) {
                    response = WebServiceConnector.getInstance().LeaveType();
                    Log.d(TAG, "doInBackground: fetch leave type " + response);
                    response = response + ";";
                }
                response = response + WebServiceConnector.getInstance().getRemainingNumberOfLeaves();
                Log.d(TAG, "doInBackground: fetch leave type " + response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // Silent results are parsed even when the fragment is no longer added, because no view
            // is touched.
            if (isApplyLeave == LEAVE_SYNC_BACKGROUND_INVISIBLE) {
                ParseJSON.getInstance().parseJSONForLeaveType(result);
            } else if (isAdded()) {
                if (pdLoading != null) {
                    pdLoading.dismiss();
                }
                if (isApplyLeave == APPLY_LEAVE) {
                    // On success it shows a message, refreshes balances and resets the form; an
                    // "already requested" reply only shows a message, and any other reply shows
                    // nothing.
                    if (mApplyLeaveStatus.contains(Config.SUCCEED_CALL)) {

                        Utils.displayDialog(getActivity(), getString(R.string.lms_apply_leave_response_success));
                        updateCurrentRemainingLeaveInformation(result);
                        resetData();
                    } else if (mApplyLeaveStatus.contains(Config.ALREADY_WS_CALL)) {
                        Utils.displayDialog(getActivity(), getString(R.string.lms_apply_leave_already_requested));
                    }
                } else {
                    if (isApplyLeave == LEAVE_SYNC_BACKGROUND_VISIBLE) {
                        updateCurrentAvailableLeaveInformation(result);
                    } else {
                        updateCurrentRemainingLeaveInformation(result);
                    }
                }
            }
        }

        /**
         * Parses the combined fetch reply as leave types and rebuilds the spinner; an empty or
         * null result changes nothing.
         */
        void updateCurrentAvailableLeaveInformation(String result) {
            if (result != null && !result.isEmpty()) {
                ParseJSON.getInstance().parseJSONForLeaveType(result);
                syncDataAdapter();
            }
        }

        /**
         * Parses the reply as remaining balances and rebuilds the spinner, which re-applies the
         * last selected position.
         */
        void updateCurrentRemainingLeaveInformation(String result) {
            if (result != null && !result.isEmpty()) {
                ParseJSON.getInstance().parseJSONForRemainingLeave(result);
                syncDataAdapter();
                getNumberOfRemainingLeaves();
            }
        }
    }
}
