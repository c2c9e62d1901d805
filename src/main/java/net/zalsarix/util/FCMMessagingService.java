/*
 * Handles each incoming push. It takes the map returned by message.a(), adds message.b() under
 * "collapse_key", and passes a copy to PushDataHandler. If a PushListener is registered, it also
 * gets the map wrapped under the key "data".
 */
package net.zalsarix.util;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.info("FCMMessagingService", "onMessageReceived");

        Map data = message.a();
        // The key is added before the copy is made, so both PushDataHandler and the listener see
        // collapse_key.
        if(data != null) data.put("collapse_key", message.b());

        // handle push data/params
        PushDataHandler.handle(new HashMap<String, Object>(data));

        // informiere activity
        PushManager.PushListener listener = PushManager.getListener();
        if(listener != null) {
            // erstelle HashMap
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The listener gets the original map, not the copy given to PushDataHandler.
            params.put("data", data);

            listener.onPushReceived(params);
        }
    }
}
