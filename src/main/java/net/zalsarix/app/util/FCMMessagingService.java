/*
 * Receives FCM pushes and token changes. For a message it adds the collapse key to the data and
 * passes a copy to HNotification. It hands the data to the listener registered in FCM, and queues
 * a "statReceived" statistic when the data has "gonext". A new token is stored and re-registered
 * with the backend.
 */
package net.zalsarix.app.util;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService
{
    private final static String TAG = "FCMMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.v(TAG, "onMessageReceived");

        if (message == null)
        {
            return;
        }
        Map<String, String> message_data = message.getData();

        // save collapse_key in message_data
        if (message_data != null)
        {
            // Storing the collapse key in the data lets both the copy and the listener see it.
            message_data.put("collapse_key", message.getCollapseKey());
        }

        // copy of the message data, handed to processMessage():
        Map<String, Object> message_data_copy = new HashMap<String, Object>(message_data);
        HNotification.processMessage(message_data_copy);

        // send notification through listener
        FCM.OnCloudMsgReceivedListener listener = FCM.getRegisteredOnCloudMsgReceivedListener();
        if (listener != null)
        {
            Map<String, Object> received = new HashMap<>();
            // The listener gets the data wrapped under the key "data".
            received.put("data", message_data);
            listener.OnCloudMsgReceive(received);
        }

        // set stat
        if (message_data_copy.containsKey("gonext"))
        {
            // Runs on the messaging service's thread; statSave is synchronized with the
            // main-thread callbacks that change the same queue.
            FCM.statSave("statReceived", (String) message_data_copy.get("gonext"));
        }
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        // debug:
        Log.d(TAG, "onNewToken: " + token);

        if(token != null)
        {
            FCM.setCloudMsgToken(token);
            // Registers even when registerUrl is still null; the token is then saved as
            // unregistered, and the next init registers it.
            FCM.sendRegistrationIdToBackend(token);
        }

    }

}
