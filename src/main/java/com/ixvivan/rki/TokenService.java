/*
 * On a token refresh, reads the current instance-ID token and saves it through Preference under
 * Config.FCM_TOKEN_DATA.
 */
package com.ixvivan.rki;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Preference.getInstance().setString(Config.FCM_TOKEN_DATA, FirebaseInstanceId.getInstance().getToken());
    }
}
