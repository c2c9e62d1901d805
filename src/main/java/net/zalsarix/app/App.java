/*
 * Application class that, at startup, records the build's version name and code, loads Storage,
 * initialises FCM and IVW and installs an HTTP response cache. It also owns the server base URL: a
 * value saved in settings overrides the base_url_public string resource, and both ApiClient and
 * fcmRegisterUrlPattern read it.
 */
package net.zalsarix.app;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalsarix.app.util.AppBase;
import net.zalsarix.app.util.FCM;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.Storage;

public class App extends AppBase {

    private static final String TAG = "App";

    public static final int API_VERSION = 2;
    public static final String BID = "de.seltatia.app";
    public static final boolean INFONLINE_TRACKING = true;
    public static final String INFONLINE_BASE_URL = "https://data-YOUR_SITE_ID.apps.iocnt.de";
    public static final String INFONLINE_OFFER_ID = "YOUR_OFFER_ID";

    private static final String PREF_KEY_BASE_URL = "base_url";

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

        // Copied from the generated BuildConfig before the initialisation below, since
        // fcmRegisterUrlPattern puts APP_VERSION into its query.
        APP_VERSION = BuildConfig.VERSION_NAME;
        APP_VERSION_INT = BuildConfig.VERSION_CODE;

        Storage.storageLoad();
        // FCM is set up for every OS value except the one tested here.
        if (!OS.equals("amazon")) {
            FCM.init(getAppContext(), fcmRegisterUrlPattern(), ENV);
        }
        IVW.init(INFONLINE_OFFER_ID, INFONLINE_BASE_URL);
        HFileSystem.installHttpResponseCache(10);
    }


    public static String getBaseUrl() {
        // A URL saved with setBaseUrl wins; until one is saved the public URL from resources is
        // returned.
        return HSettings.getString(PREF_KEY_BASE_URL, getAppContext().getString(R.string.base_url_public));
    }
    public static void setBaseUrl(String url) {
        Log.v(TAG, "setBaseUrl: " + url);
        HSettings.putString(PREF_KEY_BASE_URL, url);
    }
    public static List<String> getAllBaseUrls() {
        List<String> urls = new ArrayList<String>();
        urls.add(getAppContext().getString(R.string.base_url_public));
        // Looked up by name so builds without a base_url_additional array still work:
        // getIdentifier then returns 0 and only the public URL is listed.
        int base_urls_resource_id = getAppContext().getResources().getIdentifier("base_url_additional", "array", getAppContext().getPackageName());
        if (base_urls_resource_id != 0) {
            String[] urls_additional = getAppContext().getResources().getStringArray(base_urls_resource_id);
            if (urls_additional.length > 0) {
                Collections.addAll(urls, urls_additional);
            }
        }
        return urls;
    }

    /**
     * Built from the base URL at call time, so onCreate uses whatever URL was saved earlier; the
     * braced placeholders are left unfilled here.
     */
    public static String fcmRegisterUrlPattern() {
        return getBaseUrl()
                + getAppContext().getString(R.string.fcm_register_url)
                + "?os=" + App.OS + "&bid=" + App.BID + "&env=" + App.ENV
                + "&appv=" + APP_VERSION + "&osv=" + Build.VERSION.SDK_INT
                + "&module=fcm&cmt={token}&iit={iit}&action={action}&gonext={gonext}";
    }

}
