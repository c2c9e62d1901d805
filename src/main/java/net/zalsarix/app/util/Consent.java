package net.zalsarix.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/*
    Consent helper class: stores IABTCF_* values in the default shared preferences.
    IABTCF_PolicyVersion is stored as int, all other keys as string.
*/
public class Consent
{

    /**
     * Values must be Strings, except IABTCF_PolicyVersion, which must be a non-null Integer.
     */
    public static void save(Map<String,Object> values, Context ctx)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        values.forEach((key, value) ->
        {
            if(key.equals("IABTCF_PolicyVersion"))
            {
                editor.putInt(key, (int) value);
            }
            else
            {
                editor.putString(key, (String) value);
            }
        });
        // apply() writes asynchronously; the values are visible in memory at once.
        editor.apply();
    }

}
