/*
 * Runs one backend API request on a background thread and turns the JSON reply into a map. Callers
 * set the query parameters, the method, the request data and an attachment through the setters
 * before execute. doInBackground takes the path passed as the first execute argument, and buildUri
 * adds app, device and token query parameters plus the caller's own. ApiClient fetches the JSON,
 * and parseJsonResponse flattens its "body" object into a map, or gives null when the reply is
 * null, empty or unparsable.
 */
package net.zalsarix.app;

import android.os.AsyncTask;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zalsarix.app.util.FCM;
import net.zalsarix.app.util.Formattach;
import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiBackend extends AsyncTask<String, Void, Map<String, Object>> {

    public static final String TAG = "ApiBackend";
    /**
     * The full URL of the most recent request, set at the start of getJsonFromApi.
     */
    protected String lastUri;
    private Map<String, String> param = null;
    /**
     * Defaults to "get"; setMethod only ever replaces it with "get" or "post".
     */
    private String method = "get";
    private Object data = null;
    private Formattach formattach;

    public void setUriParam(Map<String, String> param) {
        this.param = param;
    }

    /**
     * Case-insensitive, so "POST" becomes "post"; null, empty or other values such as "put" are
     * ignored and the previous method stays.
     */
    public void setMethod(String method) {
        Log.v(TAG, "setMethod: " + method);

        if (method != null && ! method.equals("")) {
            method = method.toLowerCase();
            if (method.equals("get") || method.equals("post")) {
                this.method = method;
            }
        }
    }

    /**
     * A null argument is ignored, so once set the request data cannot be cleared through this
     * setter.
     */
    public void setRequestData(Object data) {
        Log.v(TAG, "setRequestData: " + (data == null ? "null" : data.getClass().toString()));

        if (data != null) {
            this.data = data;
        }
    }

    public void setFormattach(Formattach formattach) {
        Log.v(TAG, "setFormattach");
        this.formattach = formattach;
    }

    /**
     * Builds the full URL from the base URL and path, joining with "&" when the path already has a
     * query, so "news?page=2" continues as "news?page=2&bid=…".
     */
    public String buildUri(String argPath) {
        String s = App.getBaseUrl() + argPath;

        if (s.contains("?"))
            s += "&";
        else
            s += "?";

        // IID
        String iit = (String) Storage.storageGet("iit");

        // CPT
        String cpt = (String) Storage.storageGet("cpt");

        // Screen
        String screen = "";
        // The screen value is width x height x density, for example "1080x2340x" followed by the
        // density value.
        screen += HDevice.getScreenSize(HDevice.WIDTH);
        screen += "x";
        screen += HDevice.getScreenSize(HDevice.HEIGHT);
        screen += "x";
        screen += HDevice.getScreenDensity(App.getAppContext());

        // These fixed parameters are appended without URL encoding; a missing stored iit or cpt
        // becomes an empty value.
        s += "bid=" + App.BID;
        s += "&env=" + App.ENV;
        s += "&os=" + App.OS;
        s += "&osv=" + Build.VERSION.SDK_INT;
        s += "&appv=" + App.APP_VERSION;
        s += "&apiv=" + App.API_VERSION;
        s += "&screen=" + screen;
        s += "&iit=" + (iit == null ? "" : iit);
        s += "&cmt=" + FCM.getCloudMsgToken();
        s += "&cpt=" + (cpt == null? "" : cpt);

        if (param != null) {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                try {
                    // Only the caller's parameters are UTF-8 encoded, with spaces becoming "+";
                    // String.valueOf turns a null key or value into the text "null".
                    s += "&" + URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "buildUri, UnsupportedEncodingException: " + e.getMessage());
                }
            }
        }

        return s;
    }

    /**
     * Uses a new ApiClient for each call; a JSONException while fetching or parsing gives a null
     * result.
     */
    Map<String, Object> getJsonFromApi(String uri) {
        lastUri = uri;
        JSONObject json;

        try {
            ApiClient client = new ApiClient();
            json = client.getJsonFromUri(uri, method, data, formattach);
            return parseJsonResponse(json);

        } catch (JSONException e) {
            Log.e(TAG, "getJsonFromApi, JSONException: " + e.getMessage());
            return null;
        }
    }

    /**
     * Requires a "body" object, otherwise getJSONObject throws and the caller returns null. Nested
     * objects and arrays go through HJSON, an empty array becomes an empty ArrayList, and other
     * values go through getString, so numbers and booleans arrive as strings.
     */
    Map<String, Object> parseJsonResponse(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        if (json == null) return null;
        if (json.toString().equals("{}")) return null;

        JSONObject jsonObject = json.getJSONObject("body");

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();

            Object value;
            if (jsonObject.get(key) instanceof JSONObject) {
                value = HJSON.objectToMap(jsonObject.getJSONObject(key));
            } else if (jsonObject.get(key) instanceof JSONArray) {
                JSONArray arr = jsonObject.getJSONArray(key);
                value = arr.length() == 0 ? new ArrayList<>() : HJSON.arrayToList(arr);
            } else {
                value = jsonObject.getString(key);
            }

            map.put(key, value);
        }

        return map;
    }

    @Override
    protected Map<String, Object> doInBackground(String... paremeter) {
        // Only the first execute argument is read, as the path handed to buildUri.
        String uri = buildUri(paremeter[0]);
        return getJsonFromApi(uri);
    }
}
