/*
 * Hosts a screen built from four web views (navbar, sliding left menu, drop-down secondary menu
 * and "more" panel) around a stack of content fragments. On start it pushes a start fragment and
 * downloads the /apimobile JSON, and LoadJsonTask applies its menu HTML, redirect settings, ads
 * and update settings and optional gonext target. The four web views share one AppWebViewClient
 * wired to NapHandler, and each fragment pushed here gets NapHandler as its NAP callback, so page
 * actions funnel into NapHandler.run. From there they open menus, move through the fragment stack,
 * run JavaScript in a chosen view or change shared storage. Storage broadcasts received while the
 * activity is started are pushed back into the menus and navbar.
 */
package de.seltatia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.a.a.b;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.zalsarix.util.AppFragment;
import net.zalsarix.util.AppWebView;
import net.zalsarix.util.AppWebViewClient;
import net.zalsarix.util.DialogHelper;
import net.zalsarix.util.DisplayUtils;
import net.zalsarix.util.IwoConfig;
import net.zalsarix.util.JsonUtils;
import net.zalsarix.util.LeftMenuWebView;
import net.zalsarix.util.Logger;
import net.zalsarix.util.NapCallback;
import net.zalsarix.util.NapUtils;
import net.zalsarix.util.PushManager;
import net.zalsarix.util.ShareHelper;
import net.zalsarix.util.Storage;
import net.zalsarix.util.UpdateManager;
import net.zalsarix.util.slidingmenu.SlidingMenu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the menus, the fragment stack and the ad counters. Menu open/closed state
 * lives in its own fields rather than being read back from the views; only the left menu's state
 * is set by sliding-menu callbacks.
 */
