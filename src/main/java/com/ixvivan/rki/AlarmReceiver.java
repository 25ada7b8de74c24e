/*
 * Shows a "Punch Logout Missed" notification when this receiver gets a broadcast, but only while
 * Preference reports that the session is not finished. If the intent carries the extra named by
 * Config.PUNCH_LOGOUT_ALARM_MANAGER_REQUEST_CODE, local punch data is cleared and the message says
 * logout was done automatically; otherwise the message is only a reminder. Tapping the
 * notification or its action opens HomeActivity with the title and text as extras.
 */
package com.ixvivan.rki;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Assigned on every path that reaches Notification, so its initial null is never shown.
     */
    String notificationMsg = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Preference.getInstance().isSessionFinished()) {
            // Only whether the extra is present matters; its value is never read.
            if (intent.hasExtra(Config.PUNCH_LOGOUT_ALARM_MANAGER_REQUEST_CODE)) {
                notificationMsg= "You have not perform punch logout operation.\nPunch Logout operation done automatically!!!";
                Preference.getInstance().clearLocalPunchData();
            } else {
                notificationMsg= "You have missed to punch logout. Please logout from Attendance or it will mark default value";
            }
            Notification(context, notificationMsg);
        }
    }

    public void Notification(Context context, String message) {

        String strtitle = "Punch Logout Missed!!!";
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("title", strtitle);
        intent.putExtra("text", message);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later notification reuse this
        // PendingIntent and replace its title and text extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.sitting).setTicker(message)
                .setContentTitle(strtitle).setContentText(message).addAction(R.drawable.sitting, "Attendance", pIntent)
                .setContentIntent(pIntent).setAutoCancel(true);

        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 makes each new notification replace the previous one instead of
        // stacking.
        notificationmanager.notify(0, builder.build());
    }

}
