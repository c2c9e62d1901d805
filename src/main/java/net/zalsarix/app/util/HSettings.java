package net.zalsarix.app.util;

import java.util.Map;

/**
 * Reads and writes the app's default SharedPreferences (AppBase.getSettings()).
 */
public class HSettings {

    public static String getString(String key, String defValue) {
        return AppBase.getSettings().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        AppBase.getSettings().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return AppBase.getSettings().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        AppBase.getSettings().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    /**
     * All settings as "key: value" lines, ended by "<br>" when html is true, else by "\n".
     */
    public static String getAll(boolean html) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : AppBase.getSettings().getAll().entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(html ? "<br>" : "\n");
        }
        return sb.toString();
    }
}
