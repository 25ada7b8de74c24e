package com.ixvivan.rki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = HelpTest.RecordingSmsManager.class)
public class HelpTest extends AppTestSupport {
    static final List<String> sent = new ArrayList<>();

    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        @Implementation
        protected void sendTextMessage(String destination, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
            sent.add(destination + ": " + text);
            super.sendTextMessage(destination, scAddress, text, sentIntent, deliveryIntent);
        }
    }

    @Test
    public void helpTextsBothHrNumbersWithNameCodeAndLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(26.912);
        location.setLongitude(75.787);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        startAndLogin("asha", "asha@123");
        sent.clear();

        click(R.id.dashboard_help);
        String text = "Alarm!\nThis is alarming situation with Asha Verma(RKI0001)\n geo:lat 26.91 lon 75.79\nPlease send help!";
        assertEquals(List.of(com.ixvivan.rki.Config.S_V_JOHRI_RKIHR + ": " + text, com.ixvivan.rki.Config.RISHI_MUDGAL_RKIHR + ": " + text), sent);

        activity.sendOrderedBroadcast(new Intent("sent"), null, null, null, Activity.RESULT_OK, null, null);
        idle();
        assertEquals("Transmission successful", ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent("delivered"));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Help is registered"));

        controller.destroy();
        assertFalse(WebServiceConnector.isBroadcastRecieverRegistered);
    }

    @Test
    public void helpWithoutSmsPermissionAsksForIt() {
        startAndLogin("asha", "asha@123");
        sent.clear();
        click(R.id.dashboard_help);
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(sent.isEmpty());
    }
}
