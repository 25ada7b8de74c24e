/*
 * Singleton over the app's private shared preferences file, reached through AppController, with
 * some state held only in memory: the punch-in date, the logged-out flag, a login timestamp, a
 * location and two help timestamps. Punch times are persisted as epoch milliseconds, with 0
 * meaning none. savePunchLogin, putDate and savePunchLogout write them and update the in-memory
 * state, while getLoggedInTimeMillis, getSavedPunchLogout and syncDate read them back into memory.
 * isSessionFinished combines the stored login name with that in-memory state, so after a process
 * restart one of the reload methods has to run first or it reports the session as finished. Each
 * write commits synchronously.
 */
package com.ixvivan.rki;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Preference {
    private static final String TAG = "Preference";

    /**
     * Created eagerly when the class loads.
     */
    private static Preference ourInstance = new Preference();

    /**
     * boolean to check logged out status
     */
    private static boolean isLoggedOut = false;

    /**
     * date to store login date
     */
    private static Date mPunchLoginDate;

    /**
     * long to store timestamp for login
     */
    private long mLoginTime = -1;

    /**
     * Last location passed to setUpdatedCurrentLocation; held in memory only and null until set.
     */
    private Location location = null;

    public static Preference getInstance() {
        return ourInstance;
    }

    private Preference() {

    }

    public void setLoginTime(long loginTime) {
        mLoginTime = loginTime;
    }

    public long getLoginTime() {
        return mLoginTime;
    }

    /**
     * Milliseconds since setLoginTime; if it was never called, mLoginTime is -1, so the result is
     * the current time plus 1.
     */
    public long getTotalLoginTime() {
        return (System.currentTimeMillis() - mLoginTime);
    }


    public boolean isLoggedOut() {
        return isLoggedOut;
    }

    public void setLoggedOut(boolean status) {
        isLoggedOut = status;
    }


    /**
     * True once a non-null date has been set in this process, either directly or by reloading from
     * preferences.
     */
    public boolean isPunchedLogin() {
        return mPunchLoginDate != null;
    }

    public Date getPunchLoginDateTime() {
        return mPunchLoginDate;
    }

    public void setPunchLoginDateTime(Date loginDate) {
        Log.d(TAG, "setPunchLoginDateTime: " + loginDate);
        mPunchLoginDate = loginDate;
    }

    /**
     * Writes the same key as savePunchLogin and also updates the in-memory punch-in date.
     */
    public void putDate(Date date) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        setPunchLoginDateTime(date);

        // 0 is the no-punch-in marker that getLoggedInTimeMillis checks for.
        if (date != null)
            editor.putLong(Config.KEY_PUNCH_LOGGED_IN, date.getTime());
        else
            editor.putLong(Config.KEY_PUNCH_LOGGED_IN, 0);

        editor.commit();
    }

    /**
     * Punch data is cleared when no backup name is stored, or when a non-empty new name differs
     * from it; with backup "a", user "b" clears, user "a" keeps, and an empty name keeps.
     */
    public void saveLoginData(String userName, String userpwd) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String lastLoggedInUserName = prefs.getString(Config.LOGIN_CREDENTIALS_BACKUP, "");
        SharedPreferences.Editor editor = prefs.edit();

        //Delete Local PunchData
        if (lastLoggedInUserName.isEmpty()) {
            // Clearing commits through its own editors before this editor's commit.
            clearLocalPunchData();
        } else if (!userName.isEmpty() && !userName.equals(lastLoggedInUserName)) {
            clearLocalPunchData();
        }

        editor.putString(Config.LOGIN_CREDENTIALS, userName);
        // Stored as a salted hash string, not as the entered text.
        editor.putString(Config.LOGIN_CREDENTIALS_PWD, hashPassword(userpwd));

        editor.commit();
    }

    /**
     * Uses a fresh 16-byte random salt on every call, PBKDF2 with HMAC-SHA1, 10000 iterations and
     * a 256-bit key, and returns the Base64 salt and hash joined by a colon. It returns an empty
     * string if the algorithm is unavailable; a null password throws NullPointerException, which
     * is not caught.
     */
    private String hashPassword(String password) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.d(TAG, "hashPassword: " + e.getMessage());
            return "";
        }
    }

    /**
     * The stored backup name is compared with the given one; if they differ, every key is removed
     * and only the given name is written back, under LOGIN_CREDENTIALS rather than the backup key.
     */
    public void clearPreferenceSettings(String backupUserName) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        /**
         * keep same user backup
         */
        String stringFromSharedPrefs = prefs.getString(Config.LOGIN_CREDENTIALS_BACKUP, "");

        if (!stringFromSharedPrefs.contentEquals(backupUserName)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            Log.d(TAG, "Preferences cleared  as new user logged in");
            editor.putString(Config.LOGIN_CREDENTIALS, backupUserName);
            editor.commit();
        } else {
            Log.d(TAG, "Preferences should be retained as same user logged in");
        }
    }

    /**
     * Zeroes both stored punch times and resets the in-memory punch-in date and logged-out flag.
     */
    public void clearLocalPunchData() {
        putDate(null);
        savePunchLogout(null);
    }

    /**
     * Uses the caller's context instead of AppController and stores the string under the key named
     * by ImageType.
     */
    public void saveImageData(Context activity, String imageData, String ImageType) {
        SharedPreferences prefs = activity.getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(ImageType, imageData);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored under that key; otherwise the stored string is decoded
     * as Base64.
     */
    public byte[] getsavedImageData(Context activity, String ImageType) {
        byte[] array = null;
        SharedPreferences prefs = activity.getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String stringFromSharedPrefs = prefs.getString(ImageType, null);
        if (stringFromSharedPrefs != null)
            array = Base64.decode(stringFromSharedPrefs, Base64.DEFAULT);

        return array;
    }

    public void saveProfileData(String empid, String empCode, String empName, String empImage) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Config.KEY_EMP_ID, empid);
        editor.putString(Config.KEY_EMP_CODE, empCode);
        editor.putString(Config.KEY_EMP_NAME, empName);
        editor.putString(Config.KEY_EMP_IMAGE, empImage);
        editor.commit();
    }

    public void savePunchLogin(Date date) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        setPunchLoginDateTime(date);
        if (date != null)
            editor.putLong(Config.KEY_PUNCH_LOGGED_IN, date.getTime());
        else
            editor.putLong(Config.KEY_PUNCH_LOGGED_IN, 0);
        editor.commit();
    }

    /**
     * The logged-out flag becomes true only for a non-null date.
     */
    public void savePunchLogout(Date date) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (date != null) {
            editor.putLong(Config.KEY_EMP_PUNCH_LOGOUT_TIME, date.getTime());
            setLoggedOut(true);
        } else {
            editor.putLong(Config.KEY_EMP_PUNCH_LOGOUT_TIME, 0);
            setLoggedOut(false);
        }

        editor.commit();

    }

    /**
     * Also refreshes the in-memory logged-out flag from the stored value, treating any positive
     * value as logged out.
     */
    public long getSavedPunchLogout() {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);

        long dateInfo = 0;

        dateInfo = prefs.getLong(Config.KEY_EMP_PUNCH_LOGOUT_TIME, 0);

        if (dateInfo > 0) {
            setLoggedOut(true);
        } else {
            setLoggedOut(false);
        }

        return dateInfo;
    }

    /**
     * A missing key returns 0 and leaves the in-memory date unchanged; a stored 0 clears it.
     */
    public long getLoggedInTimeMillis() {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);

        long dateInfo = 0;
        if (prefs.contains(Config.KEY_PUNCH_LOGGED_IN)) {
            dateInfo = prefs.getLong(Config.KEY_PUNCH_LOGGED_IN, 0);
            if (dateInfo != 0) {
                setPunchLoginDateTime(new Date(dateInfo));
            } else {
                setPunchLoginDateTime(null);
            }
        }

        Log.d(TAG, "getLoggedInTimeMillis: " + dateInfo);

        return dateInfo;
    }

    public void saveLeaveTypeData(String leavetypes) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(Config.KEY_LEAVE_TYPE_LIST, leavetypes);
        editor.commit();

    }

    /**
     * Returns an empty string if no list has been saved.
     */
    public String getLeaveTypeData() {

        return AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(Config.KEY_LEAVE_TYPE_LIST, "");
    }

    /**
     * Returns an empty string for a missing key.
     */
    public String getString(String keyID) {
        SharedPreferences prefs = AppController.getInstance().getSharedPreferences(
                Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String stringFromSharedPrefs = prefs.getString(keyID, "");
        return stringFromSharedPrefs;
    }

    public void setString(String keyID, String value) {
        SharedPreferences settings = AppController.getInstance().getSharedPreferences(
                Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(keyID, value);
        editor.commit();
    }

    /**
     * Nothing happens unless KEY_EMP_PUNCH_LOGIN_TIME exists; the login time is restored to memory
     * only, while the logout time goes through savePunchLogout, which commits it again and sets
     * the logged-out flag.
     */
    public void syncDate() {

        Date date = null;
        Log.d(TAG, "syncDate: " + date);
        SharedPreferences prefs;

        long dateInfo = 0;
        prefs = AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs.contains(Config.KEY_EMP_PUNCH_LOGIN_TIME)) {
            dateInfo = prefs.getLong(Config.KEY_EMP_PUNCH_LOGIN_TIME, 0);
            if (dateInfo != 0) {
                date = new Date(dateInfo);
            }
            setPunchLoginDateTime(date);

            date = null;
            dateInfo = prefs.getLong(Config.KEY_EMP_PUNCH_LOGOUT_TIME, 0);
            if (dateInfo != 0) {
                date = new Date(dateInfo);
            }
            savePunchLogout(date);
        }
    }

    public Location getUpdatedCurrentLocation() {
        return location;
    }

    public void setUpdatedCurrentLocation(Location updatedLocation) {
        location = updatedLocation;
    }

    /**
     * Help timestamps are kept in memory only and start at 0.
     */
    long helpRegisteredTime;
    long helpRaiseTime;

    public void setHelpRegisteredTime(long helpRegisteredTime) {
        this.helpRegisteredTime = helpRegisteredTime;
    }

    public void setHelpRaiseTime(long helpRaiseTime) {
        this.helpRaiseTime = helpRaiseTime;
    }


    public long getHelpRegisteredTime() {
        return helpRegisteredTime;
    }

    public long getHelpRaiseTime() {
        return helpRaiseTime;
    }


    /**
     * Boolean to check end user session
     *
     * @return true if user session ended either explicitly or implicitly
     * false if user session is valid
     */
    public boolean isSessionFinished() {
        // Any one of three conditions ends the session: an empty stored login name, the logged-out
        // flag being set, or no punch-in date in memory; for example, a stored name with a
        // punch-in date and no logout gives false.
        boolean sessionStatus = false;


        boolean isUserSignout = getString(Config.LOGIN_CREDENTIALS).isEmpty();

        if (isUserSignout) {
            sessionStatus = true;

        } else if (isLoggedOut) {
            sessionStatus = true;
        } else if (!isPunchedLogin()) {
            sessionStatus = true;
        }

        return sessionStatus;
    }
}
