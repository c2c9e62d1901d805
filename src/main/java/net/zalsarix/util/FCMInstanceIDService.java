/*
 * Handles the Firebase instance id token callback. It reads the current token, stores it when it
 * is not null, and tells PushManager whether the token is valid.
 */
package net.zalsarix.util;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void a() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.a().d();
        Logger.info("FCMInstanceIDService", "onTokenRefresh: " + refreshedToken);

        if (refreshedToken != null) PushManager.saveToken(refreshedToken);

        // The validity check runs even when the token is null and was not saved.
        if(PushManager.isValidToken(refreshedToken)) {
            PushManager.onValidToken();

        } else {
            PushManager.onInvalidToken();
        }
    }
}
