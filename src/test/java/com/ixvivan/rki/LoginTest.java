/*
 * Checks login and what it stores. A good login keeps the profile, the user name, a password that
 * is not stored as typed, and the day's punch state from the server. A wrong or empty password
 * shows a message and reopens the dialog, and a punch attempt without a login asks again. Other
 * tests check how missing check-in and check-out times are restored, and that a stored push token
 * reaches the server.
 */
package com.ixvivan.rki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestSupport {

    @Test
    public void goodLoginStoresProfileAndTheDayPunchState() {
        // The stub server already holds a check-in for today, so login must come back punched in.
        server.employees.get("1").checkedIn = new Date();
        startAndLogin("asha", "asha@123");
        assertEquals("1", Preference.getInstance().getString(Config.KEY_EMP_ID));
        assertEquals("Asha Verma", Preference.getInstance().getString(Config.KEY_EMP_NAME));
        assertEquals("RKI0001", Preference.getInstance().getString(Config.KEY_EMP_CODE));
        assertEquals("asha", Preference.getInstance().getString(Config.LOGIN_CREDENTIALS));
        String storedPassword = Preference.getInstance().getString(Config.LOGIN_CREDENTIALS_PWD);
        // The stored password must exist and must not contain the typed text.
        assertFalse(storedPassword.isEmpty() || storedPassword.contains("asha@123"));
        assertTrue(Preference.getInstance().isPunchedLogin());
        assertFalse(Preference.getInstance().isLoggedOut());
    }

    @Test
    public void refusedOrEmptyCredentialsEndInAMessageAndAttendanceAsksAgain() {
        startAndLogin("asha", "wrong");
        assertEquals("Invalid user name or password", dialogText());
        assertEquals("", Preference.getInstance().getString(Config.KEY_EMP_ID));
        confirm();

        // An empty password is refused before any network call.
        login("asha", "");
        assertEquals("Please enter user name and password", dialogText());
        confirm();
        assertNotNull(loginDialog());

        // With no employee id stored, a punch shows the session-expired prompt, and logging in as
        // "ravi" stores id 2.
        click(R.id.dashboard_attendance);
        click(R.id.punchButton);
        assertEquals(Config.SESSION_EXPIRE_MSG, dialogText());
        login("ravi", "ravi@123");
        assertEquals("2", Preference.getInstance().getString(Config.KEY_EMP_ID));
    }

    @Test
    public void checkInOrCheckOutTimeMissingLeavesTheDayNotLoggedOut() {
        Preference.getInstance().savePunchLogin(new Date());
        // Null times from the server clear the punched-in state that was just saved.
        ParseJSON.getInstance().parseJSONForPunchLogin("{\"CheckedInTime\":null,\"CheckedOutTime\":null}");
        assertFalse(Preference.getInstance().isPunchedLogin());

        // Writing today's login time straight into shared preferences and then calling syncDate
        // brings back the punched-in state without a logout.
        AppController.getInstance().getSharedPreferences(Config.APP_SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putLong(Config.KEY_EMP_PUNCH_LOGIN_TIME, System.currentTimeMillis()).commit();
        Preference.getInstance().syncDate();
        assertTrue(Preference.getInstance().isPunchedLogin());
        assertFalse(Preference.getInstance().isLoggedOut());
    }

    @Test
    public void storedPushTokenReachesTheServerAfterLogin() {
        // The token service stores a token before login, and AsyncLogin later sends it to the
        // server.
        Robolectric.buildService(TokenService.class).create().get().onTokenRefresh();
        startAndLogin("asha", "asha@123");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.employees.get("1").deviceToken);
    }
}
