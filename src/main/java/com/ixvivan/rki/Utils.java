/*
 * Static helpers: one tests for a connected active network, the other shows a message with a
 * single OK button that just dismisses it.
 */
package com.ixvivan.rki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, so it is checked first and the device counts as
        // offline rather than causing a null dereference.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void displayDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}
