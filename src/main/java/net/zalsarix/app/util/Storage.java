/*
 * Keeps a process-wide key/value store that is mirrored to a SharedPreferences file, and announces
 * changes through a local broadcast. storageSet stores each value wrapped as a map under "val" and
 * skips entries marked "readonly". storageAdd appends to list entries. Both then call storageSave,
 * which writes each entry as JSON, and broadcast STORAGE_ACTION with the input. storageLoad
 * restores persisted entries and adds the read-only "appv" entry. storageGet unwraps values,
 * storageParse substitutes them into text placeholders and storageGroupVarsByTarget buckets values
 * by target.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Storage {
    private static final String TAG = "Storage";
    /**
     * Receivers of this action get a "message" extra ("set" or "add") and a "vars" extra holding
     * the caller's input map.
     */
    public static final String STORAGE_ACTION = "storage.action";
    public static final String PREFS_NAME_STORAGE = "storage";
    /**
     * Values are either wrapper maps with "val" and an optional "readonly" flag (from storageSet
     * and storageLoad's "appv") or plain lists (from storageAdd).
     */
    private static Map<String, Object> storage = new HashMap<>();

    public static void storageSet(Map<String, Object> itemsToSet) {
        Log.v(TAG, "storageSet. itemsToSet: " + itemsToSet);

        if (itemsToSet == null) {
            return;
        }

        for (String key : itemsToSet.keySet()) {
            Log.v(TAG, "storageSet. key: " + key);
            if (storage.containsKey(key)) {
                Map<String, Object> data;
                // An existing value that is not a map, such as a list stored by storageAdd, is
                // replaced by a fresh wrapper rather than merged.
                if (storage.get(key) instanceof Map) {
                    data = (Map<String, Object>) storage.get(key);
                    // Read-only entries are skipped, so "appv" cannot be overwritten; the
                    // broadcast below still lists the skipped key, because it copies the whole
                    // input.
                    if (data.containsKey("readonly") && data.get("readonly").equals(true)) {
                        continue;
                    }
                } else {
                    data = new HashMap<>();
                }

                data.put("val", itemsToSet.get(key));
                storage.put(key, data);
            } else {
                Map<String, Object> data = new HashMap<>();
                data.put("val", itemsToSet.get(key));
                storage.put(key, data);
            }
        }

        storageSave();

        Intent i = new Intent(STORAGE_ACTION);
        i.putExtra("message", "set");
        // Copied into a HashMap because putExtra needs a Serializable value, which the Map
        // interface does not guarantee.
        i.putExtra("vars", new HashMap<>(itemsToSet));
        storageBroadcats(i);
    }

    /**
     * Example: stored k=[1] plus input k=[2,3] gives [1,2,3]. An existing non-list value is
     * replaced by a new list holding only the added items, and a non-list input value is ignored.
     */
    public static void storageAdd(Map<String, Object> itemsToAdd) {
        Log.v(TAG, "storageAdd. itemsToAdd: " + itemsToAdd);

        if (itemsToAdd == null) {
            return;
        }

        for (String key : itemsToAdd.keySet()) {
            List sItem = null;
            if (storage.containsKey(key) && storage.get(key) instanceof List) {
                sItem = (List) storage.get(key);
            }

            if (sItem == null) {
                sItem = new ArrayList();
            }

            if (itemsToAdd.get(key) instanceof List) {
                List iTA = (List) itemsToAdd.get(key);
                for (int i = 0; i < iTA.size(); i++) {
                    sItem.add(iTA.get(i));
                }

                storage.put(key, sItem);
            }
        }

        storageSave();

        // Broadcast:
        Intent i = new Intent(STORAGE_ACTION);
        i.putExtra("message", "add");
        i.putExtra("vars", new HashMap<>(itemsToAdd));
        storageBroadcats(i);
    }

    private static void storageBroadcats(Intent intent) {
        Log.v(TAG, "storageBroadcats: " + intent.getExtras());
        // sendBroadcastSync runs the registered receivers before returning, so they have run by
        // the time storageSet or storageAdd returns.
        LocalBroadcastManager.getInstance(AppBase.getAppContext()).sendBroadcastSync(intent);
    }

    /**
     * Returns "val" from wrapper maps, null for a map without "val" or for a missing key, and any
     * other value (such as a list) as stored.
     */
    public static Object storageGet(String key) {
        Object value = null;
        if (storage.containsKey(key)) {
            value = storage.get(key);
            if (value instanceof Map) {
                Map<String, ?> data = (Map) value;
                if (data.containsKey("val")) {
                    value = data.get("val");
                } else {
                    value = null;
                }
            }
        }

        Log.v(TAG, "storageGet. " + key + ": " + value);
        return value;
    }

    /**
     * Rewrites every entry as a JSON string and removes null-valued keys. Read-only entries are
     * never written, so "appv" does not persist. A JSON failure leaves that key's earlier stored
     * value in place. apply() commits asynchronously.
     */
    private static synchronized void storageSave() {
        Log.v(TAG, "storageSave");

        SharedPreferences prefs = AppBase.getAppContext().getSharedPreferences(PREFS_NAME_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : storage.keySet()) {
            Object item = storage.get(key);
            if (item == null) {
                editor.remove(key);
                continue;
            }
            if (item instanceof Map && ((Map) item).containsKey("readonly") && ((Map) item).get("readonly").equals(true)) {
                continue;
            }

            try {
                editor.putString(key, HJSON.toJSON(item).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        editor.apply();
    }

    /**
     * Each vars value must be a map; its "target" list defaults to ["content"], and the entry is
     * used only when it contains the given target.
     */
    public static String storageParse(Map<String, Object> vars, String target, String content) {
        Log.v(TAG, "storageParse: " + vars + " target: " + target);

        if (vars == null || content == null) {
            return content;
        }

        for (String key : vars.keySet()) {
            Map<String, Object> varData = (Map<String, Object>) vars.get(key);

            List<String> varTarget = (List<String>) varData.get("target");
            if (varTarget == null) {
                varTarget = new ArrayList<>();
                varTarget.add("content");
            }
            if (!varTarget.contains(target)) {
                continue;
            }

            Object varValue = Storage.storageGet(key);
            // A stored null (or missing key) falls back to the entry's "default", if it has one.
            if (varValue == null && varData.containsKey("default")) {
                varValue = varData.get("default");
            }
            String varValueStr = "";
            try {
                if (varData.containsKey("var")) {
                    if (varValue instanceof String) {
                        varValueStr = "\"" + Helper.javaScritpEscapeString((String) varValue) + "\"";
                    } else {
                        varValueStr = (varValue != null ? HJSON.toJSON(varValue).toString() : "null");
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                varValueStr = "";
            }
            String varName = (String) varData.get("var");
            // Entries without a "var" name are skipped entirely, including their "varh" and
            // "varraw" placeholders.
            if (varName == null) {
                continue;
            }
            // Example: var "%NAME%" with stored "Ann" becomes "Ann" in quotes with JavaScript
            // escaping; a stored 3 becomes 3; a missing value without a default becomes null.
            content = content.replace(varName, varValueStr);

            // "varh" gets the same quoted string, HTML-encoded; any non-string value gives the
            // text null.
            if (varData.containsKey("varh")) {
                String varValueStrH = "null";
                if (varValue instanceof String) {
                    varValueStrH = "\"" + Helper.javaScritpEscapeString((String) varValue) + "\"";
                }
                content = content.replace((String) varData.get("varh"), TextUtils.htmlEncode(varValueStrH));
            }

            // "varraw" gets the string unquoted and unescaped; any non-string value gives an empty
            // replacement.
            if (varData.containsKey("varraw")) {
                String varValueStrRaw = "";
                if (varValue instanceof String) {
                    varValueStrRaw = (String) varValue;
                }
                content = content.replace((String) varData.get("varraw"), varValueStrRaw);
            }
        }

        return content;
    }

    /**
     * Inverts var definitions into target -> {key: value}, using only keys present in the data
     * map. Example: a={target:[content,title]} with data a=1 gives {content:{a=1}, title:{a=1}};
     * keys without a target go under "content".
     */
    public static Map<String, Object> storageGroupVarsByTarget(Map<String, Object> storageVars, Map<String, Object> b64DataDecodedMap) {
        Log.v(TAG, "storageGroupVarsByTarget. storageVars: " + storageVars + ", data:" + b64DataDecodedMap);

        Map<String, Object> groupedVars = new HashMap<>();
        for (String key : storageVars.keySet()) {
            if (!b64DataDecodedMap.containsKey(key)) {
                continue;
            }
            List<String> varTarget = (List<String>) ((Map<String, Object>) storageVars.get(key)).get("target");
            if (varTarget == null) {
                varTarget = new ArrayList<>();
                varTarget.add("content");
            }

            for (int i = 0; i < varTarget.size(); i++) {
                Map<String, Object> group;
                String tag = varTarget.get(i);
                if (groupedVars.containsKey(tag)) {
                    group = (Map<String, Object>) groupedVars.get(tag);
                } else {
                    group = new HashMap<>();
                    groupedVars.put(tag, group);
                }

                group.put(key, b64DataDecodedMap.get(key));
            }
        }
        Log.v(TAG, "groupedVars: " + groupedVars);

        return groupedVars;
    }

    /**
     * Casts every stored preference to String, which matches what storageSave writes. Entries that
     * fail to parse or parse to null are skipped, and the parsed entries replace any in-memory
     * entries with the same key.
     */
    public static void storageLoad() {
        SharedPreferences prefs = AppBase.getAppContext().getSharedPreferences(Storage.PREFS_NAME_STORAGE, Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        if (all.size() > 0) {
            String strValJSON;
            Object item;
            for (String key : all.keySet()) {
                strValJSON = (String) all.get(key);
                try {
                    item = HJSON.fromJsonString(strValJSON);
                    if (item == null) {
                        continue;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                storage.put(key, item);
            }
        }

        // App version as a read-only entry
        Map<String, Object> data = new HashMap<>();
        data.put("readonly", true);
        data.put("val", AppBase.APP_VERSION);
        // Added after loading, so it always replaces any persisted "appv" entry with the current
        // app version.
        storage.put("appv", data);


        Log.v(TAG, "loadStorage. storage: " + storage);
    }
}
