package com.ixvivan.rki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestSupport {

    @Test
    public void goodLoginStoresProfileAndTheDayPunchState() {
        server.employees.get("1").checkedIn = new Date();
        startAndLogin("asha", "asha@123");
        assertEquals("1", Preference.getInstance().getString(Config.KEY_EMP_ID));
        assertEquals("Asha Verma", Preference.getInstance().getString(Config.KEY_EMP_NAME));
        assertEquals("RKI0001", Preference.getInstance().getString(Config.KEY_EMP_CODE));
        assertEquals("asha", Preference.getInstance().getString(Config.LOGIN_CREDENTIALS));
        assertTrue(Preference.getInstance().isPunchedLogin());
        assertFalse(Preference.getInstance().isLoggedOut());
    }

    @Test
    public void refusedOrEmptyCredentialsEndInAMessageAndAttendanceAsksAgain() {
        startAndLogin("asha", "wrong");
        assertEquals("Invalid user name or password", dialogText());
        assertEquals("", Preference.getInstance().getString(Config.KEY_EMP_ID));

        activity.reloginDialog();
        login("asha", "");
        assertEquals("Please enter user name and password", dialogText());

        click(R.id.dashboard_attendance);
        click(R.id.punchButton);
        assertEquals(Config.SESSION_EXPIRE_MSG, dialogText());
        login("ravi", "ravi@123");
        assertEquals("2", Preference.getInstance().getString(Config.KEY_EMP_ID));
    }

    @Test
    public void storedPushTokenReachesTheServerAfterLogin() {
        Robolectric.buildService(TokenService.class).create().get().onTokenRefresh();
        startAndLogin("asha", "asha@123");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.employees.get("1").deviceToken);
    }
}
