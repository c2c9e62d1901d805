/*
 * Sets up Firebase Cloud Messaging: it checks Google Play Services, subscribes to the release
 * topic and, when the environment is "dev", to the dev topic. It then fetches the instance token
 * and registers it with a backend URL template. Registration state (the token plus a registered
 * flag) and a per-action queue of pending "gonext" statistics are kept in HSettings. Both requests
 * fill {token}, {iit}, {action} and {gonext} in the same template and treat the body string
 * "REGISTERED" as success. init() must run first, because it loads the statistics queue and sets
 * the template that statSave and sendStatToBackend use.
 */
package net.zalsarix.app.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class FCM
{
    private final static String TAG = "FCM";

    private static final String TOPIC_DEFAULT = "android";             //release channel
    private static final String TOPIC_DEV = "android-dev";              //dev channel

    /**
     * Empty until a token arrives, so statistics sent earlier put an empty string in place of
     * {token}.
     */
    private static String cloudMsgToken = "";

    private static boolean checkPlayServices(Context ctx)
    {
        GoogleApiAvailability apiAvailabilityInstance = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailabilityInstance.isGooglePlayServicesAvailable(ctx);
        // Any result but SUCCESS posts the system's error notification and makes init stop before
        // any topic subscription.
        if(resultCode != ConnectionResult.SUCCESS)
        {
            if(apiAvailabilityInstance.isUserResolvableError(resultCode))
            {
                Log.e(TAG, "checkPlayServices: isUserRecoverableError");
            }
            else
            {
                Log.e(TAG, "checkPlayServices: not supported!");
            }
            apiAvailabilityInstance.showErrorNotification(ctx, resultCode);
            return false;
        }
        return true;
    }


    /* === MAIN ptp algorithm === */

    private static final String PREF_TOKEN = "fcm_token";
    /**
     * True only after the backend answered "REGISTERED" for the token stored under PREF_TOKEN.
     */
    private static final String PREF_IS_REGISTERED = "fcm_token_is_registered";
    /**
     * URL template with {token}, {iit}, {action} and {gonext} placeholders; it is null until init
     * runs.
     */
    private static String registerUrl;
    private static OnCloudMsgReceivedListener receivedListener;

    public static void init(Context ctx, String initRegisterUrl, String sEnv)
    {
        Log.v(TAG, "init");

        // Loads the queue before anything else, so statSave never sees a null map once init has
        // started.
        statStorageRead();      //SET global vars!

        registerUrl = initRegisterUrl;

        if(!checkPlayServices(ctx))
        {
            Log.e(TAG, "No valid Google Play Services found");
            return;
        }

        Log.v(TAG, "Google Play Services OK, subscribe to default topic: "+TOPIC_DEFAULT);
        FirebaseMessaging firebaseMessaging = null;
        try
        {
            firebaseMessaging = FirebaseMessaging.getInstance();
        }
        catch(Exception e)
        {
            Log.e(TAG, "init, getInstance exception: " + e);
        }
        if(firebaseMessaging == null)
        {
            return;
        }
        // The default topic is always joined; the dev topic is joined or left so that switching
        // the environment takes effect on the next init.
        firebaseMessaging.subscribeToTopic(TOPIC_DEFAULT);

        if("dev".equals(sEnv))
        {
            Log.v(TAG, "ENV is dev, subscribe to topic: "+TOPIC_DEV);
            firebaseMessaging.subscribeToTopic(TOPIC_DEV);
        }
        else
        {
            Log.v(TAG, "unsubscribe from topic: "+TOPIC_DEV);
            firebaseMessaging.unsubscribeFromTopic(TOPIC_DEV);
        }

        // Asynchronous; the listener runs later, and only on success, so a failed token fetch
        // leaves registration unchanged.
        FirebaseInstanceId.getInstance()
            .getInstanceId()
            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
            {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult)
                {
                    String newToken = instanceIdResult.getToken();
                    Log.v(TAG, "init, getInstanceId, success, token: " + newToken + ", id: " + instanceIdResult.getId());
                    setCloudMsgToken(newToken);
                    // A registered token only flushes queued statistics; a new or unregistered
                    // token is sent to the backend instead.
                    if(!isRegisteredInBackend(newToken))
                    {
                        Log.v(TAG, "token is not registered in backend, registering...");
                        sendRegistrationIdToBackend(newToken);
                    }
                    else
                    {
                        Log.v(TAG, "OK, token is registered in backend");
                        sendStatToBackend();
                    }
                }
            });

    }


    /* === ALGORITHM === */

    public static boolean isRegisteredInBackend(String token)
    {
        // Both the flag and an exact token match are required; the "NO" default means a missing
        // stored token never matches.
        boolean bIsRegistered = HSettings.getBoolean(PREF_IS_REGISTERED, false);
        if(!bIsRegistered)
        {
            return false;
        }
        // A rotated token fails this check, which triggers re-registration.
        if(!token.equals( HSettings.getString(PREF_TOKEN, "NO")))
        {
            return false;
        }
        return true;
    }

    /* === public set+get methods === */

    public static void setCloudMsgToken(String val)
    {
        cloudMsgToken = val;
    }
    public static String getCloudMsgToken()
    {
        return cloudMsgToken;
    }

    public static void registerOnCloudMsgReceivedListener(OnCloudMsgReceivedListener listener)
    {
        receivedListener = listener;
    }
    public static OnCloudMsgReceivedListener getRegisteredOnCloudMsgReceivedListener()
    {
        return receivedListener;
    }

    public static void sendRegistrationIdToBackend(final String token)
    {
        if(token == null)
        {
            Log.e(TAG, "sendRegistrationIdToBackend, token is null, cancel");
            return;
        }

        // The token is saved and marked unregistered before the request, so a crash or failure
        // leaves it to be retried on the next init.
        HSettings.putString(PREF_TOKEN, token);
        HSettings.putBoolean(PREF_IS_REGISTERED, false);

        if(registerUrl == null)
        {
            Log.e(TAG, "sendRegistrationIdToBackend, registerUrl is null, cancel");
            return;
        }

        // {action} and {gonext} are emptied, which marks this as a plain registration; a missing
        // iit becomes an empty string.
        String iit = (String) Storage.storageGet("iit");
        String registerUrl_replaced = registerUrl
            .replace(TOKEN_IN_URL_PATTERN, token)
            .replace(IIT_IN_URL_PATTERN, iit==null ? "" : iit)
            .replace(ACTION_IN_URL_PATTERN, "")
            .replace(GONEXT_IN_URL_PATTERN, "");

        Backend.call(registerUrl_replaced, "GET", null, new Backend.BackendCallback()
        {
            @Override
            public void onResponse(Call call, Response response, Map<String, Object> bodyAsMap, String bodyAsString)
            {
                Log.v(TAG, "sendRegistrationIdToBackend, onResponse backend: " + bodyAsString);
                HSettings.putString(PREF_TOKEN, token);
                // Any body other than "REGISTERED" leaves the flag false, so the next init tries
                // again.
                HSettings.putBoolean(PREF_IS_REGISTERED, "REGISTERED".equals(bodyAsString));
            }

            @Override
            public void onFailure(Call call, int code, Object errorMsg, Exception e)
            {
                Log.v(TAG, "onFailure: " + e.getMessage());
                HSettings.putString(PREF_TOKEN, token);
                HSettings.putBoolean(PREF_IS_REGISTERED, false);
            }

        }, true);

    }

    /* === statistic algorithm === */

    private static final String PREF_STAT_STORAGE = "fcm_stat_storage";
    /**
     * Maps an action key such as "statReceived" to gonext values not yet acknowledged by the
     * backend; it is stored as JSON under PREF_STAT_STORAGE.
     */
    private static Map<String, List<String>> statStorage;

    /**
     * Placeholders replaced by plain string substitution, so each one is filled at every place it
     * occurs in the template.
     */
    public final static String TOKEN_IN_URL_PATTERN = "{token}";
    public final static String IIT_IN_URL_PATTERN = "{iit}";
    public final static String ACTION_IN_URL_PATTERN = "{action}";
    public final static String GONEXT_IN_URL_PATTERN = "{gonext}";

    private static void statStorageRead()
    {
        //init global var
        statStorage = new HashMap<>();
        //get json string, decoded as map
        String sJson = HSettings.getString(PREF_STAT_STORAGE, null);
        Log.v(TAG, "statStorageRead, current sJson: "+sJson);
        // No stored JSON, a parse error or a non-map result each leave the queue empty rather than
        // failing init.
        if(sJson == null)
        {
            return;
        }
        Object decoded_map;
        try
        {
            decoded_map = HJSON.fromJsonString(sJson);
            Log.v(TAG, "statStorageRead, current map: "+decoded_map);
            if(! (decoded_map instanceof Map) )
            {
                return;
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "statStorageRead, exception: "+e);
            return;
        }

        statStorage = (Map) decoded_map;
    }

    /**
     * Rewrites the whole queue after every change; a serialisation error is only logged, leaving
     * the previous saved copy.
     */
    private static synchronized void statStorageSave()
    {
        Log.v(TAG, "statStorageSave");
        try
        {
            HSettings.putString(PREF_STAT_STORAGE, HJSON.toJSON(statStorage).toString() );
        }
        catch(Exception e)
        {
            Log.e(TAG, "statStorageSave, exception: "+e);
        }
    }

    public static synchronized void statSave(String sStatKey, String gonext)
    {
        Log.v(TAG, "saveStat, type: "+sStatKey+", gonext: "+gonext);
        // A null gonext is ignored and nothing is sent.
        if(gonext == null)
        {
            return;
        }
        List store = null;
        if(statStorage.containsKey(sStatKey))
        {
            store = statStorage.get(sStatKey);
            // A value already queued is not added again, but every pending value is still resent.
            if(store != null && store.contains(gonext))
            {
                sendStatToBackend();
                return;
            }
        }
        if(store == null)
        {
            store = new ArrayList<>();
        }
        // For example statSave("statReceived", "x") on an empty queue stores
        // {"statReceived":["x"]}, saves it and sends one request.
        store.add(""+gonext);
        statStorage.put(sStatKey, store);
        statStorageSave();
        sendStatToBackend();
    }

    private static synchronized void sendStatToBackend()
    {
        Log.v(TAG, "sendStatToBackend");
        // One request is sent per queued value, and every callback fires later on the main thread,
        // after this loop has finished.
        for (Map.Entry<String, List<String>> entry : statStorage.entrySet())
        {
            String type = entry.getKey();
            List<String> valueList = entry.getValue();
            if(valueList == null || valueList.size() <= 0)
            {
                continue;
            }
            for(Object gonext_object : valueList)
            {
                Log.v(TAG, "sendStatToBackend, type: "+type+", gonext: "+gonext_object);
                String iit = (String) Storage.storageGet("iit");
                // Needs registerUrl, so it only works after init has set the template.
                String registerUrl_replaced = registerUrl
                    .replace(TOKEN_IN_URL_PATTERN, getCloudMsgToken())
                    .replace(IIT_IN_URL_PATTERN, iit==null ? "" : iit)
                    .replace(ACTION_IN_URL_PATTERN, type)
                    .replace(GONEXT_IN_URL_PATTERN, ""+gonext_object);
                Backend.call(registerUrl_replaced, "GET", null, new Backend.BackendCallback()
                {
                    @Override
                    public void onResponse(Call call, Response response, Map<String, Object> bodyAsMap, String bodyAsString)
                    {
                        Log.v(TAG, "onResponse backend: " + bodyAsString);
                        if("REGISTERED".equals(bodyAsString))
                        {
                            // Under the class lock that statSave holds while sendStatToBackend iterates.
                            synchronized (FCM.class)
                            {
                                List values = statStorage.get(type);
                                if(values != null)
                                {
                                    // Only a "REGISTERED" reply removes the value; failures keep
                                    // it queued for the next send.
                                    values.remove( "" + gonext_object );
                                    statStorage.put(type, values);
                                    statStorageSave();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, int code, Object errorMsg, Exception e)
                    {
                        Log.v(TAG, "onFailure: " + e.getMessage());
                    }

                }, true);
            }
        }
    }

    /* === OnCloudMsgReceivedListener interface === */

    public interface OnCloudMsgReceivedListener
    {
        void OnCloudMsgReceive(Map<String,Object> received);
    }

}
