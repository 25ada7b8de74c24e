/*
 * Turns JSON response strings into values stored through the Preference singleton: an employee
 * profile object, a check-in/check-out object, and a leave-type array that may be followed by a
 * remaining-leave array. Each parse method returns at once on null or empty input, copies what it
 * reads into public static strings that all callers share, and hands the values to Preference,
 * which commits them to shared preferences. Every exception is caught and printed inside the
 * method, so the caller gets no signal of failure, and anything saved before the failing step
 * stays saved. parseJSONForLeaveType passes the second semicolon-separated segment of its input on
 * to parseJSONForRemainingLeave.
 */
package com.ixvivan.rki;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class ParseJSON is used to Parse JSON data.
 */
public class ParseJSON {
    /**
     * Last parsed profile values, static and so shared process-wide; each successful parseJSON
     * call overwrites them.
     */
    public static String emp_id;
    public static String emp_image;
    public static String emp_code;
    public static String emp_name;

    /**
     * Raw check-in and check-out strings from the last parseJSONForPunchLogin call, before date
     * parsing; they may hold the literal text null.
     */
    public static String emp_punch_login_time;
    public static String emp_punch_logout_time;


    /**
     * Keys looked up in the profile object; getString throws if any is missing, which skips the
     * save for the whole profile.
     */
    public static final String KEY_EMP_IMAGE = "EmpImage";
    public static final String KEY_EMP_ID    = "EmpId";
    public static final String KEY_EMP_NAME  = "EmpName";
    public static final String KEY_EMP_CODE  = "EmpCode";


    public static String TAG = ParseJSON.class.getSimpleName();
    private static ParseJSON sParseJSON = null;