public class ActMain extends AppCompatActivity {
    private Animation slideInTopAnimation;
    private Animation slideOutTopAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * Open or closed flags for the three menus. Toggles, the curtain click, onNewIntent, goAction
     * and onBackPressed all branch on them, so every open or close path must keep its flag in step
     * with what the view shows.
     */
    private MenuState moreMenuState;
    private MenuState leftMenuState;
    private MenuState secondaryMenuState;
    /**
     * Param map of the first NAP parsed from a response's gonext value. LoadJsonTask hands it to
     * goAction after the start content is activated, then clears it so a later response does not
     * navigate again.
     */
    private HashMap<String, Object> goNextParams = null;
    /**
     * Only the most recently started download is tracked; startDownload cancels this one before
     * replacing it.
     */
    private LoadJsonTask loadJsonTask = null;
    /**
     * Remembers what the navbar was last told about the left menu, so updateNavbarMenu sends each
     * show or hide hook pair once even though several listeners and open/close methods call it for
     * the same change.
     */
    private boolean menuShown = false;
    private boolean moreMenuLoaded = false;
    private SlidingMenu slidingMenu;
    private View slidingDarkness;
    private View menuCurtain;
    private LeftMenuWebView leftMenu;
    private AppWebView actionBar;
    private View aroundMoreMenu;
    private AppWebView moreMenu;
    private ScrollView secondaryMenuContainer;
    private AppWebView secondaryMenu;
    private FrameLayout fragmentContainer;
    /**
     * Each entry maps "default" to the entry's main fragment and may map substack names to extra
     * fragments added by goAction. The top entry holds the fragment on screen, and back or stack
     * changes remove whole entries with all their fragments.
     */
    private Stack<HashMap<String, AppFragment>> fragmentStack;
    /**
     * Fragment that load, post, refresh, formattach and onContentReady act on; after a substack
     * switch it can be a substack fragment rather than the top entry's default.
     */
    private AppFragment currentFragment;
    /**
     * Fragment manager tag of currentFragment, used by getCurrentFragment and as the origin when
     * back runs backReplaceJs.
     */
    private String currentTag;
    private RelativeLayout noNetLayout;
    private Button noNetRetryButton;
    private AppWebViewClient webViewClient;
    private NapHandler napHandler;
    /**
     * Variables applied to navbar and menu HTML by the refresh methods. A storagevar NAP replaces
     * the whole map, and storageReceiver merges broadcast values into it.
     */
    private HashMap<String, Object> storageVars = new HashMap<>();
    private View splashView;
    /**
     * Number of interstitials actually shown; once above zero and the every-click setting is 0,
     * neither counting nor reloading continues.
     */
    private int adsInterstitialOpenedCount = 0;
    private InterstitialAd adsInterstitialAd;
    /**
     * Clicks counted toward the next interstitial; setupAds seeds it so the first ad comes after
     * the configured number of clicks.
     */
    private int adsInterstitialClickCount;
    /**
     * Parsed from the response strings; both stay null until setupAds runs with interstitials not
     * switched off.
     */
    private Integer adsInterstitialAfterClicksSetting;
    private Integer adsInterstitialEveryClicksSetting;
    private String adsInterstitialAfterClick;
    private String adsInterstitialEveryClick;
    private String adsInterstitialUnit;
    private AdRequest adRequest;
    private String adsBaner;
    private String adsBanerUnit;
    /**
     * Starts at -1 so the first configuration change always logs an orientation event.
     */
    private int lastOrientation = -1;
    /**
     * Makes setupAds run once per activity instance; ads settings in later responses are ignored.
     */
    private boolean adsSetUp = false;
    private PublisherAdView bannerAd;
    private PublisherAdRequest bannerRequest;
    /**
     * Reacts only to "set" messages that carry "vars". The merged result is pushed, section by
     * section, into the left menu, secondary menu and navbar web views through their
     * neg.storageupdate function.
     */
    private final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("ActMain", "onReceive:" + intent.getExtras());
            if (!intent.getStringExtra("message").equals("set")) {
                return;
            }
            if (!intent.hasExtra("vars")) {
                return;
            }
            if (ActMain.this.storageVars == null) {
                return;
            }
            // Storage.merge folds the broadcast vars into storageVars, and the returned map is
            // what decides which sections are pushed below.
            HashMap<String, Object> vars = Storage.merge(ActMain.this.storageVars, (HashMap) intent.getExtras().get("vars"));
            if (vars.containsKey("menu")) {
                HashMap menuVars = (HashMap) vars.get("menu");
                if (menuVars != null) {
                    // Null values are turned into empty strings before conversion, so each key the
                    // page receives carries a string rather than null.
                    for (String key : (Set<String>) menuVars.keySet()) {
                        if (menuVars.get(key) == null) {
                            menuVars.put(key, "");
                        }
                    }
                }
                try {
                    final JSONObject json = (JSONObject) JsonUtils.toJson(menuVars);
                    // The broadcast may arrive off the main thread, and web views must be driven
                    // from it, so the script runs directly on the main looper and is posted with
                    // runOnUiThread otherwise.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ActMain.this.leftMenu.runJavascript("neg.storageupdate(" + json + ")");
                    } else {
                        ActMain.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActMain.this.leftMenu.runJavascript("neg.storageupdate(" + String.valueOf(json) + ")");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Same conversion and thread handling for the secondary menu's section.
            if (vars.containsKey("menuSecondary")) {
                HashMap menuSecondaryVars = (HashMap) vars.get("menuSecondary");
                if (menuSecondaryVars != null) {
                    for (String key : (Set<String>) menuSecondaryVars.keySet()) {
                        if (menuSecondaryVars.get(key) == null) {
                            menuSecondaryVars.put(key, "");
                        }
                    }
                }
                try {
                    final JSONObject json = (JSONObject) JsonUtils.toJson(menuSecondaryVars);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ActMain.this.secondaryMenu.runJavascript("neg.storageupdate(" + json + ")");
                    } else {
                        ActMain.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActMain.this.secondaryMenu.runJavascript("neg.storageupdate(" + String.valueOf(json) + ")");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Navbar section is handled last; its returns simply end onReceive after the script is
            // run or posted.
            if (vars.containsKey("navbar")) {
                HashMap navbarVars = (HashMap) vars.get("navbar");
                if (navbarVars != null) {
                    for (String key : (Set<String>) navbarVars.keySet()) {
                        if (navbarVars.get(key) == null) {
                            navbarVars.put(key, "");
                        }
                    }
                }
                try {
                    final JSONObject json = (JSONObject) JsonUtils.toJson(navbarVars);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ActMain.this.actionBar.runJavascript("neg.storageupdate(" + json + ")");
                        return;
                    }
                    ActMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActMain.this.actionBar.runJavascript("neg.storageupdate(" + String.valueOf(json) + ")");
                        }
                    });
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    };

    public enum MenuState {
        OPENED,
        CLOSED;
    }

    /**
     * Counts a user click and shows the interstitial when the count reaches the every-click
     * setting. Example with after=2 and every=5: setupAds seeds the count with 3; the first click
     * makes it 4, the second finds 4+1 not below 5, shows the ad and resets to 0; later ads then
     * need five more clicks.
     */
    public void clickAndCheckShowInterstitial() {
        if (this.adsInterstitialAd == null) {
            return;
        }
        // An every-click setting of 0 means a single ad: after one has opened, clicks are no
        // longer counted.
        if (this.adsInterstitialOpenedCount > 0 && this.adsInterstitialEveryClicksSetting.intValue() == 0) {
            Logger.debug("ActMain", "clickAndCheckShowInterstitial, was opened and every click = 0, cancel");
            return;
        }
        // An ad is shown only when it finished loading and the activity is not finishing; the
        // count is reset to 0 right after show().
        if (this.adsInterstitialAd.isLoaded() && !this.isFinishing()) {
            if (this.adsInterstitialClickCount + 1 < this.adsInterstitialEveryClicksSetting.intValue()) {
                Logger.debug("ActMain", "clickAndCheckShowInterstitial, adsInterstitialClicks: " + this.adsInterstitialClickCount + " (too low), increment");
                this.adsInterstitialClickCount = this.adsInterstitialClickCount + 1;
                return;
            }
            Logger.debug("ActMain", "clickAndCheckShowInterstitial, OK - show ad");
            this.adsInterstitialAd.show();
            this.adsInterstitialClickCount = 0;
            return;
        }
        // A click that could not show an ad still counts, so the next click with a loaded ad shows
        // it at once.
        Logger.debug("ActMain", "clickAndCheckShowInterstitial, cancel ad - ad not loaded or activity is finished");
        this.adsInterstitialClickCount = this.adsInterstitialClickCount + 1;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger.debug("ActMain", "onCreate");
        // Passing null instead of the saved bundle keeps the framework from restoring earlier
        // fragments, so the screen always starts from the fragment built in startFromIntent and
        // fragmentStack matches what is shown.
        super.onCreate(null);
        setContentView(R.layout.sliding);
        this.splashView = findViewById(R.id.splash);
        this.noNetLayout = (RelativeLayout) findViewById(R.id.rlNonet);
        this.noNetRetryButton = (Button) findViewById(R.id.bNonetRetry);
        this.noNetRetryButton.setTypeface(Typeface.createFromAsset(getAssets(), "font/roboto-slab-v6-latin-700.ttf"));
        this.fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        this.fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        this.slideInTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        this.slideOutTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        // The left menu view is inflated separately and handed to the sliding menu, which then
        // places it behind the activity content.
        this.slidingMenu = new SlidingMenu(this);
        this.slidingMenu.setMode(0);
        this.slidingMenu.setTouchModeAbove(0);
        this.slidingMenu.setBehindWidth(getResources().getDimensionPixelSize(R.dimen.left_menu_width));
        this.slidingMenu.setFadeDegree(0.35f);
        this.slidingMenu.attachToActivity(this, 1);
        View inflate = LayoutInflater.from(this).inflate(R.layout.sliding_menu, null);
        this.slidingMenu.setMenu(inflate);
        this.slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        this.slidingMenu.setShadowDrawable(R.drawable.gradient);
        // Must run after setBehindWidth so the offset uses the menu width from resources.
        calculateSlidingOffset();
        // Both onOpen and onOpened notify the navbar; menuShown keeps the second call from sending
        // the hooks again.
        this.slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                ActMain.this.updateNavbarMenu(true);
            }
        });
        this.slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // leftMenuState changes only here and in onClosed, once the slide has finished,
                // not when open or close is requested.
                ActMain.this.leftMenuState = MenuState.OPENED;
                ActMain.this.updateNavbarMenu(true);
                Tracking.logEvent(b.ViewAppeared, "menu", "menu");
            }
        });
        this.slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                ActMain.this.updateNavbarMenu(false);
            }
        });
        this.slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                ActMain.this.leftMenuState = MenuState.CLOSED;
                ActMain.this.updateNavbarMenu(false);
            }
        });
        this.slidingMenu.setOnOpeningListener(new SlidingMenu.OnOpeningListener() {
            @Override
            public void onOpening(float percent) {
                // Darkness follows the slide: at half open the alpha is 0.5 * 190 = 95, fully open
                // it is 190 out of 255.
                ActMain.this.slidingDarkness.getBackground().setAlpha((int) (percent * 190.0f));
            }
        });
        // Sliding by touch stays off until dismissSplash runs, so the menu cannot be dragged over
        // the splash.
        this.slidingMenu.setSlidingEnabled(false);
        this.slidingDarkness = findViewById(R.id.slidingDarkness);
        // The darkness drawable starts fully transparent; only onOpening raises its alpha.
        Drawable darkness = new ColorDrawable(-16777216);
        darkness.setAlpha(0);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            this.slidingDarkness.setBackgroundDrawable(darkness);
        } else {
            this.slidingDarkness.setBackground(darkness);
        }
        this.leftMenuState = MenuState.CLOSED;
        this.leftMenu = (LeftMenuWebView) inflate.findViewById(R.id.leftMenu);
        this.leftMenu.setBackgroundColor(0);
        this.leftMenu.setHorizontalScrollBarEnabled(false);
        this.leftMenu.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.leftMenu.getSettings().setJavaScriptEnabled(true);
        this.leftMenu.getSettings().setUseWideViewPort(false);
        this.leftMenu.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE.
            this.leftMenu.getSettings().setMixedContentMode(2);
        }
        this.leftMenu.setTag("leftMenu");
        this.secondaryMenuState = MenuState.CLOSED;
        this.secondaryMenuContainer = (ScrollView) findViewById(R.id.secondaryMenuContainer);
        this.secondaryMenu = (AppWebView) findViewById(R.id.secondaryMenu);
        this.secondaryMenu.setBackgroundColor(0);
        this.secondaryMenu.setHorizontalScrollBarEnabled(false);
        this.secondaryMenu.setVerticalScrollBarEnabled(false);
        this.secondaryMenu.getSettings().setJavaScriptEnabled(true);
        this.secondaryMenu.getSettings().setUseWideViewPort(false);
        this.secondaryMenu.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.secondaryMenu.getSettings().setMixedContentMode(2);
        }
        this.secondaryMenu.setTag("secondaryMenu");
        this.actionBar = (AppWebView) findViewById(R.id.actionBar);
        this.actionBar.setBackgroundColor(0);
        this.actionBar.getSettings().setJavaScriptEnabled(true);
        this.actionBar.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.actionBar.setVerticalScrollBarEnabled(false);
        this.actionBar.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.actionBar.getSettings().setMixedContentMode(2);
        }
        this.actionBar.setTag("actionBar");
        // Example: a density of 2.625 has floor 2, so the navbar gets one pixel less than
        // navbar_height; a density of exactly 3.0 keeps the full height.
        float density = DisplayUtils.getDensity(App.getAppContext());
        double densityValue = density;
        // fractional densities make the navbar one pixel too high
        if (Math.floor(densityValue) != densityValue) {
            this.actionBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.navbar_height) - 1;
            Logger.debug("ActMain", "screenDensity: " + density + ", correct navbar height - 1");
        }
        this.moreMenuState = MenuState.CLOSED;
        this.moreMenu = (AppWebView) findViewById(R.id.moreMenu);
        this.moreMenu.setBackgroundColor(0);
        this.moreMenu.setVerticalScrollBarEnabled(false);
        this.moreMenu.getSettings().setJavaScriptEnabled(true);
        this.moreMenu.getSettings().setUseWideViewPort(false);
        this.moreMenu.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.moreMenu.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.moreMenu.getSettings().setMixedContentMode(2);
        }
        this.moreMenu.setTag("moreMenu");
        this.aroundMoreMenu = findViewById(R.id.aroundMoreMenu);
        // TEXT_AUTOSIZING exists only from API 19, so older devices keep the default layout
        // algorithm.
        if (Build.VERSION.SDK_INT >= 19) {
            this.leftMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            this.actionBar.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            this.moreMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            this.secondaryMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        this.menuCurtain = findViewById(R.id.menuCurtain);
        this.menuCurtain.setBackgroundColor(-2013265920);
        this.menuCurtain.setVisibility(View.GONE);
        // The curtain sits under whichever menu is open; a tap on it closes every open menu.
        this.menuCurtain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActMain.this.leftMenuState == MenuState.OPENED) {
                    ActMain.this.closeLeftMenu();
                }
                if (ActMain.this.moreMenuState == MenuState.OPENED) {
                    ActMain.this.closeMoreMenu();
                }
                if (ActMain.this.secondaryMenuState == MenuState.OPENED) {
                    ActMain.this.closeSecondaryMenu();
                }
            }
        });
        // One NapHandler serves the web view client, every fragment pushed here and onNewIntent's
        // browser redirect.
        this.napHandler = new NapHandler();
        // The same client instance is set on all four menu and navbar web views and on content
        // fragments, so their links and actions resolve against the same base address.
        this.webViewClient = new AppWebViewClient("https://www.magazine.example", this.napHandler);
        this.leftMenu.setWebViewClient(this.webViewClient);
        this.actionBar.setWebViewClient(this.webViewClient);
        this.moreMenu.setWebViewClient(this.webViewClient);
        this.secondaryMenu.setWebViewClient(this.webViewClient);
        // Cookie acceptance is switched on before any web view or download runs.
        CookieManager.getInstance().setAcceptCookie(true);
        this.fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        this.fragmentStack = new Stack<>();
        // Without the fragment container nothing is started and the stack stays empty.
        if (this.fragmentContainer != null) {
            startFromIntent(getIntent());
        }
        // Push messages are forwarded to the navbar and left menu scripts and to the current
        // content fragment, but only while the activity is visible and not finishing.
        PushManager.setListener(new PushManager.CloudMessageListener() {
            @Override
            public void onCloudMessage(Map<String, Object> map) {
                Logger.debug("ActMain", "OnCloudMsgReceive: " + map);
                String message;
                if (!ActMain.this.isFinishing() && App.isVisible()) {
                    JSONObject json = null;
                    try {
                        json = (JSONObject) JsonUtils.toJson(map);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A map that cannot be converted to JSON is dropped entirely, including the
                    // fragment notification below.
                    if (json == null) {
                        return;
                    }
                    final JSONObject cloudMessage = json;
                    // The scripts are posted with runOnUiThread because this listener may run off
                    // the main thread.
                    ActMain.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActMain.this.actionBar.runJavascript("neg.cloudMsgReceived(" + String.valueOf(cloudMessage) + ")");
                            ActMain.this.leftMenu.runJavascript("neg.cloudMsgReceived(" + String.valueOf(cloudMessage) + ")");
                        }
                    });
                    // Unlike the scripts, the fragment call is not posted and runs on the
                    // listener's own thread, with the raw map rather than the JSON.
                    Fragment fragment = ActMain.this.getCurrentFragment();
                    if (fragment != null && fragment instanceof ContentBaseFragment) {
                        ((ContentBaseFragment) fragment).onCloudMessage(map);
                        return;
                    }
                    message = "OnCloudMsgReceive - fragment is null or not FrgContentBase: " + fragment;
                } else {
                    message = "OnCloudMsgReceive - app is not visible or is finishing - cancel";
                }
                Logger.debug("ActMain", message);
            }
        });
    }

    /**
     * Creates the start fragment as the only stack entry, shows it, then downloads /apimobile,
     * adding a gonext query when processIntent found a target. Callers must empty the stack first,
     * as onNewIntent does.
     */
    private void startFromIntent(Intent intent) {
        HashMap goParams = new HashMap();
        goParams.put("uri", "/apimobile");
        goParams.put("title", "");
        goParams.put("logo", "1");
        goParams.put("stack", "clear");
        HashMap goDoneParams = new HashMap();
        goDoneParams.put("right", "refresh");
        // The start fragment's go params request /apimobile with a cleared stack, and its godone
        // params put a refresh button on the right of the navbar.
        this.currentFragment = new ContentFragment();
        this.currentFragment.setWebViewClient(this.webViewClient);
        this.currentFragment.setUri("start");
        this.currentFragment.setParam("go", goParams);
        this.currentFragment.setParam("godone", goDoneParams);
        this.currentFragment.setNapCallback(this.napHandler);
        HashMap<String, AppFragment> stackEntry = new HashMap<>();
        stackEntry.put("default", this.currentFragment);
        this.fragmentStack.push(stackEntry);
        // replace() rather than add() drops any fragment already in the container, and the tag
        // lets getCurrentFragment find it later.
        this.currentTag = App.nextFragmentTag();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, (Fragment) this.currentFragment, this.currentTag).commit();
        String goNext = processIntent(intent);
        StringBuilder append = new StringBuilder().append((String) goParams.get("uri"));
        String query;
        if (goNext != null) {
            // Example: a VIEW intent yields "intent-view,%2Fa%2Fb", so the download uri becomes
            // /apimobile?gonext=intent-view,%2Fa%2Fb; a gonext extra is appended exactly as
            // received.
            query = "?gonext=" + goNext;
        } else {
            query = "";
        }
        startDownload(append.append(query).toString());
    }

    /**
     * Returns the gonext value for the first download: a non-empty gonext extra as is, a VIEW
     * intent's data as "intent-view," plus the encoded target, or null otherwise.
     */
    private String processIntent(Intent intent) {
        Logger.debug("ActMain", "processIntent");
        String stringExtra = intent.getStringExtra("gonext");
        if (stringExtra != null && !"".equals(stringExtra)) {
            return stringExtra;
        }
        String action = intent.getAction();
        stringExtra = intent.getDataString();
        Logger.debug("ActMain", "intent: action: " + action + ", data: " + stringExtra);
        Logger.logBundle("ActMain", intent.getExtras());
        if ("android.intent.action.VIEW".equals(action) && stringExtra != null) {
            try {
                String target;
                action = "https://www.magazine.example" + App.getRedirectPath();
                // The data is unwrapped only when it starts with the base address plus the
                // redirect path and that path adds something to the base; otherwise the whole data
                // string is the target.
                if (!stringExtra.startsWith(action) || action.equals("https://www.magazine.example")) {
                    target = stringExtra;
                } else {
                    // Example: data of base, redirect path and "%2Fa%2Fb" loses the prefix and
                    // decodes to "/a/b".
                    target = URLDecoder.decode(stringExtra.replace(action, ""), "UTF-8");
                }
                // Encoding keeps characters such as "&" and "?" in the target from splitting the
                // outer query string.
                return "intent-view," + URLEncoder.encode(target, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Asks any earlier download to cancel before starting the new one, so only the latest task is
     * tracked.
     */
    private void startDownload(String uri) {
        if (this.loadJsonTask != null) {
            this.loadJsonTask.cancel(true);
        }
        Logger.debug("ActMain", "startDownload " + uri);
        this.loadJsonTask = new LoadJsonTask();
        this.loadJsonTask.execute(new String[]{uri});
    }

    @Override
    protected void onStart() {
        Logger.debug("ActMain", "onStart");
        super.onStart();
        // The storage receiver listens only between onStart and onStop; broadcasts sent while the
        // activity is stopped are not seen.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.storageReceiver, new IntentFilter("storage.action"));
    }

    @Override
    protected void onStop() {
        Logger.debug("ActMain", "onStop");
        // Cookies are written to storage when the activity leaves the screen: CookieManager.flush
        // from API 22, CookieSyncManager.sync before it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.storageReceiver);
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("ActMain", "onNewIntent");
        // Any other intent is ignored and the current screen stays as it is.
        if (!"android.intent.action.VIEW".equals(intent.getAction()) && !intent.hasExtra("gonext")) {
            return;
        }
        // The redirect prefix comes from the iwo-redirect value of an earlier response, so before
        // the first response this check is skipped.
        if (IwoConfig.getRedirect() != null) {
            String dataString = intent.getDataString();
            if (dataString != null) {
                String redirectPrefix = "https://www.magazine.example" + IwoConfig.getRedirect();
                if (dataString.startsWith("https://www.magazine.example" + IwoConfig.getRedirect())) {
                    String decodedUrl;
                    Logger.debug("ActMain", "onNewIntent, data starts as magazine redirect: " + dataString);
                    dataString = dataString.replace(redirectPrefix, "");
                    // Everything from "&os=" on is cut off; a match at index 0 is left alone.
                    // Example: "%2Fx&os=1" after the prefix becomes "%2Fx" and decodes to "/x".
                    int indexOf = dataString.indexOf("&os=");
                    if (indexOf > 0) {
                        dataString = dataString.substring(0, indexOf);
                    }
                    try {
                        decodedUrl = URLDecoder.decode(dataString, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.error("ActMain", "onNewIntent, url not detected: " + e.getMessage());
                        decodedUrl = null;
                    }
                    if (decodedUrl != null) {
                        Logger.debug("ActMain", "onNewIntent, url detected, open browser for: " + decodedUrl);
                        this.napHandler.openInBrowser(decodedUrl);
                        return;
                    }
                }
            }
        }
        // Open menus are closed and the splash hidden before the stack is rebuilt from the new
        // intent.
        if (this.moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        }
        if (this.leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        }
        if (this.secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }
        this.splashView.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The old entries are removed and committed in their own transaction; startFromIntent then
        // replaces the container with a new start fragment.
        clearStack(transaction);
        transaction.commit();
        startFromIntent(intent);
    }

    /**
     * Trims the stack to the given number of entries inside the caller's transaction; the caller
     * pushes the new fragment and commits afterwards.
     */
    public void stackLevel(FragmentTransaction transaction, int level) {
        Logger.debug("ActMain", "stackLevel(); Level: " + level + ", stack: " + this.fragmentStack.size());
        // Level 0 clears the whole stack, so the pushed fragment becomes the only entry.
        if (level == 0) {
            clearStack(transaction);
            return;
        }
        boolean push = true;
        // Example: with 4 entries and level 2, two entries are popped and their fragments removed;
        // goAction then pushes the new fragment, giving 3.
        while (!this.fragmentStack.empty() && this.fragmentStack.size() > level) {
            for (AppFragment fragment : this.fragmentStack.pop().values()) {
                transaction.remove((Fragment) fragment);
            }
            push = false;
        }
        Logger.debug("ActMain", "stackLevel(); bPush: " + push + ", stack: " + this.fragmentStack.size());
        // The slide-in animation is used only when nothing was popped, which happens when the
        // level is at or above the current size.
        if (push) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Looks up currentTag in the fragment manager rather than returning currentFragment, so a tag
     * not yet known to the manager yields null.
     */
    private Fragment getCurrentFragment() {
        Logger.debug("ActMain", "getFragmentByCurrent: " + this.currentTag);
        if (this.currentTag == null) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(this.currentTag);
    }

    /**
     * Shows the offline overlay and makes the retry button run the given listener, replacing any
     * earlier one.
     */
    public void showNoNet(View.OnClickListener onClickListener) {
        Logger.debug("ActMain", "showNoNet");
        if (this.noNetLayout.getVisibility() != View.VISIBLE) {
            this.noNetLayout.setVisibility(View.VISIBLE);
        }
        this.noNetRetryButton.setOnClickListener(onClickListener);
        // Outside the dev environment the base info and collected log are posted to
        // /apimobile/nonet; any exception there is only logged, so the overlay still appears.
        if (!"dev".equals(App.environment)) {
            try {
                ApiTask logTask = new NoNetLogTask();
                HashMap params = new HashMap();
                params.put("base", Logger.getBaseInfo(App.getAppContext()));
                params.put("log", Logger.getLog().toString());
                logTask.setParams(params);
                logTask.setMethod("post");
                logTask.execute(new String[]{"/apimobile/nonet"});
            } catch (Exception e) {
                Logger.error("ActMain", "showNoNet, save log error: " + e.getMessage());
            }
        }
    }

    public void hideNoNet() {
        if (this.noNetLayout.getVisibility() != View.GONE) {
            this.noNetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the navbar web view with the HTML after Storage.applyVars inserts the "navbar" section
     * of storageVars. Null HTML leaves the current content.
     */
    protected void actionBarRefresh(String html) {
        StringBuilder append = new StringBuilder().append("actionBarRefresh: ");
        String lengthInfo = html == null ? "null" : "length: " + html.length();
        Logger.debug("ActMain", append.append(lengthInfo).toString());
        // loadDataWithBaseURL with the site address lets relative links and resources in the HTML
        // resolve against the site.
        if (html != null) {
            this.actionBar.loadDataWithBaseURL("https://www.magazine.example", Storage.applyVars(this.storageVars, "navbar", html), "text/html", "UTF-8", null);
        }
    }

    /**
     * Same as actionBarRefresh for the left menu, using the "menu" variables.
     */
    protected void leftMenuRefresh(String html) {
        StringBuilder append = new StringBuilder().append("leftMenuRefresh: ");
        String lengthInfo = html == null ? "null" : "length: " + html.length();
        Logger.debug("ActMain", append.append(lengthInfo).toString());
        if (html != null) {
            this.leftMenu.loadDataWithBaseURL("https://www.magazine.example", Storage.applyVars(this.storageVars, "menu", html), "text/html", "UTF-8", null);
        }
    }

    /**
     * Same as actionBarRefresh for the secondary menu, using the "menuSecondary" variables.
     */
    protected void secondaryMenuRefresh(String html) {
        StringBuilder append = new StringBuilder().append("secondaryMenuRefresh: ");
        String lengthInfo = html == null ? "null" : "length: " + html.length();
        Logger.debug("ActMain", append.append(lengthInfo).toString());
        if (html != null) {
            this.secondaryMenu.loadDataWithBaseURL("https://www.magazine.example", Storage.applyVars(this.storageVars, "menuSecondary", html), "text/html", "UTF-8", null);
        }
    }

    /**
     * Loads the "more" panel with the "more" variables applied; moreMenuLoaded ends true only when
     * HTML was given, so a null call marks the panel as not loaded.
     */
    public void moreMenuRefresh(String html) {
        boolean loaded = false;
        if (html != null) {
            this.moreMenu.loadDataWithBaseURL("https://www.magazine.example", Storage.applyVars(this.storageVars, "more", html), "text/html", "UTF-8", null);
            loaded = true;
        }
        this.moreMenuLoaded = loaded;
        Logger.debug("ActMain", "moreMenuRefresh: " + this.moreMenuLoaded);
    }

    /**
     * Sets how much of the content stays visible while the left menu is open. Example: a
     * 1080-pixel-wide screen with a 840-pixel menu gives an offset of 240; it is recomputed on
     * configuration changes because the width changes with rotation.
     */
    public void calculateSlidingOffset() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int behindOffset = displayMetrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.left_menu_width);
        Logger.debug("ActMain", "calculateSlidingAbove: offset: " + behindOffset);
        this.slidingMenu.setBehindOffset(behindOffset);
    }

    /**
     * Closes the other menus first so only one is open at a time, tells the navbar, then slides
     * the menu out.
     */
    public void openLeftMenu() {
        if (this.moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        }
        if (this.secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }
        updateNavbarMenu(true);
        // toggle() both opens and closes, so it is called only when the menu is not already
        // showing.
        if (!this.slidingMenu.isMenuShowing()) {
            this.slidingMenu.toggle();
        }
    }

    /**
     * Tells the navbar first, then slides the menu in only if it is showing; leftMenuState follows
     * later through onClosed.
     */
    public void closeLeftMenu() {
        updateNavbarMenu(false);
        if (this.slidingMenu.isMenuShowing()) {
            this.slidingMenu.toggle();
        }
    }

    /**
     * Closes the other menus, raises the curtain and the more panel above the other views, and
     * brackets the change with navbar hooks.
     */
    private void openMoreMenu() {
        if (this.leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        }
        if (this.secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }
        // The navbar's before hook runs before any view changes and the after hook right after the
        // animations start, not when they finish.
        this.actionBar.runJavascript("navbar.onBeforeMoreShow()");
        // The state is set before the animations run, so a second toggle during the animation
        // closes the panel.
        this.moreMenuState = MenuState.OPENED;
        this.menuCurtain.setVisibility(View.VISIBLE);
        this.menuCurtain.bringToFront();
        this.menuCurtain.startAnimation(this.fadeInAnimation);
        this.aroundMoreMenu.setVisibility(View.VISIBLE);
        this.aroundMoreMenu.bringToFront();
        this.aroundMoreMenu.startAnimation(this.slideInTopAnimation);
        this.actionBar.runJavascript("navbar.onAfterMoreShow()");
        Tracking.logEvent(b.ViewAppeared, "Content", "menuMore");
    }

    /**
     * Does nothing when the panel is already closed, so shareAction and openInBrowser call it
     * without checking state.
     */
    private void closeMoreMenu() {
        if (this.moreMenuState != MenuState.CLOSED) {
            this.actionBar.runJavascript("navbar.onBeforeMoreHide()");
            this.moreMenuState = MenuState.CLOSED;
            this.menuCurtain.setVisibility(View.GONE);
            this.menuCurtain.startAnimation(this.fadeOutAnimation);
            this.aroundMoreMenu.startAnimation(this.slideOutTopAnimation);
            this.aroundMoreMenu.setVisibility(View.GONE);
            this.actionBar.runJavascript("navbar.onAfterMoreHide()");
        }
    }

    private void toggleMoreMenu() {
        if (this.moreMenuState == MenuState.CLOSED) {
            openMoreMenu();
        } else {
            closeMoreMenu();
        }
    }

    private void toggleLeftMenu() {
        if (this.leftMenuState == MenuState.CLOSED) {
            openLeftMenu();
        } else {
            closeLeftMenu();
        }
    }

    /**
     * Closes the left menu, then slides the secondary menu down from above its own height into
     * place over 200 ms.
     */
    private void openSecondaryMenu() {
        Logger.debug("ActMain", "openSecondaryMenu");
        if (this.leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        }
        this.actionBar.runJavascript("navbar.onBeforeMenuSecondaryShow()");
        this.secondaryMenuContainer.setVisibility(View.VISIBLE);
        // Placing the container one height above its place and animating translationY to 0 makes
        // it slide down into view.
        this.secondaryMenuContainer.setY(-this.secondaryMenuContainer.getHeight());
        this.secondaryMenuContainer.animate().translationY(0.0f).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The after-show hook waits for the animation end, unlike the before hook, which
                // runs at once.
                ActMain.this.actionBar.runJavascript("navbar.onAfterMenuSecondaryShow()");
            }
        });
        // State flips immediately, so a toggle during the animation starts the close animation.
        this.secondaryMenuState = MenuState.OPENED;
        Tracking.logEvent(b.ViewAppeared, "Content", "menuSecondary");
    }

    /**
     * Slides the container up by its height and hides it when the animation ends. Unlike
     * closeMoreMenu it does not check the state, so callers test secondaryMenuState first.
     */
    private void closeSecondaryMenu() {
        Logger.debug("ActMain", "closeSecondaryMenu");
        this.actionBar.runJavascript("navbar.onBeforeMenuSecondaryHide()");
        this.secondaryMenuContainer.animate().translationY((float) (-this.secondaryMenuContainer.getHeight())).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                ActMain.this.secondaryMenuContainer.setVisibility(View.GONE);
                ActMain.this.actionBar.runJavascript("navbar.onAfterMenuSecondaryHide()");
            }
        });
        this.secondaryMenuState = MenuState.CLOSED;
    }

    private void toggleSecondaryMenu() {
        Logger.debug("ActMain", "toggleMenuSecondaryAction");
        if (this.secondaryMenuState == MenuState.CLOSED) {
            openSecondaryMenu();
        } else {
            closeSecondaryMenu();
        }
    }

    /**
     * Reloads the current fragment with the given map as its go params; origin is only logged, and
     * without a current fragment nothing happens.
     */
    public void loadAction(HashMap<String, Object> map, String origin) {
        Logger.debug("ActMain", "loadAction: " + map + " origin:" + origin);
        if (this.currentFragment == null) {
            return;
        }
        this.currentFragment.setParam("go", map);
        this.currentFragment.reload();
    }

    /**
     * Reloads the current fragment and closes the more panel when it is open.
     */
    private void refreshAction() {
        Logger.debug("ActMain", "refreshAction");
        this.currentFragment.reload();
        if (this.moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        }
    }

    /**
     * Pops every entry and adds a removal of each of its fragments, default and substacks alike,
     * to the caller's transaction; the caller commits.
     */
    private void clearStack(FragmentTransaction transaction) {
        while (!this.fragmentStack.empty()) {
            for (AppFragment fragment : this.fragmentStack.pop().values()) {
                transaction.remove((Fragment) fragment);
            }
        }
        this.fragmentStack.clear();
    }

    /**
     * Builds the ad requests and, from the values LoadJsonTask stored, sets up the banner and the
     * interstitial. Runs once per activity instance.
     */
    private void setupAds() {
        if (this.adsSetUp) {
            Logger.debug("ActMain", "setupAds - done already");
            return;
        }
        // Both requests register the same test device identifier.
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        this.adRequest = requestBuilder.build();
        PublisherAdRequest.Builder bannerRequestBuilder = new PublisherAdRequest.Builder();
        bannerRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        this.bannerRequest = bannerRequestBuilder.build();
        Logger.debug("ActMain", "setupAds - baner: " + this.adsBaner + ", unit: " + this.adsBanerUnit);
        // Any banner value other than "off", including null, creates a banner. It stays hidden on
        // load failure and becomes visible when an ad loads.
        if (!"off".equals(this.adsBaner)) {
            this.bannerAd = new PublisherAdView(this);
            this.bannerAd.setAdUnitId(this.adsBanerUnit);
            this.bannerAd.setAdSizes(AdSize.g);
            this.bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Logger.debug("ActMain", "baner, onAdLoaded");
                    ActMain.this.bannerAd.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Logger.debug("ActMain", "baner, onAdFailedToLoad: " + errorCode);
                    ActMain.this.bannerAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdOpened() {
                    Logger.debug("ActMain", "baner, onAdOpened");
                }
            });
            // -1 and -2 are the layout constants for match-parent width and wrap-content height.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = 5;
            this.bannerAd.setLayoutParams(layoutParams);
            ((RelativeLayout) findViewById(R.id.adViewContainer)).addView(this.bannerAd);
            this.bannerAd.loadAd(this.bannerRequest);
        }
        Logger.debug("ActMain", "setupAds - interstitial after click: " + this.adsInterstitialAfterClick + ", every click: " + this.adsInterstitialEveryClick + ", unit: " + this.adsInterstitialUnit);
        // Interstitials are set up unless the after-click value is "off".
        if (!"off".equals(this.adsInterstitialAfterClick)) {
            // Both settings start at 0, so when the after value fails to parse, after stays 0 and
            // no interstitial is created; when only the every value fails, every stays 0 and the
            // ad is shown once.
            this.adsInterstitialAfterClicksSetting = 0;
            this.adsInterstitialEveryClicksSetting = 0;
            try {
                this.adsInterstitialAfterClicksSetting = Integer.parseInt(this.adsInterstitialAfterClick);
                this.adsInterstitialEveryClicksSetting = Integer.parseInt(this.adsInterstitialEveryClick);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.adsInterstitialAfterClicksSetting != null && this.adsInterstitialEveryClicksSetting != null && this.adsInterstitialAfterClicksSetting.intValue() > 0) {
                // Seeding with every minus after makes the first ad appear after "after" clicks.
                // Example with after=3 and every=0: the count starts at -3, clicks raise it to -2
                // and -1, and the third click shows the ad.
                this.adsInterstitialClickCount = this.adsInterstitialEveryClicksSetting.intValue() - this.adsInterstitialAfterClicksSetting.intValue();
                Logger.debug("ActMain", "setupAds - initial clicks number: " + this.adsInterstitialClickCount);
                this.adsInterstitialAd = new InterstitialAd(this);
                this.adsInterstitialAd.setAdUnitId(this.adsInterstitialUnit);
                this.adsInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Logger.debug("ActMain", "interstitial, onAdLoaded");
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.debug("ActMain", "interstitial, onAdOpened");
                        // The open count is what makes an every-click setting of 0 stop further
                        // ads.
                        ActMain.this.adsInterstitialOpenedCount++;
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.debug("ActMain", "interstitial, onAdClosed");
                        // A closed ad is replaced by loading the next one, unless the one-ad rule
                        // already applies.
                        ActMain.this.interstitialDelayedLoading();
                    }
                });
                // The first ad starts loading right after setup so it can be ready by the time the
                // click count is reached.
                interstitialDelayedLoading();
            }
        }
        this.adsSetUp = true;
    }

    /**
     * Loads the next interstitial after a 500 ms delay, unless one ad has opened and the
     * every-click setting is 0.
     */
    private void interstitialDelayedLoading() {
        if (this.adsInterstitialOpenedCount > 0 && this.adsInterstitialEveryClicksSetting.intValue() == 0) {
            Logger.debug("ActMain", "interstitialDelayedLoading, was opened and every click = 0, cancel");
            return;
        }
        Logger.debug("ActMain", "interstitialDelayedLoading");
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // with one, as setupAds and the ad listener are.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActMain.this.adsInterstitialAd.loadAd(ActMain.this.adRequest);
            }
        }, 500L);
    }

    /**
     * Fades the splash to transparent over 300 ms and then hides it; its alpha stays 0, which is
     * why the no-net retry resets it to 1 before showing it again.
     */
    private void fadeOutSplash() {
        if (this.splashView != null && this.splashView.getVisibility() == View.VISIBLE) {
            this.splashView.animate().setDuration(300).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    ActMain.this.splashView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sends the navbar's before and after hooks for the left menu only when the requested state
     * differs from menuShown.
     */
    private void updateNavbarMenu(boolean show) {
        if (show && !this.menuShown) {
            this.actionBar.runJavascript("navbar.onBeforeMenuShow()");
            this.actionBar.runJavascript("navbar.onAfterMenuShow()");
            this.menuShown = true;
        } else if (!show && this.menuShown) {
            this.actionBar.runJavascript("navbar.onBeforeMenuHide()");
            this.actionBar.runJavascript("navbar.onAfterMenuHide()");
            this.menuShown = false;
        }
    }

    /**
     * Closes the more panel and passes the NAP params to ShareHelper.
     */
    private void shareAction(HashMap<String, Object> map) {
        Logger.debug("ActMain", "shareAction: " + map);
        closeMoreMenu();
        new ShareHelper(this).share(map);
    }

    /**
     * Reloads the current fragment with the map as a POST to its "uri", changing the fragment's
     * uri too; the caller's map gains method=POST.
     */
    private void postAction(HashMap<String, Object> map) {
        map.put("method", "POST");
        this.currentFragment.setUri((String) map.get("uri"));
        this.currentFragment.setParam("go", map);
        this.currentFragment.reload();
    }

    /**
     * Handles a "go" NAP. With "stack" it either starts another activity or pushes a new fragment
     * after adjusting the stack; with "substack" it switches among fragments in the top entry. A
     * map with neither only closes the open menus.
     */
    private void goAction(HashMap<String, Object> map) {
        String controller;
        Logger.debug("ActMain", "goAction, stack size before: " + this.fragmentStack.size() + ", map: " + map);
        if (this.moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        }
        if (this.leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        }
        if (this.secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }
        if (map.containsKey("controller")) {
            controller = (String) map.get("controller");
        } else {
            // Without a controller the target is a content page.
            controller = "content";
        }
        if (map.containsKey("stack")) {
            Intent intent;
            AppFragment newFragment;
            int controllerType = -1;
            // The hash only picks a candidate case and equals confirms it, so an unknown
            // controller leaves the type at -1 and falls to the content default.
            switch (controller.hashCode()) {
                case -991745245:
                    if (controller.equals("youtube")) {
                        controllerType = 2;
                        break;
                    }
                    break;
                case -196315310:
                    if (controller.equals("gallery")) {
                        controllerType = 0;
                        break;
                    }
                    break;
                case 117588:
                    if (controller.equals("web")) {
                        controllerType = 1;
                        break;
                    }
                    break;
                case 112202875:
                    if (controller.equals("video")) {
                        controllerType = 3;
                        break;
                    }
                    break;
            }
            // Gallery, youtube and video open their own activities and return without touching the
            // fragment stack or the menus already closed.
            switch (controllerType) {
                case 0:
                    intent = new Intent(this, ActGallery.class);
                    intent.putExtra("uri", (String) map.get("uri"));
                    intent.putExtra("title", (String) map.get("title"));
                    intent.putExtra("source", (String) map.get("source"));
                    intent.putExtra("img", (String) map.get("img"));
                    intent.putExtra("offset", (String) map.get("offset"));
                    startActivity(intent);
                    return;
                case 1:
                    // A web fragment gets no web view client here, unlike content fragments.
                    newFragment = new WebFragment();
                    break;
                case 2:
                    intent = new Intent(this, ActYouTube.class);
                    intent.putExtra("id", (String) map.get("id"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                case 3:
                    intent = new Intent(this, ActVideo.class);
                    intent.putExtra("video", (String) map.get("video"));
                    intent.putExtra("title", (String) map.get("title"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                default:
                    newFragment = new ContentFragment();
                    newFragment.setWebViewClient(this.webViewClient);
                    break;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            String stackMode = (String) map.get("stack");
            // A stack mode outside these four leaves the new fragment unused, and an empty
            // transaction is committed.
            if (stackMode.equals("push") || stackMode.equals("clear") || stackMode.equals("replace") || stackMode.equals("level")) {
                HashMap<String, AppFragment> stackEntry;
                int stackAction = -1;
                switch (stackMode.hashCode()) {
                    case 94746189:
                        if (stackMode.equals("clear")) {
                            stackAction = 0;
                            break;
                        }
                        break;
                    case 102865796:
                        if (stackMode.equals("level")) {
                            stackAction = 2;
                            break;
                        }
                        break;
                    case 1094496948:
                        if (stackMode.equals("replace")) {
                            stackAction = 1;
                            break;
                        }
                        break;
                    case 3452698:
                        if (stackMode.equals("push")) {
                            stackAction = 3;
                            break;
                        }
                        break;
                }
                switch (stackAction) {
                    case 0:
                        clearStack(transaction);
                        break;
                    // replace pops the top entry so the new fragment takes its place at the same
                    // depth.
                    case 1:
                        if (!this.fragmentStack.empty()) {
                            for (AppFragment fragment : this.fragmentStack.pop().values()) {
                                transaction.remove((Fragment) fragment);
                            }
                            break;
                        }
                        break;
                    // A level that does not parse is logged and the new fragment is pushed without
                    // trimming.
                    case 2:
                        if (map.containsKey("level")) {
                            try {
                                stackLevel(transaction, Integer.parseInt((String) map.get("level")));
                                break;
                            } catch (NumberFormatException e) {
                                Logger.error("ActMain", "stack level error! - NumberFormatException: " + map.get("level"));
                                break;
                            }
                        }
                        break;
                    // push keeps at most five entries: with 5 on the stack the top one is popped
                    // before the new one is pushed, so the size stays 5.
                    case 3:
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                        if (!(this.fragmentStack.empty() || this.fragmentStack.size() < 5)) {
                            Logger.debug("ActMain", "goAction, stack size reach max (5), remove last");
                            for (AppFragment fragment : this.fragmentStack.pop().values()) {
                                transaction.remove((Fragment) fragment);
                            }
                            break;
                        }
                }
                // The outgoing fragment is hidden, not removed, so a later back can show it again
                // with its state.
                transaction.hide((Fragment) this.currentFragment);
                transaction.add(R.id.fragmentContainer, (Fragment) newFragment, App.nextFragmentTag());
                // Content fragments are told they are covered, matching onUncovered in
                // onBackPressed.
                if (this.currentFragment instanceof ContentBaseFragment) {
                    ((ContentBaseFragment) this.currentFragment).onCovered();
                }
                // The new entry starts with only its default fragment; substacks are added to it
                // later.
                stackEntry = new HashMap<>();
                stackEntry.put("default", newFragment);
                this.fragmentStack.push(stackEntry);
                this.currentFragment = newFragment;
                this.currentFragment.setUri((String) map.get("uri"));
                this.currentFragment.setParam("go", map);
                // Params and the callback are set before onActivated so the fragment can use them
                // when it loads.
                this.currentFragment.setNapCallback(this.napHandler);
                this.currentFragment.onActivated();
                this.currentTag = ((Fragment) this.currentFragment).getTag();
            }
            // commitAllowingStateLoss lets navigation triggered after the activity saved its state
            // go through instead of throwing.
            transaction.commitAllowingStateLoss();
        } else if (map.containsKey("substack")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            HashMap<String, AppFragment> substacks = this.fragmentStack.peek();
            // The fragment shown so far is hidden under the existing or new substack fragment.
            transaction.hide((Fragment) this.currentFragment);
            if (substacks.containsKey(map.get("substack"))) {
                this.currentFragment = substacks.get(map.get("substack"));
                transaction.show((Fragment) this.currentFragment);
                this.currentTag = ((Fragment) this.currentFragment).getTag();
            } else {
                ContentFragment contentFragment = new ContentFragment();
                contentFragment.setWebViewClient(this.webViewClient);
                Fragment fragment = (Fragment) contentFragment;
                transaction.add(R.id.fragmentContainer, fragment, App.nextFragmentTag());
                substacks.put((String) map.get("substack"), contentFragment);
                this.currentFragment = contentFragment;
                this.currentFragment.setUri((String) map.get("uri"));
                this.currentFragment.setParam("go", map);
                this.currentFragment.setNapCallback(this.napHandler);
                this.currentFragment.onActivated();
                this.currentTag = fragment.getTag();
            }
            transaction.commitAllowingStateLoss();
        }
        Logger.debug("ActMain", "goAction, stack size after: " + this.fragmentStack.size());
    }

    /**
     * Passes the godone map to the navbar's godone function as JSON; a null map does nothing.
     */
    private void actionBarGoDone(HashMap<String, String> map) {
        Logger.debug("ActMain", "actionBarGoDoneAction: " + map);
        if (map != null) {
            this.actionBar.runJavascript("navbar.godone(" + new JSONObject(map).toString() + ")");
        }
    }

    /**
     * The same JSON is sent to the navbar's go and the left menu's go functions so both can mark
     * the new target.
     */
    private void jsGoAction(HashMap<String, Object> map) {
        Logger.debug("ActMain", "jsGoAction: " + map);
        JSONObject jSONObject = new JSONObject(map);
        this.actionBar.runJavascript("navbar.go(" + jSONObject.toString() + ")");
        this.leftMenu.runJavascript("menu.go(" + jSONObject.toString() + ")");
    }

    /**
     * Runs script in the view named by "target"; content targets are resolved from origin, falling
     * back to the current fragment.
     */
    private void runJsAction(HashMap<String, Object> map, String origin) {
        AppWebView appWebView;
        String target = (String) map.get("target");
        String js = NapUtils.buildJs(map);
        // For targets other than content the script built by NapUtils.buildJs is required, and a
        // null script ends the call.
        if (!"content".equals(target) && js == null) {
            return;
        }
        switch (target) {
            case "content": {
                // The content fragment builds its script from the map itself, so js is not used on
                // this path.
                AppFragment fragment = (AppFragment) findFragment(origin);
                if (fragment == null) {
                    return;
                }
                fragment.runJs(map);
                return;
            }
            case "navbar":
                appWebView = this.actionBar;
                break;
            case "menu":
                this.leftMenu.runJavascript(js);
                return;
            case "menuSecondary":
                appWebView = this.secondaryMenu;
                break;
            case "more":
                appWebView = this.moreMenu;
                break;
            default:
                return;
        }
        appWebView.runJavascript(js);
    }

    /**
     * Pushes a storage map into the more panel's neg.storageupdate; a conversion failure is only
     * printed.
     */
    public void updateMoreStorage(HashMap<String, Object> map) {
        try {
            JSONObject json = (JSONObject) JsonUtils.toJson(map);
            this.moreMenu.runJavascript("neg.storageupdate(" + json + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags the default fragment of every stack entry except the current one, so entries below
     * reload when shown again; substack fragments are not flagged.
     */
    private void markStackNeedsRefresh() {
        Logger.debug("ActMain", "needRefreshAction, setting stack to need refresh");
        if (!this.fragmentStack.empty()) {
            for (HashMap<String, AppFragment> stackEntry : this.fragmentStack) {
                if (stackEntry.containsKey("default")) {
                    AppFragment fragment = stackEntry.get("default");
                    if (fragment != null && fragment != this.currentFragment) {
                        fragment.setNeedRefresh(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // ACTION_UP (1) with KEYCODE_BACK (4) logs one event per back press; the event is still
        // passed on, so onBackPressed runs as usual.
        if (keyEvent.getAction() == 1 && keyEvent.getKeyCode() == 4) {
            Tracking.logEvent(b.HardwareButtonPushed, null, null);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("ActMain", "onDestroy");
        // UpdateManager.cleanup runs before the framework's own destroy handling.
        UpdateManager.cleanup(this);
        super.onDestroy();
    }

    /**
     * Returns the fragment with the given tag, or the current fragment when the tag is null or
     * unknown, so NAP actions from a closed page land on the visible one.
     */
    private Fragment findFragment(String tag) {
        Logger.debug("ActMain", "getFragmentByTagOrCurrent: " + tag);
        if (tag == null) {
            return getCurrentFragment();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            return getCurrentFragment();
        }
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Logger.debug("ActMain", "onConfigurationChanged");
        super.onConfigurationChanged(configuration);
        // The sliding offset depends on screen width, so it is recomputed on every configuration
        // change.
        calculateSlidingOffset();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation != this.lastOrientation) {
            Tracking.logEvent(b.DeviceOrientationChanged, null, null);
            this.lastOrientation = orientation;
        }
    }

    @Override
    public void onBackPressed() {
        HashMap backReplaceJs;
        // Every back press counts as a click for the interstitial, including presses that only
        // close a menu.
        clickAndCheckShowInterstitial();
        if (this.moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        } else if (this.leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        } else if (this.secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        } else {
            hideLoading();
            boolean handled = false;
            // backReplaceJs from the godone params is removed before it runs, so it takes over one
            // back press only and the next one navigates.
            HashMap goDone = (HashMap) this.currentFragment.getParam("godone");
            if (goDone != null) {
                backReplaceJs = (HashMap) goDone.get("backReplaceJs");
                if (backReplaceJs != null) {
                    goDone.remove("backReplaceJs");
                    runJsAction(backReplaceJs, this.currentTag);
                    handled = true;
                }
            }
            if (!handled) {
                Logger.debug("ActMain", "onBackPressed, stack size before: " + this.fragmentStack.size());
                // Example: with entries [start, article] the article entry and all its fragments
                // are removed and start's default fragment is shown again.
                if (this.fragmentStack.size() > 1) {
                    HashMap<String, AppFragment> popped = this.fragmentStack.pop();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                    Iterator it = popped.values().iterator();
                    while (it.hasNext()) {
                        transaction.remove((Fragment) it.next());
                    }
                    this.currentFragment = this.fragmentStack.peek().get("default");
                    this.currentTag = ((Fragment) this.currentFragment).getTag();
                    Logger.debug("ActMain", "onBackPressed, stack size after: " + this.fragmentStack.size());
                    transaction.show((Fragment) this.currentFragment);
                    transaction.commit();
                    // Pending transactions run now so the revealed fragment is shown before
                    // onUncovered and onActivated are called on it.
                    getSupportFragmentManager().executePendingTransactions();
                    if (this.currentFragment instanceof ContentBaseFragment) {
                        ((ContentBaseFragment) this.currentFragment).onUncovered();
                    }
                    this.currentFragment.onActivated();
                    return;
                }
                // With one entry left the default back handling applies.
                super.onBackPressed();
            }
        }
    }

    /**
     * Hides the navbar's loading indicator through its loading function.
     */
    private void hideLoading() {
        Logger.debug("ActMain", "disable loading");
        this.actionBar.runJavascript("navbar.loading(false)");
    }

    /**
     * Shows the navbar's loading indicator through its loading function.
     */
    private void showLoading() {
        Logger.debug("ActMain", "enable loading");
        this.actionBar.runJavascript("navbar.loading(true)");
    }

    /**
     * Enables menu sliding, kept off during the splash, and fades out the splash.
     */
    private void dismissSplash() {
        Logger.debug("ActMain", "dismissSplashShowContentAction");
        this.slidingMenu.setSlidingEnabled(true);
        fadeOutSplash();
    }

    /**
     * Separate task type for the offline log upload so its result does not reach LoadJsonTask's
     * handling.
     */
    private class NoNetLogTask extends ApiTask {}

    /**
     * Handles the /apimobile response: a null map means no connection; otherwise the menus,
     * configuration, start fragment params, ads and update check are applied in that order, and a
     * gonext target is followed last.
     */
    private class LoadJsonTask extends ApiTask {
        protected void onResult(HashMap<String, Object> map) {
            Logger.debug("ActMain > LoadJsonTask", "onPostExecute");
            if (ActMain.this != null) {
                // A response arriving while the activity is finishing is dropped.
                if (ActMain.this.isFinishing()) {
                    return;
                }
                if (map == null) {
                    ActMain.this.dismissSplash();
                    // The retry re-shows the splash at full alpha, hides the overlay and downloads
                    // /apimobile again, without the gonext query of the first request.
                    ActMain.this.showNoNet(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ActMain.this.splashView != null && ActMain.this.splashView.getVisibility() != View.VISIBLE) {
                                ActMain.this.splashView.setVisibility(View.VISIBLE);
                                ActMain.this.splashView.setAlpha(1.0f);
                            }
                            ActMain.this.hideNoNet();
                            ActMain.this.startDownload("/apimobile");
                        }
                    });
                    return;
                }
                // Navbar and menus are filled here; the more panel is filled only through
                // moreMenuRefresh.
                ActMain.this.actionBarRefresh((String) map.get("navbar"));
                ActMain.this.leftMenuRefresh((String) map.get("menu"));
                ActMain.this.secondaryMenuRefresh((String) map.get("menuSecondary"));
                // Redirect settings stored here are what onNewIntent later checks incoming links
                // against.
                if (map.containsKey("iwo-urls")) {
                    IwoConfig.setUrls((ArrayList) map.get("iwo-urls"));
                }
                if (map.containsKey("iwo-redirect")) {
                    IwoConfig.setRedirect((String) map.get("iwo-redirect"));
                }
                if (map.containsKey("iwo-redirect-exclude")) {
                    IwoConfig.setRedirectExclude((ArrayList) map.get("iwo-redirect-exclude"));
                }
                // The params go to whatever fragment is current when the response arrives,
                // normally the start fragment.
                ActMain.this.currentFragment.setParam("content", map.get("content"));
                ActMain.this.currentFragment.setParam("godone", map.get("godone"));
                ActMain.this.currentFragment.setParam("nap", map.get("nap"));
                // Only the param map of the first NAP parsed from gonext is kept, and it is later
                // passed to goAction whatever that NAP's action is.
                if (map.containsKey("gonext")) {
                    String goNext = (String) map.get("gonext");
                    if (!goNext.equals("")) {
                        ArrayList<HashMap<String, Object>> naps = ActMain.this.napHandler.parseNap(goNext);
                        if (naps.size() > 0) {
                            HashMap<String, Object> firstNap = naps.get(0);
                            ActMain.this.goNextParams = (HashMap) firstNap.get("param");
                        }
                    }
                }
                // Ads values are stored on the activity before setupAds reads them.
                if (map.containsKey("ads")) {
                    HashMap ads = (HashMap) map.get("ads");
                    Logger.debug("ActMain > LoadJsonTask", "ads response: " + ads);
                    ActMain.this.adsBaner = (String) ads.get("baner");
                    ActMain.this.adsBanerUnit = (String) ads.get("baner_unit");
                    ActMain.this.adsInterstitialUnit = (String) ads.get("interstitial_unit");
                    ActMain.this.adsInterstitialAfterClick = (String) ads.get("interstitial_after_click");
                    ActMain.this.adsInterstitialEveryClick = (String) ads.get("interstitial_every_click");
                    ActMain.this.setupAds();
                }
                if (map.containsKey("update")) {
                    UpdateManager.check(ActMain.this, (HashMap) map.get("update"));
                }
                // The fragment is activated after its params are set, and only then does the
                // gonext navigation push a new fragment above it.
                ActMain.this.currentFragment.onActivated();
                if (ActMain.this.goNextParams != null) {
                    Logger.debug("ActMain > LoadJsonTask", "gonext is set, proceed: " + String.valueOf(ActMain.this.goNextParams));
                    ActMain.this.goAction(ActMain.this.goNextParams);
                    ActMain.this.goNextParams = null;
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is cast to a map and handled by onResult.
            onResult((HashMap) result);
        }
    }

    /**
     * Receives NAP actions from the shared web view client and the fragments and turns them into
     * calls on the activity.
     */
    public class NapHandler extends NapCallback {
        public final String tag;

        public NapHandler() {
            tag = "ActMain > NAP";
        }

        @Override
        public void onLoadingStart() {
            // Loading callbacks only switch the navbar indicator.
            ActMain.this.showLoading();
        }

        @Override
        public void openUrl(String url) {
            openInBrowser(url);
        }

        @Override
        public void processNap(ArrayList<HashMap<String, Object>> list) {
            Logger.debug("ActMain > NAP", "processNapDebug data: " + list);
            if (list == null) {
                return;
            }
            // The action is declared outside the loop, so an entry without an "action" key runs
            // with the previous entry's action.
            String action = "";
            int size = list.size();
            for (int index = 0; index < size; index++) {
                HashMap<String, Object> nap = new HashMap<>();
                // Params, in contrast, reset to an empty map for each entry.
                HashMap param = new HashMap<>();
                for (String key : list.get(index).keySet()) {
                    if ("action".equals(key)) {
                        action = (String) list.get(index).get(key);
                    }
                    if ("param".equals(key)) {
                        param = (HashMap) list.get(index).get(key);
                    }
                }
                nap.put("action", action);
                nap.put("param", param);
                Logger.debug("ActMain > NAP", "processNap: " + nap.toString());
                // No view or origin is passed. Actions that need a view (loading, storageget) are
                // skipped here, and origin-based lookups fall back to the current fragment.
                run(nap, null, null);
            }
        }

        @Override
        public void jsGo(HashMap<String, Object> map) {
            ActMain.this.jsGoAction(map);
        }

        @Override
        public boolean run(HashMap<String, Object> map, View view, String origin) {
            String message;
            if (map.containsKey("action")) {
                Logger.debug("ActMain > NAP", "RUN: action: " + map.get("action"));
                Logger.debug("ActMain > NAP", "RUN: param: " + map.get("param"));
                String action = (String) map.get("action");
                HashMap<String, Object> params = new HashMap<>();
                if (map.containsKey("param")) {
                    params = (HashMap) map.get("param");
                }
                switch (action) {
                    case "menu":
                        ActMain.this.toggleLeftMenu();
                        return false;
                    case "menuSecondary":
                        ActMain.this.toggleSecondaryMenu();
                        return false;
                    case "go":
                        ActMain.this.goAction(params);
                        return false;
                    case "more":
                        ActMain.this.toggleMoreMenu();
                        return false;
                    case "refresh":
                        ActMain.this.refreshAction();
                        return false;
                    case "load":
                        ActMain.this.loadAction(params, origin);
                        return false;
                    // back behaves exactly like the hardware key, including the interstitial
                    // count.
                    case "back":
                        ActMain.this.onBackPressed();
                        return false;
                    case "httpbrowser":
                        openInBrowser((String) params.get("uri"));
                        return false;
                    case "runjs":
                        ActMain.this.runJsAction(params, origin);
                        return false;
                    case "loading":
                        // Only a visible view may switch the navbar loading indicator, so hidden
                        // pages and processNap, which has no view, cannot change it.
                        if (view != null && view.isShown()) {
                            // A loading value of "1" shows the indicator; any other value hides
                            // it.
                            if (params.get("loading").equals("1")) {
                                ActMain.this.showLoading();
                                return false;
                            }
                            ActMain.this.hideLoading();
                            return false;
                        }
                        return false;
                    case "post":
                        ActMain.this.postAction(params);
                        return false;
                    case "alert":
                        DialogHelper.showAlert(ActMain.this, (String) params.get("title"), (String) params.get("text"),
                                (String) params.get("button"));
                        return false;
                    case "toast": {
                        String text = (String) params.get("text");
                        if (text != null && !text.equals("")) {
                            // Duration 0 is the short toast length; null or empty text shows
                            // nothing.
                            Toast.makeText(ActMain.this, text, 0).show();
                            return false;
                        }
                        return false;
                    }
                    case "formattach":
                        // Form attachments always go to the current fragment, whatever the origin.
                        ActMain.this.currentFragment.formAttach(params);
                        return false;
                    case "needRefresh":
                        ActMain.this.markStackNeedsRefresh();
                        return false;
                    case "share":
                        ActMain.this.shareAction(params);
                        return false;
                    // Reads each key in the "key" list from Storage and returns them to the
                    // requesting web view through its neg.storagegetreturn function. Needs a view,
                    // so it does nothing from processNap.
                    case "storageget": {
                        Logger.debug("ActMain > NAP", "storageget: " + params);
                        if (view == null || !params.containsKey("key")) {
                            return false;
                        }
                        HashMap values = new HashMap<>();
                        ArrayList keys = (ArrayList) params.get("key");
                        for (int index = 0; index < keys.size(); index++) {
                            String key = (String) keys.get(index);
                            values.put(key, Storage.get(key));
                        }
                        try {
                            JSONObject json = (JSONObject) JsonUtils.toJson(values);
                            ((AppWebView) view).runJavascript("neg.storagegetreturn(" + json + ")");
                            return false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    case "storageset":
                        // Storage.set and Storage.add receive the params unchanged.
                        Storage.set(params);
                        return false;
                    case "storageadd":
                        Storage.add(params);
                        return false;
                    // Each param value is a config map with an optional "target" list. Content or
                    // more targets hand the whole params to the content fragment; menu, navbar or
                    // menuSecondary targets make them the new storageVars. Example: {a: {target:
                    // [navbar]}, b: {}} sets both.
                    case "storagevar": {
                        Logger.debug("ActMain > NAP", "param: " + params);
                        boolean contentTarget = false;
                        boolean menuTarget = false;
                        for (String key : params.keySet()) {
                            HashMap varConfig = (HashMap) params.get(key);
                            ArrayList targets = new ArrayList<>();
                            if (varConfig.containsKey("target")) {
                                targets = (ArrayList) varConfig.get("target");
                            } else {
                                targets.add("content");
                            }
                            for (int index = 0; index < targets.size(); index++) {
                                String target = (String) targets.get(index);
                                // "more" counts as a content target here, and targets outside the
                                // five named are ignored.
                                if (!target.equals("content") && !target.equals("more")) {
                                    if (target.equals("menu") || target.equals("navbar") || target.equals("menuSecondary")) {
                                        menuTarget = true;
                                    }
                                } else {
                                    contentTarget = true;
                                }
                            }
                        }
                        if (contentTarget) {
                            AppFragment fragment = (AppFragment) ActMain.this.findFragment(origin);
                            if (fragment != null) {
                                fragment.setStorageVars(params);
                            }
                        }
                        // storageVars is replaced, not merged, so variables absent from these
                        // params are dropped for later menu refreshes.
                        if (menuTarget) {
                            ActMain.this.storageVars = params;
                            return false;
                        }
                        return false;
                    }
                    case "infonlinelogevent":
                        if (params != null) {
                            String eventType = (String) params.get("eventType");
                            // An event is logged only when NapUtils.isEnumValue accepts the event
                            // type and a non-empty category is given; the comment may be null.
                            if (NapUtils.isEnumValue(eventType, b.class)) {
                                String category = (String) params.get("category");
                                if (category != null && !"".equals(category)) {
                                    Tracking.logEvent(b.valueOf(eventType), category, (String) params.get("comment"));
                                    return false;
                                }
                                return false;
                            }
                        }
                        return false;
                    case "debug":
                        Logger.showDebug(ActMain.this);
                        return false;
                    default:
                        message = "run: unknown action: " + action;
                        break;
                }
            } else {
                message = "run: missing action";
            }
            Logger.debug("ActMain > NAP", message);
            return false;
        }

        @Override
        public void onLoadingStop() {
            ActMain.this.hideLoading();
        }

        @Override
        public void openInBrowser(String url) {
            ActMain.this.closeMoreMenu();
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                ActMain.this.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(App.getAppContext(), ActMain.this.getString(R.string.common_device_unsupported_action),
                        0).show();
            }
        }

        @Override
        public void goDone(HashMap<String, String> map) {
            ActMain.this.actionBarGoDone(map);
        }

        @Override
        public void dismissSplash() {
            ActMain.this.dismissSplash();
        }

        @Override
        public void onContentReady() {
            ActMain.this.currentFragment.onContentReady();
        }
    }
}
