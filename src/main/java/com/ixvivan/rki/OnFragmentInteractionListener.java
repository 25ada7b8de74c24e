package com.ixvivan.rki;

import android.net.Uri;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
    /**
     * onButtonPressed forwards its Uri here only while a host is attached.
     */
    public void onFragmentInteraction(Uri uri);
    public void onFragmentUpdate(Config.Status status);
}
