/*
 * Sets up process-wide state when the app starts: it installs multidex, then in onCreate derives
 * the build environment, logging flag and device family, loads the default preferences and
 * registers itself for activity lifecycle events. Other classes read the results through static
 * getters, which return null until onCreate has run. The lifecycle callbacks keep the visibility
 * flag and the last resumed activity current. The remaining static fields are plain holders for a
 * messaging token and the link-routing lists that AppWebClient reads.
 */
package net.zalsarix.app.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AppBase extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppBase";
    private static Context context;
    private static SharedPreferences settings;

    /**
     * Starts true, but onCreate overwrites it so it stays true only for debuggable builds.
     */
    public static boolean LOG_ENABLED = true;
    public static String ENV;
    public static String OS = "android";    // android, amazon

    public static int APP_VERSION_INT = 1;
    public static String APP_VERSION = "1.0";

    /**
     * Created lazily by generateUniqueId.
     */
    private static AtomicInteger uid;

    /**
     * Set true on resume and false on pause; when one activity replaces another, the old one
     * pauses before the new one resumes, so the flag ends true.
     */
    private static boolean isAppVisible;

    public static Context getAppContext() {
        return context;
    }

    public static SharedPreferences getSettings(){
        return settings;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by anything that runs later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        // The application context rather than an activity's, so holding it statically for the life
        // of the process keeps no activity alive.
        AppBase.context = getApplicationContext();

        // Tests the debuggable bit of the manifest flags: a debug build gives "dev", a release
        // build gives "prod".
        AppBase.ENV = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) ? "dev" : "prod";
        AppBase.LOG_ENABLED = AppBase.ENV.equals("dev");
        Log.v(TAG, "ENV: " + AppBase.ENV);

        // Exact, case-sensitive comparison; any other manufacturer string gives "android".
        AppBase.OS = android.os.Build.MANUFACTURER.equals("Amazon") ? "amazon" : "android";
        Log.v(TAG, "Manufacturer: " + Build.MANUFACTURER + ", OS: " + AppBase.OS);

        AppBase.settings = PreferenceManager.getDefaultSharedPreferences(AppBase.context);
        // Registers this instance, so the callbacks below fire for every activity of the app.
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isAppVisible() {
        return isAppVisible;
    }

    /**
     * The first call creates the counter at 100, so it returns "101", then "102", and so on for
     * the rest of the process.
     */
    public static String generateUniqueId() {
        if (uid == null) {
            uid = new AtomicInteger(100);
        }
        return Integer.toString(uid.incrementAndGet());
    }

    /**
     * Empty until setCloudMsgToken is called.
     */
    private static String cloudMsgToken = "";

    public static String getCloudMsgToken() {
        return cloudMsgToken;
    }

    public static void setCloudMsgToken(String cloudMsgToken) {
        AppBase.cloudMsgToken = cloudMsgToken;
    }

    /**
     * Null until set; AppWebClient only rewrites outgoing links while this is non-null.
     */
    private static String iwoRedirect;

    public static String iwoRedirect() {
        return iwoRedirect;
    }

    public static void iwoRedirect(String iwoRedirect) {
        AppBase.iwoRedirect = iwoRedirect;
    }

    /**
     * Patterns matched by AppWebClient; a null or empty list matches nothing, which sends every
     * ordinary link to the external browser.
     */
    private static List<String> iwoUrls;

    public static List<String> iwoUrls() {
        return iwoUrls;
    }

    public static void iwoUrls(List<String> iwoUrls) {
        AppBase.iwoUrls = iwoUrls;
    }

    private static List<String> iwoRedirectExclude;

    public static List<String> iwoRedirectExclude() {
        return iwoRedirectExclude;
    }

    public static void iwoRedirectExclude(List<String> iwoRedirectExclude) {
        AppBase.iwoRedirectExclude = iwoRedirectExclude;
    }

    /**
     * Updated on each resume; no callback here clears it.
     */
    private static Activity lastResumedActivity;

    public static Activity getLastResumedActivity() {
        return lastResumedActivity;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated: " + (activity == null ? "null" : activity.getClass().getSimpleName()));
    }

    @Override public void onActivityStarted(Activity activity) {

    }

    @Override public void onActivityResumed(Activity activity) {
        Log.v(TAG, "onActivityResumed: " + (activity == null ? "null" : activity.getClass().getSimpleName()));
        AppBase.isAppVisible = true;
        lastResumedActivity = activity;
    }

    @Override public void onActivityPaused(Activity activity) {
        Log.v(TAG, "onActivityPaused: " + (activity == null ? "null" : activity.getClass().getSimpleName()));
        AppBase.isAppVisible = false;
    }

    @Override public void onActivityStopped(Activity activity) {
        // Runs each time any activity stops, flushing the HTTP response cache through HFileSystem.
        HFileSystem.flushHttpResponseCache();
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override public void onActivityDestroyed(Activity activity) {
        Log.v(TAG, "onActivityDestroyed: " + (activity == null ? "null" : activity.getClass().getSimpleName()));
    }
}