    private ParseJSON() {
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static ParseJSON getInstance() {
        if (sParseJSON == null) {
            sParseJSON = new ParseJSON();
        }
        return sParseJSON;
    }

    /**
     * All four fields are read before anything is saved, so a missing or unreadable field leaves
     * the stored profile untouched.
     */
    protected void parseJSON(String json){
        if(json == null || json.isEmpty())
            return;
        try {

            JSONObject mainObject = new JSONObject(json);

            emp_id = mainObject.getString(KEY_EMP_ID);
            emp_name = mainObject.getString(KEY_EMP_NAME);
            emp_image = mainObject.getString(KEY_EMP_IMAGE);
            emp_code = mainObject.getString(KEY_EMP_CODE);

            Log.d(TAG, "parseJSON: "+emp_id+emp_name+emp_image);


            // Commits the four values to shared preferences under the Config profile keys.
            Preference.getInstance().saveProfileData(emp_id, emp_code, emp_name, emp_image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both times must be present as keys, otherwise getString throws before either time is saved.
     */
    protected void parseJSONForPunchLogin(String json){
        if(json == null || json.isEmpty())
            return;
        try {

            JSONObject mainObject = new JSONObject(json);

            emp_punch_login_time = mainObject.getString("CheckedInTime");
            emp_punch_logout_time = mainObject.getString("CheckedOutTime");

            // Expects two-digit month, day, four-digit year, then 24-hour time; no locale or time
            // zone is given, so the device defaults apply.
            SimpleDateFormat getFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

            Date newDate;
            // Empty text and the literal text null both count as no check-in; a ParseException
            // here skips the logout handling below, leaving the old logout state in place.
            if(emp_punch_login_time!= null && !emp_punch_login_time.isEmpty() && !emp_punch_login_time.equalsIgnoreCase("null")) {
                newDate = getFormatter.parse(emp_punch_login_time);
                // savePunchLogin stores the epoch milliseconds and also sets the in-memory
                // punch-in date.
                Preference.getInstance().savePunchLogin(newDate);
            }else {
                // Saving null stores 0, which Preference reads back as no punch-in.
                Preference.getInstance().savePunchLogin(null);
            }



            if(emp_punch_logout_time!= null && !emp_punch_logout_time.isEmpty() && !emp_punch_logout_time.equalsIgnoreCase("null")) {
                newDate = getFormatter.parse(emp_punch_logout_time);
                Preference.getInstance().savePunchLogout(newDate);
            } else {
                // Clearing also resets Preference's logged-out flag to false.
                Preference.getInstance().savePunchLogout(null);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The response is either one JSON array or two arrays joined by a semicolon; for example
     * "[...];[...]" yields the leave types from the first part and the remaining leave from the
     * second.
     */
    protected void parseJSONForLeaveType(String json){

        if(json == null || json.isEmpty())
            return;

        String[] jsonResponseArray = null;

        // With more than one semicolon the split gives more than two parts, and the
        // remaining-leave part is then never parsed.
        if (json.contains(";")){
            jsonResponseArray = json.split(";");
        }

        try {

            JSONArray jsonArray = null;
            if (jsonResponseArray != null){
                jsonArray = new JSONArray(jsonResponseArray[0]);
            } else {
                jsonArray = new JSONArray(json);
            }

            Log.d(TAG, "doInBackground: leave type " + jsonArray);

            // Only entries at indices 0, 1 and 2 are stored; any later entries are only logged.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject mainObject = jsonArray.getJSONObject(i);
                int leave_id = mainObject.getInt("LeaveTypesId");
                String leave_types = mainObject.getString("LeaveTypes");
                String no_of_leaves = mainObject.getString("NoOfDays");
                Log.d(TAG, "parseJSON: "+leave_id+leave_types+no_of_leaves);

                // Index 0 replaces KEY_LEAVE_TYPE while indices 1 and 2 append to it, so names A,
                // B, C give "A,B,C"; if the first name is empty, entry 0 is skipped and the next
                // name is appended to whatever an earlier call left stored.
                if(i==0 && !leave_types.isEmpty()){
                    Log.d(TAG, "parseJSON:leaveType "+leave_types);
                    Preference.getInstance().setString(Config.KEY_LEAVE_TYPE_ID,leave_id +"");
                    Preference.getInstance().setString(Config.KEY_LEAVE_TYPE,leave_types);
                    Preference.getInstance().setString(Config.KEY_NO_OF_LEAVE,no_of_leaves);
                }else if(i==1 && !leave_types.isEmpty()){
                    Log.d(TAG, "parseJSON:leaveType "+leave_types);
                    Preference.getInstance().setString(Config.KEY_LEAVE_TYPE_ID_2,leave_id +"");
                    Preference.getInstance().setString(Config.KEY_NO_OF_LEAVE_2,no_of_leaves);
                    String leave = Preference.getInstance().getString(Config.KEY_LEAVE_TYPE);
                    if(leave!= null && !leave.isEmpty())
                    Preference.getInstance().setString(Config.KEY_LEAVE_TYPE,leave+","+leave_types);
                    else
                        Preference.getInstance().setString(Config.KEY_LEAVE_TYPE,leave_types);
                }else if(i==2 && !leave_types.isEmpty()){
                    Log.d(TAG, "parseJSON:leaveType "+leave_types);
                    Preference.getInstance().setString(Config.KEY_LEAVE_TYPE_ID_3,leave_id +"");
                    Preference.getInstance().setString(Config.KEY_NO_OF_LEAVE_3,no_of_leaves);
                    String leave = Preference.getInstance().getString(Config.KEY_LEAVE_TYPE);
                    if(leave!= null && !leave.isEmpty())
                    Preference.getInstance().setString(Config.KEY_LEAVE_TYPE,leave+","+leave_types);
                    else
                        Preference.getInstance().setString(Config.KEY_LEAVE_TYPE,leave_types);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This sits outside the try block, so it runs even when the leave-type array failed to
        // parse; it needs exactly two segments.
        if (jsonResponseArray != null && jsonResponseArray.length == 2){
            parseJSONForRemainingLeave(jsonResponseArray[1]);
        }
    }

    /**
     * Remaining leave is matched by LeaveTypesId 1, 2 or 3, not by position; other ids are
     * ignored, and each entry must have an integer EmpId or getInt throws and ends the loop.
     */
    protected void parseJSONForRemainingLeave(String json){

        if(json == null || json.isEmpty())
            return;
        try {

            JSONArray jsonArray = new JSONArray(json);
            Log.d(TAG, "doInBackground: leave type " + jsonArray);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject mainObject = jsonArray.getJSONObject(i);
                int leave_id = mainObject.getInt("LeaveTypesId");
                int leave_emp_id = mainObject.getInt("EmpId");
                String remainingLeave = mainObject.getString("RemainingLeave");
                Log.d(TAG, "parseJSON: "+leave_id+leave_emp_id+remainingLeave);

                if(leave_id==1){
                    Log.d(TAG, "parseJSON:leaveType "+remainingLeave);
                    Preference.getInstance().setString(Config.KEY_REMAINING_LEAVE,remainingLeave);
                } else if(leave_id==2){
                    Log.d(TAG, "parseJSON:leaveType "+remainingLeave);
                    Preference.getInstance().setString(Config.KEY_REMAINING_LEAVE_2,remainingLeave);
                } else if(leave_id==3){
                    Log.d(TAG, "parseJSON:leaveType "+remainingLeave);
                    Preference.getInstance().setString(Config.KEY_REMAINING_LEAVE_3,remainingLeave);
                }
            }
            // The raw array string is saved only when every entry in the loop was read without an
            // exception.
            Preference.getInstance().saveLeaveTypeData(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
