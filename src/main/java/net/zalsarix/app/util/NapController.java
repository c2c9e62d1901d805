package net.zalsarix.app.util;

import android.util.Base64;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class NapController {
    private static final String TAG = "NapController";

    public abstract void httpBrowser(String url);
    public abstract void mailTo(String eMail);
    public abstract void processNap(List<Map<String, Object>> generalNap);
    public abstract void disableLoading();
    public abstract void enableLoading();
    public abstract void dismissSplashShowContent();
    public abstract void menuGo(Map<String, Object> actionDefinition);
    public abstract void menuGoDone(Map<String, Object> actionDefinition);
    public abstract void jsGo(Map<String, Object> actionDefinition);
    public abstract boolean run(Map<String, Object> jsonData, View view, String type);
    public abstract void actionBarGoDone(Map<String, Object> actionDefinition);
    public abstract void showContent();


    /**
     * A JSON parse failure is printed and leaves the empty list as the result, so callers always
     * get a list. Malformed Base64 is not caught here, and the IllegalArgumentException thrown by
     * Base64.decode propagates. replace removes every occurrence of the prefix, not just a leading
     * one.
     */
    public List<Map<String, Object>> decode(final String nap) {
        List<Map<String, Object>> generalNap = new ArrayList<Map<String, Object>>();

        String napProc = nap.replace("nap://neg/", "");

        byte[] napED = Base64.decode(napProc, Base64.DEFAULT);

        String napDS = null;
        try {
            napDS = new String(napED, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "decode, sData: " + napDS);
        if (napDS != null) {
            try {
                JSONArray jaNap = new JSONArray(napDS);
                generalNap = HJSON.arrayToList(jaNap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.v(TAG, "decode, generalNap: " + generalNap);

        return generalNap;
    }
}
