/*
 * Presses help with SMS and location granted and a GPS fix at 26.912, 75.787. It checks that one
 * text goes to each of the two HR numbers and names the employee, their code and the position. It
 * then fakes the sent and delivered reports, checks the toasts each one raises, and checks that
 * destroying the activity unregisters the receiver.
 */
package com.ixvivan.rki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HelpTest extends AppTestSupport {

    @Test
    public void helpTextsBothHrNumbersWithNameCodeAndLocation() {
        grantWithLastLocation(26.912, 75.787, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        startAndLogin("asha", "asha@123");

        click(R.id.dashboard_help);
        // The position appears rounded to two decimals: 26.912 becomes 26.91 and 75.787 becomes
        // 75.79.
        String text = "Alarm!\nThis is alarming situation with Asha Verma(RKI0001)\n geo:lat 26.91 lon 75.79\nPlease send help!";
        assertEquals(List.of(Config.S_V_JOHRI_RKIHR + ": " + text, Config.RISHI_MUDGAL_RKIHR + ": " + text), sent);

        // An ordered "sent" broadcast with RESULT_OK stands in for the radio's report of a sent
        // SMS.
        activity.sendOrderedBroadcast(new Intent("sent"), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals("Transmission successful", ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent("delivered"));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Help is registered"));

        controller.destroy();
        assertFalse(WebServiceConnector.isBroadcastRecieverRegistered);
    }
}
