/*
 * Runs the main screen: a sliding left menu, a header, a More drop-down and a secondary menu, all
 * web views, around a container whose content pages are kept in a stack of levels. onCreate wires
 * the views and creates one AppWebClient and one Nap, then startContent pushes the first page and
 * downloads the start address through LoadJsonTask, whose result fills the header and menus, seeds
 * the page and may chain one more navigation. Nap is handed to the web client and to each page,
 * and its run method dispatches their actions to the go, back, menu, storage and other handlers
 * here. goAction, onBackPressed and startContent change stack, currentContent and currentContentId
 * together, and the three MenuState fields let a menu opening or a navigation close the menus
 * already open.
 */
package net.zalsarix.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.zalsarix.app.util.AppBase;
import net.zalsarix.app.util.AppWebClient;
import net.zalsarix.app.util.AppWebView;
import net.zalsarix.app.util.Consent;
import net.zalsarix.app.util.FCM;
import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.HDialog;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.HUpdate;
import net.zalsarix.app.util.Helper;
import net.zalsarix.app.util.IntContent;
import net.zalsarix.app.util.LeftMenuWebView;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NapController;
import net.zalsarix.app.util.Storage;
import net.zalsarix.app.util.slidingmenu.SlidingMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class ActMain extends AppCompatActivity {

    private static final String TAG = "ActMain";
    private SlidingMenu slidingMenu;
    private View splashLayout;
    private LeftMenuWebView leftMenu;
    private ScrollView secondaryMenuContainer;
    private AppWebView secondaryMenu;
    private AppWebView actionBar, moreMenu;
    private View menuCurtain;
    private View aroundMore;
    private Animation inFade;
    private Animation outFade;
    private Animation inTop;
    private Animation outTop;
    private View slidingDarkness;
    /**
     * leftMenuState changes only in the sliding menu's onOpened and onClosed callbacks, so it
     * flips when the slide has finished; moreMenuState and secondaryMenuState are set at once by
     * their open and close methods, before their animations end.
     */
    private MenuState leftMenuState;
    private MenuState moreMenuState;
    private MenuState secondaryMenuState;
    /**
     * Records whether the header was last told that the left menu is shown; jsShow compares
     * against it so each show or hide event pair reaches the header once per real change, however
     * many callbacks ask for it.
     */
    private boolean jsShown = false;
    private RelativeLayout rlNonet;
    private Button bNonetRetry;
    private AppWebClient webClient;
    /**
     * The page the user sees: after a stack navigation or a back step it is the top level's
     * "default" page, after a substack navigation it is a named page of the top level. Refresh,
     * post, load, formattach and showContent all act on it.
     */
    private IntContent currentContent;
    /**
     * Parameters of a follow-up navigation decoded from the "gonext" field of a download result;
     * onPostExecute passes them to goAction once, after showing the page, and then resets the
     * field to null.
     */
    private Map<String, Object> gonext = null;
    /**
     * Holds only the most recent download; startDownload cancels this task before replacing it, so
     * a late result of an older request does not overwrite a newer one.
     */
    private LoadJsonTask mDownloadTask = null;
    /**
     * Each element is one navigation level that maps a page name to its fragment: "default" holds
     * the level's main page, other keys are substack pages added by goAction. startContent creates
     * the bottom level, "push", "replace" and "level" add levels, back pops them, and removing a
     * level removes every fragment it holds.
     */
    private Stack<Map<String, IntContent>> stack;
    /**
     * Starts at -1, which matches no orientation value of Configuration, so the first
     * configuration change always counts as an orientation change and is logged.
     */
    private int lastOrientation = -1;
    /**
     * Fragment tag of currentContent, used to find it again through the fragment manager; it stays
     * null until startContent gives the first page a generated id.
     */
    private String currentContentId;
    private ActMain.Nap nap;
    /**
     * Last storagevar parameter map aimed at the header or the menus. Storage.storageParse
     * substitutes it into their HTML before loading, and the storage broadcast receiver groups
     * changed variables by target against it.
     */
    private Map<String, Object> storageVars = new HashMap<>();
    /**
     * Limits "push" navigations: with 5 levels already on the stack, goAction pops the top level
     * before pushing the new one, so the count goes 5, 4, 5 and never grows past 5 through pushes.
     */
    private static final int MAX_STACK_SIZE = 5;

    public enum MenuState {OPENED, CLOSED}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");

        // Passing null instead of the saved state keeps the fragment manager from restoring
        // fragments of a previous instance, so the container and the stack are always rebuilt from
        // scratch by startContent.
        super.onCreate(null);

        // разметка, шаблоны адаптеров
        setContentView(R.layout.sliding);

        // найти splash для изменения видимости
        splashLayout = findViewById(R.id.splash);

        // no net layout
        rlNonet = (RelativeLayout) findViewById(R.id.rlNonet);
        bNonetRetry = (Button) findViewById(R.id.bNonetRetry);
        // The slab font from assets is applied only to the retry button of the no-network overlay.
        Typeface roboto = Typeface.createFromAsset(getAssets(), "font/roboto-slab-v6-latin-700.ttf");
        bNonetRetry.setTypeface(roboto);

        // анимации затемнения фона и меню More
        inFade = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        outFade = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        inTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        outTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);

        // sliding layout init
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(0);
        // The menu pane is left_menu_width pixels wide; calculateSlidingAbove then sets the behind
        // offset to the screen width minus that width, so pane and visible content strip together
        // fill the display.
        slidingMenu.setBehindWidth(getResources().getDimensionPixelSize(R.dimen.left_menu_width));
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, 1);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View viewLeft = layoutInflater.inflate(R.layout.sliding_menu, null);
        // viewLeft is the inflated menu pane, and the left menu web view is looked up inside it
        // rather than in the activity layout.
        slidingMenu.setMenu(viewLeft);

        // тень основного контента для левого меню
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.sliding_shadow);

        // видимая часть основного контента, когда открыто левое меню
        calculateSlidingAbove();

        // sliding menu listeners
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // js done events
                jsShow(true);
            }
        });
        // Both the start and the end of a slide call jsShow, and openLeftMenu calls it too;
        // because jsShow checks jsShown, the header gets its show or hide events only once per
        // change. onOpened also logs an event, and only these end callbacks set leftMenuState.
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                leftMenuState = MenuState.OPENED;
                jsShow(true);

                // логгирование
                IVW.logEvent(IVW.ViewAppeared, "menu", "menu");
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                // js done event
                jsShow(false);
            }
        });
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                leftMenuState = MenuState.CLOSED;

                // js done events
                jsShow(false);
            }
        });
        // Darkens the content while the menu slides: alpha is 190 times the opened fraction,
        // truncated to int, so half open gives 95 and fully open gives 190 out of 255.
        slidingMenu.setOnOpeningListener(new SlidingMenu.OnOpeningListener() {
            @Override
            public void onOpening(float percentOpened) {
                // плавное изменение прозрачности фона по скольжению
                slidingDarkness.getBackground().setAlpha((int) (190 * percentOpened));
            }
        });

        // отключаем скольжение до загрузки контента
        slidingMenu.setSlidingEnabled(false);

        // получаем слои для изменения прозрачности
        slidingDarkness = findViewById(R.id.slidingDarkness);
        // устанавливаем черный задний фон для затенения фона под открытом меню
        Drawable background = new ColorDrawable(Color.BLACK);
        // The black backdrop starts fully transparent, so the content is not darkened until
        // onOpening raises the alpha; sliding stays disabled until dismissSplashShowContentAction,
        // so no slide can start before this backdrop is set.
        background.setAlpha(0);
        slidingDarkness.setBackground(background);

        // настройка web view левого меню
        leftMenuState = MenuState.CLOSED;
        leftMenu = (LeftMenuWebView) viewLeft.findViewById(R.id.leftMenu);
        leftMenu.setBackgroundColor(Color.TRANSPARENT);                     // non buggy way to set transparent
        leftMenu.setHorizontalScrollBarEnabled(false);
        leftMenu.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The four menu and header web views share these settings: JavaScript on, file access
        // allowed and mixed content in compatibility mode, so their HTML loaded with the app base
        // URL can run scripts and reach the same resources.
        leftMenu.getSettings().setJavaScriptEnabled(true);
        leftMenu.getSettings().setUseWideViewPort(false);
        leftMenu.getSettings().setAllowFileAccess(true);
        leftMenu.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        leftMenu.setTag("leftMenu");

        // настройка web view вторичного меню
        secondaryMenuState = MenuState.CLOSED;
        // The scroll view around the secondary menu; openSecondaryMenu and closeSecondaryMenu move
        // and hide this container, not the web view itself.
        secondaryMenuContainer = (ScrollView) findViewById(R.id.secondaryMenuContainer);
        secondaryMenu = (AppWebView) findViewById(R.id.secondaryMenu);
        secondaryMenu.setBackgroundColor(Color.TRANSPARENT);                     // non buggy way to set transparent
        secondaryMenu.setHorizontalScrollBarEnabled(false);
        secondaryMenu.setVerticalScrollBarEnabled(false);
        secondaryMenu.getSettings().setJavaScriptEnabled(true);
        secondaryMenu.getSettings().setUseWideViewPort(false);
        secondaryMenu.getSettings().setAllowFileAccess(true);
        secondaryMenu.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        secondaryMenu.setTag("secondaryMenu");

        // настройка web view шапки
        actionBar = (AppWebView) findViewById(R.id.actionBar);
        actionBar.setBackgroundColor(Color.TRANSPARENT);                    // non buggy way to set transparent
        actionBar.getSettings().setJavaScriptEnabled(true);
        actionBar.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        actionBar.setVerticalScrollBarEnabled(false);
        actionBar.getSettings().setAllowFileAccess(true);
        actionBar.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        actionBar.setTag("actionBar");
        // коррекция высоты шапки при дробной плотности экрана
        float screenDensity = HDevice.getScreenDensity(App.getAppContext());
        // On a fractional density such as 2.625, floor gives 2.0, which differs, so the header
        // height becomes navbar_height in pixels minus 1; at a whole density such as 3.0 the
        // height stays as laid out.
        if (Math.floor(screenDensity) != screenDensity) {
            actionBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.navbar_height) - 1;
            Log.v(TAG, "screenDensity: " + screenDensity + ", correct navbar height - 1");
        }

        // настройка web view меню More
        moreMenuState = MenuState.CLOSED;
        moreMenu = (AppWebView) findViewById(R.id.moreMenu);
        moreMenu.setBackgroundColor(Color.TRANSPARENT);               // non buggy way to set transparent
        moreMenu.setVerticalScrollBarEnabled(false);
        moreMenu.getSettings().setJavaScriptEnabled(true);
        moreMenu.getSettings().setUseWideViewPort(false);
        moreMenu.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        moreMenu.getSettings().setAllowFileAccess(true);
        moreMenu.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        moreMenu.setTag("moreMenu");
        // Wrapper around the More menu; openMoreMenu and closeMoreMenu animate and show or hide
        // this view, while moreMenu only receives content and scripts.
        aroundMore = findViewById(R.id.aroundMoreMenu);

        // настройка зума
        leftMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        actionBar.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        moreMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        secondaryMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        // экран затемнения при открытом меню
        menuCurtain = findViewById(R.id.menuCurtain);
        // The curtain stays GONE until openMoreMenu shows it above the content; a tap on it closes
        // every menu whose state field reads OPENED.
        menuCurtain.setBackgroundColor(0x88000000);
        menuCurtain.setVisibility(View.GONE);
        menuCurtain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // закрываем открытые меню
                if (leftMenuState == MenuState.OPENED) {
                    closeLeftMenu();
                }
                if (moreMenuState == MenuState.OPENED) {
                    closeMoreMenu();
                }
                if (secondaryMenuState == MenuState.OPENED) {
                    closeSecondaryMenu();
                }
            }
        });

        // load
        nap = new ActMain.Nap();
        // One Nap and one AppWebClient serve all four web views, and startContent and goAction
        // also hand them to the FrgContent pages, so actions from any of them reach the same
        // Nap.run dispatcher.
        webClient = new AppWebClient(App.getBaseUrl(), nap);
        leftMenu.setWebViewClient(webClient);
        actionBar.setWebViewClient(webClient);
        moreMenu.setWebViewClient(webClient);
        secondaryMenu.setWebViewClient(webClient);

        // разрешаем хранение cookie
        CookieManager.getInstance().setAcceptCookie(true);

        // настройка контейнера - Content
        FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        // The stack must exist before startContent, which pushes the first level onto it.
        stack = new Stack<>();

        // загружаем основное содержимое только если есть куда
        if (fragmentContainer != null) {
            // Every fragment transaction targets R.id.fragmentContainer, so the first page is
            // loaded only when the layout contains it.
            startContent(getIntent());
        }


        // запрос разрешения на уведомления
        askNotificationPermission();
        // подписываемся на сообщения FCM
        FCM.registerOnCloudMsgReceivedListener(new FCM.OnCloudMsgReceivedListener() {
            @Override
            public void OnCloudMsgReceive(Map<String, Object> cloudMsg) {
                // Messages that arrive while the activity is finishing or the app is not visible
                // are dropped, not queued for later.
                Log.v(TAG, "OnCloudMsgReceive: " + cloudMsg);
                // выходим, если активность завершается или приложение не видно
                if (isFinishing() || !App.isAppVisible()) {
                    Log.v(TAG, "OnCloudMsgReceive - app is not visible or is finishing - cancel");
                    return;
                }
                // конвертируем параметры в jsonobject
                JSONObject jsonCloudMsg = null;
                // A map that cannot be turned into JSON leaves jsonCloudMsg null, and the return
                // below drops the message without notifying any view.
                try {
                    jsonCloudMsg = (JSONObject) HJSON.toJSON(cloudMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonCloudMsg == null) {
                    return;
                }
                // final для метода runOnUiThread
                final JSONObject finalJsonCloudMsg = jsonCloudMsg;
                // отправляем событие в web view
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON object is spliced as a literal argument into the script call,
                        // and the calls are posted to the UI thread because web views must be
                        // driven from it.
                        actionBar.js("neg.cloudMsgReceived(" + finalJsonCloudMsg + ")");
                        leftMenu.js("neg.cloudMsgReceived(" + finalJsonCloudMsg + ")");
                    }
                });
                // отправляем событие в текущий fragment
                Fragment fragment = getFragmentByCurrent();
                // The page receives the original map rather than the JSON; a missing fragment or
                // one of another type only produces a log line.
                if (fragment != null && fragment instanceof FrgContentBase) {
                    ((FrgContentBase) fragment).sendCloudMsgToContent(cloudMsg);
                } else {
                    Log.v(TAG, "OnCloudMsgReceive - fragment is null or not FrgContentBase: " + fragment);
                }
            }
        });

        // debug setup
        setupDebug();

    }

    /**
     * Метод вызывается при повороте устройства.
     * Требуется установка смещения основного контента
     * для расчета видимой части справа.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Rotation changes the screen width, so the visible content strip beside the left menu is
        // recalculated before anything else.
        calculateSlidingAbove();

        // фиксация события изменения ориентации экрана
        int currentOrientation = getResources().getConfiguration().orientation;
        // lastOrientation filters out configuration changes that keep the orientation, such as a
        // locale change, so only real rotations are logged.
        if (currentOrientation != lastOrientation) {
            IVW.logEvent(IVW.DeviceOrientationChanged, null, null);
            lastOrientation = currentOrientation;
        }
    }

    /**
     * Расчет отступа основного контента относительно
     * sliding menu в зависимости от размера экрана,
     * и ширины самого меню.
     */
    public void calculateSlidingAbove() {
        DisplayMetrics metrics = new DisplayMetrics ( );
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // получить горизонтальное разрешение дисплея устройства
        int maxWidth = metrics.widthPixels;
        // The offset is the screen width minus the menu width; for example a 1080-pixel-wide
        // screen with a 300-pixel menu gives 780, the part of the content that stays visible when
        // the menu is open.
        int behindOffset = maxWidth - getResources().getDimensionPixelSize(R.dimen.left_menu_width);
        Log.v(TAG, "calculateSlidingAbove: offset: " + behindOffset);
        slidingMenu.setBehindOffset(behindOffset);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // The storage receiver is registered in onStart and unregistered in onStop, so storage
        // broadcasts sent while the activity is stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStorageReceiver, new IntentFilter("storage.action"));

    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStorageReceiver);

        // сохраняем cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().flush();
        } else {
            //noinspection deprecation
            CookieSyncManager.getInstance().sync();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");

        HUpdate.finish(this);

        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // фиксация события отпускания кнопки назад на любом устройстве
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            IVW.logEvent(IVW.HardwareButtonPushed, null, null);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Метод запускает первый fragment в контейнере.
     */
    private void startContent(Intent callIntent) {
        // The default first navigation opens start_url with an empty title, logo "1" and stack
        // "clear"; only the "uri" entry may be replaced by a deep link below.
        Map<String, String> defaultNap = new HashMap<>();
        defaultNap.put("uri", getString(R.string.start_url));
        defaultNap.put("title", "");
        defaultNap.put("logo", "1");
        defaultNap.put("stack", "clear");
        // if call from deep link prisma-de://auth
        if (Intent.ACTION_VIEW.equals(callIntent.getAction()) &&
                "prisma-de".equals(callIntent.getData().getScheme()) &&
                "auth".equals(callIntent.getData().getHost())) {
            // A view intent with the app's custom scheme and host "auth" may name the start page
            // in its "uri" query parameter; it is used only when isAppUri accepts it, otherwise
            // start_url stays.
            String authUri = callIntent.getData().getQueryParameter("uri");
            if (isAppUri(authUri)) {
                defaultNap.put("uri", authUri);
            } else {
                Log.v(TAG, "startContent, deep link uri ignored: " + authUri);
            }
        }

        Log.v(TAG, "startContent. nap: " + defaultNap);

        Map<String, Object> defaultNapDone = new HashMap<>();
        // This "godone" map is the page's data only until the download result arrives, when
        // onPostExecute replaces it with the server's "godone".
        defaultNapDone.put("right", "refresh");

        currentContent = new FrgContent();
        currentContent.setWebClient(webClient);
        currentContent.setTitle("start");
        currentContent.setData("go", defaultNap);
        currentContent.setData("godone", defaultNapDone);
        currentContent.setNap(nap);

        // The first page becomes the bottom level under "default"; callers must hand over an empty
        // stack, which holds in onCreate and after stackClear in onNewIntent.
        Map<String, IntContent> stackLevel = new HashMap<>();
        stackLevel.put("default", currentContent);
        stack.push(stackLevel);

        currentContentId = App.generateUniqueId();
        // The generated id becomes the fragment tag kept in currentContentId, and replace removes
        // whatever the container held before.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, (Fragment) currentContent, currentContentId).commit();

        // возможно указание перехода в параметрах открытия
        String gonext_from_intent = getGonextFromIntent(callIntent);
        // A gonext value travels as a query parameter of the start address, for example a value
        // "abc" downloads the start uri with "?gonext=abc" appended; without one the plain start
        // uri is downloaded.
        startDownload(defaultNap.get("uri") + (gonext_from_intent != null ? "?gonext=" + gonext_from_intent : ""));

    }

    /**
     * Проверяет, что uri относительный или указывает на хост приложения.
     */
    private static boolean isAppUri(String uri) {
        // Null or empty input is rejected. A relative reference such as "/news/1" has no scheme
        // and no authority and is accepted at once.
        if (uri == null || uri.isEmpty()) {
            return false;
        }
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null && parsed.getAuthority() == null) {
            return true;
        }
        Uri base = Uri.parse(App.getBaseUrl());
        // An absolute address is accepted only when its host and scheme match the base URL,
        // ignoring case. A scheme-relative "//host/path" has an authority but no scheme, so the
        // scheme check fails; a "mailto:" address has no host and fails the host check.
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(parsed.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(parsed.getScheme());
    }

    /**
     * Метод вызывается при повторном запуске активности с новым интентом.
     *
     * @param intent Новый интент.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.v(TAG, "onNewIntent");

        // обрабатываем только открытие ссылки или переход с gonext
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) && !intent.hasExtra("gonext")) {
            // Only link openings and intents carrying a "gonext" extra reset the screen; any other
            // new intent leaves the stack and menus as they are.
            return;
        }

        // ссылка перенаправления iwo открывается в браузере
        if (AppBase.iwoRedirect() != null) {
            String data = intent.getDataString();
            if (data != null) {
                String iwoRedirect = App.getBaseUrl() + AppBase.iwoRedirect();
                // Example: data equal to base URL plus redirect path plus "abc%2Fdef&os=ios" loses
                // the prefix, is cut before "&os=" and decodes to "abc/def", which opens outside
                // the app.
                if (data.startsWith(App.getBaseUrl() + AppBase.iwoRedirect())) {
                    Log.v(TAG, "onNewIntent, data starts as acme redirect: " + data);
                    String url = data.replace(iwoRedirect, "");
                    // Everything from the first "&os=" on is dropped; the check is greater than
                    // zero, so a match at the very start of the remainder is left in place.
                    int indexOsForIos = url.indexOf("&os=");
                    if (indexOsForIos > 0) {
                        url = url.substring(0, indexOsForIos);
                    }
                    String savedUrl = null;
                    try {
                        savedUrl = URLDecoder.decode(url, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "onNewIntent, url not detected: " + e.getMessage());
                    }
                    if (savedUrl != null) {
                        Log.v(TAG, "onNewIntent, url detected, open browser for: " + savedUrl);
                        // The return skips the stack reset, so the app keeps its current page
                        // while the external browser opens the decoded address.
                        nap.httpBrowser(savedUrl);
                        return;
                    }
                }
            }
        }

        // закрываем меню More
        if (moreMenuState == MenuState.OPENED) {
            // Menus are closed before the reset so their state fields read CLOSED for the new
            // first page.
            closeMoreMenu();
        }

        // закрываем левое меню
        if (leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        }

        // закрываем меню вторичной навигации
        if (secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }

        // скрываем splash
        splashLayout.setVisibility(View.GONE);

        // очистка стэка
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every level and its fragments are removed in a transaction committed before
        // startContent, whose replace then puts the new first page into an empty container.
        stackClear(transaction);
        transaction.commit();

        // запускаем начальный контент
        startContent(intent);
    }

    /**
     * Returns the gonext value for the start download from one of three sources, or null. Deep
     * links of the custom scheme yield null because startContent reads their "uri" itself.
     */
    private String getGonextFromIntent(Intent intent) {
        Log.v(TAG, "getGonextFromIntent: " + intent.toString());
        String gonext = null;
        // deep link
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "prisma-de".equals(intent.getData().getScheme())) {
            return gonext;
        }

        // gonext из уведомления
        gonext = intent.getStringExtra("gonext");
        // A non-empty "gonext" extra, as set on notification intents, is returned unchanged; with
        // source "cloudMsg" and a value containing "stat", FCM.statSave is also called first.
        if (gonext != null && !"".equals(gonext)) {

            // cloud message stat event
            String source = intent.getStringExtra("source");
            if ("cloudMsg".equals(source) && gonext.contains("stat")) {
                FCM.statSave("statOpened", gonext);
            }

            return gonext;
        }

        // если открыта ссылка, подготавливаем gonext
        String action = intent.getAction();
        String data = intent.getDataString();
        Log.v(TAG, "intent: action: " + action + ", data: " + data);
        Log.dumpBundle(TAG, intent.getExtras());
        // A link opening becomes "intent-view," plus the whole URL-encoded address, so characters
        // like ":", "/", "?" and "=" are percent-escaped and the value fits into one query
        // parameter of the start address.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // делаем gonext
            try {
                String iwo_redirect = App.getBaseUrl() + App.iwoRedirect();
                String url = data;
                // A link starting with the base URL plus the redirect path has that prefix
                // stripped and the rest URL-decoded first; the inequality skips this when the
                // redirect path adds nothing to the base URL.
                if (data.startsWith(iwo_redirect) && !iwo_redirect.equals(App.getBaseUrl())) {
                    url = URLDecoder.decode(data.replace(iwo_redirect, ""), "UTF-8");
                }
                url = URLEncoder.encode(url, "UTF-8");
                gonext = "intent-view," + url;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return gonext;
    }

    /**
     * Метод загружает шапку из полученной разметки.
     */
    protected void actionBarRefresh(String html) {
        // A null header HTML leaves the loaded header as it was; otherwise storage variables for
        // the "navbar" target are substituted and the page is loaded with the app base URL, so its
        // relative links resolve against it.
        Log.v(TAG, "actionBarRefresh: " + (html == null ? "null" : "length: " + html.length()));
        if (html != null) {
            // подставляем storage
            html = Storage.storageParse(storageVars, "navbar", html);
            // загрузка шапки из строки
            actionBar.loadDataWithBaseURL(App.getBaseUrl(), html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Same as the header refresh, with the storage target "menu" and the left menu web view.
     */
    protected void leftMenuRefresh(String html) {
        Log.v(TAG, "leftMenuRefresh. storageVars:" + storageVars + ", " + (html == null ? "null" : "length: " + html.length()));

        if (html != null) {
            // подставляем storage
            html = Storage.storageParse(storageVars, "menu", html);
            leftMenu.loadDataWithBaseURL(App.getBaseUrl(), html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Same as the header refresh, with the storage target "menuSecondary" and the secondary menu
     * web view.
     */
    protected void secondaryMenuRefresh(String html) {
        Log.v(TAG, "secondaryMenuRefresh: " + (html == null ? "null" : "length: " + html.length()));

        if (html != null) {
            // подставляем storage
            html = Storage.storageParse(storageVars, "menuSecondary", html);
            secondaryMenu.loadDataWithBaseURL(App.getBaseUrl(), html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Same as the header refresh, with the storage target "more"; nothing in this file calls it,
     * so the More menu content arrives from outside.
     */
    public void moreMenuRefresh(String content) {
        if (content != null) {
            // подставляем storage
            content = Storage.storageParse(storageVars, "more", content);
            moreMenu.loadDataWithBaseURL(App.getBaseUrl(), content, "text/html", "UTF-8", null);
            Log.v(TAG, "moreMenuRefresh: loaded");
        } else {
            Log.v(TAG, "moreMenuRefresh: null");
        }
    }

    /**
     * Метод запускает событие обновления содержимого из storage для More меню.
     */
    public void moreMenuStorageUpdate(Map<String, Object> storageMap) {
        // The storage map is sent as a JSON literal to neg.storageupdate in the More menu; a map
        // that cannot be converted sends nothing.
        JSONObject json = null;
        try {
            json = (JSONObject) HJSON.toJSON(storageMap);
            moreMenu.js("neg.storageupdate(" + json + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Метод загружает данные в контент.
     */
    public void loadAction(Map<String, Object> map, String fragmentTag) {
        // Replaces the current page's "go" data and refreshes it in place, without touching the
        // stack; fragmentTag is only logged, and the call is ignored before startContent has
        // created a page.
        Log.v(TAG, "loadAction: " + map + " " + "origin:" + fragmentTag);
        if (currentContent == null) {
            return;
        }
        currentContent.setData("go", map);
        currentContent.refresh();

    }

    private void enableLoadingAction() {
        Log.v(TAG, "enable loading");
        // The header's script switches its loading icon; disableLoadingAction sends the same call
        // with false.
        actionBar.js("navbar.loading(true)");
    }

    private void disableLoadingAction() {
        Log.v(TAG, "disable loading");
        actionBar.js("navbar.loading(false)");
    }

    private void dismissSplashShowContentAction() {
        Log.v(TAG, "dismissSplashShowContentAction");
        // включаем перемещаемое левое меню
        slidingMenu.setSlidingEnabled(true);
        // анимируем, а потом убираем отображение
        if (splashLayout != null && splashLayout.getVisibility() == View.VISIBLE) {
            // The splash fades over 300 ms and is set GONE when the fade ends; if it is already
            // hidden only the sliding switch above takes effect.
            splashLayout.animate()
                    .setDuration(300)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            splashLayout.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Открываем левое меню.
     */
    public void openLeftMenu() {
        // закрываем меню more
        if (moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        }
        // закрываем меню вторичной навигации
        if (secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }
        // отправка события показа левого меню
        jsShow(true);
        // The header events are sent before the slide starts; toggle runs only while the menu is
        // not showing, so a second call during or after opening does not close it again.
        if (!slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        }
    }

    /**
     * Закрываем левое меню.
     */
    public void closeLeftMenu() {
        // отправка события закрытия левого меню
        jsShow(false);
        // Mirrors openLeftMenu: hide events first, and toggle only while the menu is showing, so
        // closing an already closed menu does nothing but the jsShow check.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        }
    }

    /**
     * Открываем вторичное меню.
     */
    private void openSecondaryMenu() {
        // Opening the secondary menu closes the left menu but not the More menu; the header gets a
        // "before" event now and an "after" event when the slide-in animation ends.
        Log.v(TAG, "openSecondaryMenu");
        // закрываем левое меню
        if (leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        }
        // отправка события в шапку
        actionBar.js("navbar.onBeforeMenuSecondaryShow()");
        secondaryMenuContainer.setVisibility(View.VISIBLE);
        // сразу выставляем за пределы экрана для анимации
        secondaryMenuContainer.setY(-secondaryMenuContainer.getHeight());
        // The container is placed one own height above its position and slides down to translation
        // 0 over 200 ms; the state becomes OPENED before the animation finishes.
        secondaryMenuContainer
                .animate()
                .translationY(0)
                .setDuration(200)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        actionBar.js("navbar.onAfterMenuSecondaryShow()");
                    }
                });
        secondaryMenuState = MenuState.OPENED;

        // логгирование
        IVW.logEvent(IVW.ViewAppeared, "Content", "menuSecondary");
    }

    /**
     * Закрываем вторичное меню.
     */
    private void closeSecondaryMenu() {
        Log.v(TAG, "closeSecondaryMenu");
        // отправка события в шапку
        actionBar.js("navbar.onBeforeMenuSecondaryHide()");
        // The container slides up by its own height over 200 ms and is set GONE only at the end;
        // the state reads CLOSED immediately, so a toggle during the slide reopens it.
        secondaryMenuContainer
                .animate()
                .translationY(-secondaryMenuContainer.getHeight())
                .setDuration(200)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        secondaryMenuContainer.setVisibility(View.GONE);
                        actionBar.js("navbar.onAfterMenuSecondaryHide()");
                    }
                });
        secondaryMenuState = MenuState.CLOSED;
    }

    /**
     * Открываем More меню.
     */
    private void openMoreMenu() {
        // закрытие других меню
        if (leftMenuState == MenuState.OPENED) {
            // Opening More closes the left and secondary menus first; the curtain and the menu use
            // view animations that are not awaited, so both header events are sent right away.
            closeLeftMenu();
        }
        if (secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }

        // отправка события открытия More меню
        actionBar.js("navbar.onBeforeMoreShow()");

        // показываем затемнение фона анимируя
        moreMenuState = MenuState.OPENED;
        // The state is set before the views change; the curtain is brought to front first and
        // aroundMore after it, so the menu lies above the curtain that catches outside taps.
        menuCurtain.setVisibility(View.VISIBLE);
        menuCurtain.bringToFront();
        menuCurtain.startAnimation(inFade);

        // анимируем само меню
        aroundMore.setVisibility(View.VISIBLE);
        aroundMore.bringToFront();
        aroundMore.startAnimation(inTop);

        // отправка события открытия More меню
        actionBar.js("navbar.onAfterMoreShow()");

        // логгирование
        IVW.logEvent(IVW.ViewAppeared, "Content", "menuMore");
    }

    /**
     * Закрываем More меню.
     */
    private void closeMoreMenu() {
        // выходим, если меню уже закрыто
        if (moreMenuState == MenuState.CLOSED) {
            // The early return lets shareAction and httpBrowser call this without checking the
            // state; otherwise the curtain and menu are set GONE while their fade and slide-out
            // animations still play.
            return;
        }
        // отправка события закрытия More меню
        actionBar.js("navbar.onBeforeMoreHide()");

        // убираем затенение фона анимируя
        moreMenuState = MenuState.CLOSED;
        menuCurtain.setVisibility(View.GONE);
        menuCurtain.startAnimation(outFade);

        // прячем само меню анимируя
        aroundMore.startAnimation(outTop);
        aroundMore.setVisibility(View.GONE);

        // отправка события в шапку
        actionBar.js("navbar.onAfterMoreHide()");
    }

    /**
     * Событие смены видимости левого меню.
     */
    private void jsShow(final boolean visible) {
        // вызываем только если до этого не был вызван
        if (visible && !jsShown) {
            // Example: openLeftMenu calls jsShow(true) and sends the pair, then the onOpen and
            // onOpened callbacks find jsShown true and send nothing; the first jsShow(false) later
            // sends the hide pair once.
            actionBar.js("navbar.onBeforeMenuShow()");
            actionBar.js("navbar.onAfterMenuShow()");
            jsShown = true;
        } else if (!visible && jsShown) {
            actionBar.js("navbar.onBeforeMenuHide()");
            actionBar.js("navbar.onAfterMenuHide()");
            jsShown = false;
        }
    }

    /**
     * Событие открытия контента.
     */
    private void jsGoAction(Map<String, Object> map) {
        // The navigation map is serialized once into a JSON literal and passed to both navbar.go
        // in the header and menu.go in the left menu; menuGoAction sends only the menu call.
        Log.v(TAG, "jsGoAction: " + map);
        JSONObject obj = new JSONObject(map);
        actionBar.js("navbar.go(" + obj.toString() + ")");
        leftMenu.js("menu.go(" + obj.toString() + ")");
    }

    /**
     * Событие завершения перехода для шапки.
     */
    private void actionBarGoDoneAction(Map<String, Object> map) {
        // A null map sends nothing; the menu variants below pass the map to JSONObject without
        // this check.
        Log.v(TAG, "actionBarGoDoneAction: " + map);
        if (map != null) {
            JSONObject obj = new JSONObject(map);
            actionBar.js("navbar.godone(" + obj.toString() + ")");
        }
    }

    /**
     * Tells only the left menu about a navigation, through menu.go with the map as a JSON literal.
     */
    private void menuGoAction(Map<String, Object> map) {
        Log.v(TAG, "menuGoAction: " + map);
        JSONObject obj = new JSONObject(map);
        leftMenu.js("menu.go(" + obj.toString() + ")");
    }

    /**
     * Tells the left menu that a navigation finished, through menu.godone with the map as a JSON
     * literal.
     */
    private void menuGoDoneAction(Map<String, Object> map) {
        Log.v(TAG, "menuGoDoneAction: " + map);
        JSONObject obj = new JSONObject(map);
        leftMenu.js("menu.godone(" + obj.toString() + ")");
    }

    /**
     * Opens More when its state is CLOSED and closes it otherwise; the state field is set at once
     * by both methods.
     */
    private void toggleMoreAction() {
        if (moreMenuState == MenuState.CLOSED) {
            // открываем more
            openMoreMenu();
        } else {
            // закрываем more
            closeMoreMenu();
        }
    }

    /**
     * Reads leftMenuState, which only changes when a slide ends, so during an opening slide it
     * still reads CLOSED and openLeftMenu runs, whose isMenuShowing check keeps it from toggling
     * back.
     */
    private void toggleMenuAction() {
        if (leftMenuState == MenuState.CLOSED) {
            // открываем левое меню
            openLeftMenu();
        } else {
            // закрываем левое меню
            closeLeftMenu();
        }
    }

    /**
     * Opens or closes the secondary menu by its state field, which both methods set before their
     * animations finish.
     */
    private void toggleMenuSecondaryAction() {
        Log.v(TAG, "toggleMenuSecondaryAction");
        if (secondaryMenuState == MenuState.CLOSED) {
            // открываем вторичное меню
            openSecondaryMenu();
        } else {
            // закрываем вторичное меню
            closeSecondaryMenu();
        }
    }

    /**
     * Метод обновляет текущий контент с сервера.
     */
    private void refreshAction() {
        // Reloads the current page in place and then closes More, where the refresh action is
        // typically offered.
        Log.v(TAG, "refreshAction");
        currentContent.refresh();
        // если есть открытое More меню - закрываем
        if (moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        }
    }

    private void postAction(Map<String, Object> go) {
        // The param map itself is changed to carry method POST, then becomes the current page's
        // "go" data with its uri as title, and the page is refreshed in place without a stack
        // change.
        go.put("method", "POST");
        currentContent.setTitle((String) go.get("uri"));
        currentContent.setData("go", go);
        currentContent.refresh();
    }

    /**
     * Flags the "default" page of every level except the current one for refresh; substack pages
     * and the current page are left unflagged.
     */
    private void needRefreshAction() {
        Log.v(TAG, "needRefreshAction, setting stack to need refresh");
        // установка обновлений контента для элементов стэка
        if (!stack.empty()) {
            for (Map<String, IntContent> level : stack) {
                if (level.containsKey("default")) {
                    IntContent fragment = level.get("default");
                    // The current page is skipped, so only pages returned to later through back or
                    // substack reload.
                    if (fragment != null && fragment != currentContent) {
                        fragment.setNeedRefresh(true);
                    }
                }
            }
        }
    }

    private void runJsAction(Map<String, Object> run, String fragmentTag) {
        String target = (String) run.get("target");

        // подготовка js из данных пришедших по nap
        String js = Helper.prepareRunJsUri(run);
        // Helper.prepareRunJsUri builds the script for the web view targets; without a script
        // those targets do nothing, while "content" continues because the page receives the whole
        // run map.
        if (!"content".equals(target) && js == null) {
            return;
        }

        switch (target) {
            case "content":
                // The page addressed by fragmentTag is used, or the current page when the tag is
                // null or no longer found.
                IntContent item = (IntContent) getFragmentByTagOrCurrent(fragmentTag);
                if (item == null) {
                    return;
                }
                item.runJs(run);
                break;

            case "navbar":
                actionBar.js(js);
                break;

            case "menu":
                leftMenu.js(js);
                break;

            case "menuSecondary":
                secondaryMenu.js(js);
                break;

            case "more":
                moreMenu.js(js);
                break;

        }
    }

    /**
     * Метод запускает системное меню "поделиться".
     */
    private void shareAction(Map<String, Object> param) {
        // More is closed first, since sharing is offered from it; the uri and title are turned
        // into text by concatenation, so non-string values are accepted.
        Log.v(TAG, "shareAction: " + param);

        // закрытие меню more
        closeMoreMenu();

        // url и title
        final String uri = "" + param.get("uri");
        final String title = "" + param.get("title");

        // название диалога поделиться
        final String dialogTitle = param.get("dialogTitle") != null ?
                "" + param.get("dialogTitle") :
                getString(R.string.head_share);

        // вызываем в UI-потоке
        this.runOnUiThread(new Runnable() {
            // The intent is started only when resolveActivity finds an app for plain text;
            // otherwise a short toast reports the unsupported action.
            public void run() {
                // создаем интент
                Intent shareIntent = ShareCompat.IntentBuilder.from(ActMain.this)
                        .setType("text/plain")
                        .setText(uri)
                        .setSubject(title)
                        .getIntent();

                // проверяем, есть ли способ обработки
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    // и только после этого запускаем
                    startActivity(Intent.createChooser(shareIntent, dialogTitle));
                } else {
                    // выводим сообщение
                    Toast.makeText(ActMain.this,
                            getString(R.string.common_device_unsupported_action),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Метод отдает Content Fragment по текущему id.
     */
    private Fragment getFragmentByCurrent() {
        // Returns null before startContent has set an id. The lookup goes through the fragment
        // manager, so a fragment whose transaction has not yet run is not found.
        Log.v(TAG, "getFragmentByCurrent: " + currentContentId);

        if (currentContentId == null) {
            return null;
        }

        return getSupportFragmentManager().findFragmentByTag(currentContentId);
    }

    private Fragment getFragmentByTagOrCurrent(String fragmentTag) {
        Log.v(TAG, "getFragmentByTagOrCurrent: " + fragmentTag);

        // A null tag means the action came without a source page, so the current page is used.
        if (fragmentTag == null) {
            return getFragmentByCurrent();
        }

        // fragment по тегу может не найтись,
        // поэтому проверяем
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // The tagged page may be gone, for example removed by a navigation, so the current page
        // serves instead.
        if (fragment == null) {
            fragment = getFragmentByCurrent();
        }

        return fragment;
    }

    /**
     * Очистка стэка с удалением всех фрагментов.
     */
    private void stackClear(FragmentTransaction transaction) {
        // Pops every level and removes each of its fragments, default and substack pages alike, in
        // the given transaction; the caller commits it and must set a new current page.
        while (!stack.empty()) {
            Map<String, IntContent> level = stack.pop();
            for (IntContent content : level.values()) {
                transaction.remove((Fragment) content);
            }
        }
        stack.clear();
    }

    /**
     * @param transaction
     * @param level       Уровень стэка
     */
    public void stackLevel(FragmentTransaction transaction, int level) {
        Log.v(TAG, "stackLevel(); Level: " + level + ", stack: " + stack.size());
        // Level 0 removes everything, so after goAction's push the new page is the only level,
        // like "clear".
        if (level == 0) {
            stackClear(transaction);
        } else {
            boolean bPush = true;
            while (!stack.empty()) {
                // Levels are popped while more than level remain; example: 4 levels and level 2
                // pop two, leaving 2, and goAction's push makes 3. With 2 levels and level 3
                // nothing is popped.
                if (stack.size() > level) {
                    Map<String, IntContent> stackLevel = stack.pop();
                    for (IntContent content : stackLevel.values()) {
                        transaction.remove((Fragment) content);
                    }
                    bPush = false;
                } else {
                    break;
                }
            }
            Log.v(TAG, "stackLevel(); bPush: " + bPush + ", stack: " + stack.size());

            // анимация только если элементы стэка не удалялись
            if (bPush) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }
    }

    /**
     * Метод грузит в фрагмент новый контент.
     *
     * @param go Параметры ссылки, идентичные url.
     */
    private void goAction(Map<String, Object> go) {
        // Moves to new content described by go: a "stack" key adds a new level after the stack
        // operation it names, a "substack" key adds or reshows a named page in the top level, and
        // with neither key only the open menus are closed.
        Log.v(TAG, "goAction, stack size before: " + stack.size() + ", map: " + go);

        // закрываем открытые меню
        if (moreMenuState == MenuState.OPENED) {
            closeMoreMenu();
        }
        if (leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        }
        if (secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }

        // Видимый новый контент в стеке, от содержимого полученного по go
        IntContent newContent;

        //
        // По значению controller в массиве go определяет каким образом открывать контент
        //

        String controller = "content";
        // controller defaults to "content"; only the "stack" branch reads it, and the substack
        // branch always creates an FrgContent.
        if (go.containsKey("controller")) {
            controller = (String) go.get("controller");
        }

        //
        // Новый fragment в основном контейнере, замена активного в стэке или новый слой.
        //
        if (go.containsKey("stack")) {

            //
            // выбор контроллера
            //
            switch (controller) {
                // веб контент
                case "web":
                    // FrgWeb gets no web client here, unlike the FrgContent pages created below.
                    newContent = new FrgWeb();
                    break;

                case "gallery":// галерея фотографий
                    // The gallery, YouTube and video controllers start their own activity and
                    // return before any transaction exists, so the stack, the current page and its
                    // id stay unchanged.
                    Intent galleryIntent = new Intent(this, ActGallery.class);
                    galleryIntent.putExtra("uri", (String) go.get("uri"));
                    galleryIntent.putExtra("title", (String) go.get("title"));
                    galleryIntent.putExtra("source", (String) go.get("source"));
                    galleryIntent.putExtra("img", (String) go.get("img"));
                    galleryIntent.putExtra("offset", (String) go.get("offset"));
                    startActivity(galleryIntent);
                    return;

                // youtube
                case "youtube":
                    Intent youTubeIntent = new Intent(this, ActYouTube.class);
                    youTubeIntent.putExtra("id", (String) go.get("id"));
                    startActivity(youTubeIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;

                // воспроизведение видео
                case "video":
                    Intent videoIntent = new Intent(this, ActVideo.class);
                    videoIntent.putExtra("video", (String) go.get("video"));
                    videoIntent.putExtra("title", (String) go.get("title"));
                    startActivity(videoIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;

                default:
                    // Any other controller value, "content" included, creates an FrgContent page
                    // that shares the activity's web client.
                    newContent = new FrgContent();
                    newContent.setWebClient(webClient);
            }

            // фрагмент менеджер
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // определяем должна ли быть анимация и добавлять ли в стек
            String stackParameter = (String) go.get("stack");
            // With any other "stack" value the block is skipped and the empty transaction is
            // committed, so the page created above is never added and nothing changes.
            if (stackParameter.equals("push") || stackParameter.equals("clear") ||
                    stackParameter.equals("replace") || stackParameter.equals("level")) {

                // добавляем ли ещё стек или очищаем и заменяем
                switch (stackParameter) {
                    case "push":
                        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

                        // добавляем в стек, проверяем на превышение максимального размера
                        if (!stack.empty() && stack.size() >= MAX_STACK_SIZE) {
                            Log.v(TAG, "goAction, stack size reach max (" + MAX_STACK_SIZE + "), remove last");
                            Map<String, IntContent> stackLevelLast = stack.pop();
                            for (IntContent content : stackLevelLast.values()) {
                                transaction.remove((Fragment) content);
                            }
                        }
                        break;

                    case "clear":
                        // After clearing, the new page becomes the only level, as after
                        // startContent.
                        stackClear(transaction);
                        break;

                    case "replace":
                        // The top level and all its pages are removed, so the new page takes its
                        // place; on an empty stack the new page is simply pushed.
                        if (!stack.empty()) {
                            Map<String, IntContent> stackLevel = stack.pop();
                            for (IntContent content : stackLevel.values()) {
                                transaction.remove((Fragment) content);
                            }
                        }
                        break;

                    // "level" must be a string holding a number; a missing key or a value that
                    // fails to parse leaves the stack as it is, and the new page is still pushed
                    // on top.
                    case "level":
                        if (go.containsKey("level")) {
                            try {
                                int level = Integer.parseInt((String) go.get("level"));
                                stackLevel(transaction, level);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "stack level error! - NumberFormatException: " + go.get("level"));
                            }
                        }
                        break;

                }

                // скрываем текущий контент
                transaction.hide((Fragment) currentContent);
                // создаем новый контент
                transaction.add(R.id.fragmentContainer, (Fragment) newContent, App.generateUniqueId());

                // The outgoing page is told it is paused before it stops being current;
                // onBackPressed calls onResumeContent when it becomes current again.
                if (currentContent instanceof FrgContentBase) {
                    ((FrgContentBase) currentContent).onPauseContent();
                }
                // The new page forms a level of its own under "default"; its title is the uri, and
                // go() starts loading with the go data and the shared Nap.
                Map<String, IntContent> stackLevel = new HashMap<>();
                stackLevel.put("default", newContent);
                stack.push(stackLevel);
                currentContent = newContent;
                currentContent.setTitle((String) go.get("uri"));
                currentContent.setData("go", go);
                currentContent.setNap(nap);
                // go() runs before the commit; the next line reads the tag, which add has already
                // set to the generated id, so currentContentId matches the new page.
                currentContent.go();
                // установка нового id
                currentContentId = ((Fragment) currentContent).getTag();

            }

            // фиксация изменений в fragment
            transaction.commitAllowingStateLoss();

        } else if (go.containsKey("substack")) {

            //
            // Новый fragment в подслое.
            //
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // получаем текущий - последний верхний стек
            Map<String, IntContent> stackLevel = stack.peek();
            // the pages are transparent: the content shown so far is hidden under the new one
            transaction.hide((Fragment) currentContent);
            // если такой уже есть
            if (stackLevel.containsKey(go.get("substack"))) {
                // показываем имеющийся, он становится текущим
                currentContent = stackLevel.get(go.get("substack"));
                // The substack branch needs a level to exist, since stack.peek() throws on an
                // empty stack. A page already stored under this substack name is shown again,
                // becomes current and runs go() without new data.
                transaction.show((Fragment) currentContent);
                currentContentId = ((Fragment) currentContent).getTag();
                currentContent.go();
            } else {
                // A new substack page is added to the container and stored in the top level under
                // its name, so a later navigation with the same name reshows it and removing the
                // level removes it too.
                newContent = new FrgContent();
                newContent.setWebClient(webClient);

                // добавляем в контейнер
                transaction.add(R.id.fragmentContainer, (Fragment) newContent, App.generateUniqueId());
                // добавляем в последний стек с именем подстека
                stackLevel.put((String) go.get("substack"), newContent);
                currentContent = newContent;
                currentContent.setTitle((String) go.get("uri"));
                currentContent.setData("go", go);
                currentContent.setNap(nap);
                currentContent.go();
                currentContentId = ((Fragment) currentContent).getTag();
            }

            transaction.commitAllowingStateLoss();
        }

        Log.v(TAG, "goAction, stack size after: " + stack.size());
    }

    /**
     * Запускает загрузку контента, отменяя уже идущую загрузку.
     *
     * @param gotoUri урл для скачивания контента
     */
    private void startDownload(String gotoUri) {
        // отменяем предыдущую задачу
        if (mDownloadTask != null) {
            // The running download is cancelled with interruption allowed before a new task
            // starts, so only the latest request reaches onPostExecute.
            mDownloadTask.cancel(true);
        }
        Log.v(TAG, "startDownload " + gotoUri);
        mDownloadTask = new LoadJsonTask();
        mDownloadTask.execute(gotoUri);
    }

    /**
     * Метод показывает экран NoNet.
     */
    public void showNoNet(View.OnClickListener retryFn) {
        // Shows the overlay and always replaces the retry listener, so only the latest caller's
        // retry runs.
        Log.v(TAG, "showNoNet");
        if (rlNonet.getVisibility() != View.VISIBLE) {
            rlNonet.setVisibility(View.VISIBLE);
        }
        bNonetRetry.setOnClickListener(retryFn);

        // если в запущенном приложении версия не dev, тогда отправляем лог
        if (!"dev".equals(App.ENV)) {
            try {
                NoNetTask noNetTask = new NoNetTask();
                Map<String, String> reqData = new HashMap<>();
                reqData.put("base", Log.getBaseInfoString(App.getAppContext()));
                reqData.put("log", Log.getLogStringBuilder().toString());
                noNetTask.setRequestData(reqData);
                noNetTask.setMethod("post");
                noNetTask.execute("/apimobile/nonet");
            } catch (Exception e) {
                Log.e(TAG, "showNoNet, save log error: " + e.getMessage());
            }
        }
    }

    /**
     * Метод скрывает экран NoNet.
     */
    public void hideNoNet() {
        // Hides the no-network overlay; calling it while already hidden changes nothing.
        if (rlNonet.getVisibility() != View.GONE) {
            rlNonet.setVisibility(View.GONE);
        }
    }

    /**
     * Обработка нажатия кнопки назад.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBackPressed() {
        // если меню More открыто, сначала закрываем
        if (moreMenuState == MenuState.OPENED) {
            // One back press closes at most one menu, checked in the order More, left, secondary;
            // only with all three closed does the press act on the content.
            closeMoreMenu();
        }
        // если меню открыто, сначала закрываем
        else if (leftMenuState == MenuState.OPENED) {
            closeLeftMenu();
        } else if (secondaryMenuState == MenuState.OPENED) {
            closeSecondaryMenu();
        }
        // иначе переходим назад по стэку
        else {
            // каждый раз отключаем анимацию иконки загрузки при нажатии Back
            disableLoadingAction();

            // проверяем наличие backReplaceJs
            boolean backJsFound = false;
            // A "backReplaceJs" entry in the page's "godone" data runs its script instead of going
            // back; it is removed after running, so the next press goes back normally.
            Object data = currentContent.getData("godone");
            if (data != null) {
                // массив с несколькими событиями
                if (data instanceof List) {
                    // With a list of godone maps, every entry carrying "backReplaceJs" runs in the
                    // same press, each removed from its map.
                    for (Object entry : (List) data) {
                        if (entry instanceof Map) {
                            Map<String, Object> godone = (Map<String, Object>) entry;
                            Map<String, Object> backJs = (Map<String, Object>) godone.get("backReplaceJs");
                            if (backJs != null) {
                                // удаляем отработанное событие из списка
                                godone.remove("backReplaceJs");
                                // код в параметре
                                runJsAction(backJs, currentContentId);
                                // флаг, что продолжать не нужно
                                backJsFound = true;
                            }
                        }
                    }
                } else if (data instanceof Map) {
                    Map<String, Object> godone = (Map<String, Object>) data;
                    Map<String, Object> backJs = (Map<String, Object>) godone.get("backReplaceJs");
                    if (backJs != null) {
                        // удаляем отработанное событие из списка
                        godone.remove("backReplaceJs");
                        // код в параметре
                        runJsAction(backJs, currentContentId);
                        // флаг, что продолжать не нужно
                        backJsFound = true;
                    }
                }
            }

            if (!backJsFound) {
                Log.v(TAG, "onBackPressed, stack size before: " + stack.size());
                // Only with two or more levels is a level popped; with one level
                // super.onBackPressed performs the default back handling of the activity.
                if (stack.size() > 1) {
                    Map<String, IntContent> stackLevelCurrent = stack.pop();
                    // фрагмент менеджер
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // анимация перехода назад
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                    for (IntContent content : stackLevelCurrent.values()) {
                        // удаляем текущий
                        transaction.remove((Fragment) content);
                    }
                    // новый текущий - сверху стэка
                    stackLevelCurrent = stack.peek();
                    // The previous level's "default" page always becomes current, even if one of
                    // its substack pages was showing before the forward navigation.
                    currentContent = stackLevelCurrent.get("default");
                    // установка нового текущего
                    currentContentId = ((Fragment) currentContent).getTag();
                    Log.v(TAG, "onBackPressed, stack size after: " + stack.size());
                    // показываем предыдущий
                    transaction.show((Fragment) currentContent);
                    transaction.commit();
                    // The pending transaction is executed at once so the page is already shown
                    // when onResumeContent and go() run on it.
                    getSupportFragmentManager().executePendingTransactions();
                    if (currentContent instanceof FrgContentBase) {
                        ((FrgContentBase) currentContent).onResumeContent();
                    }
                    currentContent.go();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Метод подключает и настраивает кнопку отладки.
     * Показывается только на версии dev.
     */
    private void setupDebug() {
        // The debug button opens the log dialog only in the "dev" environment; in any other it is
        // hidden again right away.
        View mIbDebug = findViewById(R.id.ibDebug);
        mIbDebug.setVisibility(View.VISIBLE);
        // открываем диалог отладки по нажатию
        if ("dev".equals(App.ENV)) {
            mIbDebug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.showDialogDebug(ActMain.this);
                }
            });
        } else {
            mIbDebug.setVisibility(View.GONE);
        }
    }

    /**
     * Класс для взаимодействия с приложением через NAP API
     */
    public class Nap extends NapController {

        /**
         * Nap is the NapController through which web views, pages and the web client ask the
         * activity to act; its overrides forward to the activity's private action methods.
         */
        public final String TAG = "ActMain > NAP";

        @Override
        public void enableLoading() {
            enableLoadingAction();
        }

        @Override
        public void disableLoading() {
            disableLoadingAction();
        }

        @Override
        public void dismissSplashShowContent() {
            dismissSplashShowContentAction();
        }

        @Override
        public void jsGo(Map<String, Object> map) {
            jsGoAction(map);
        }

        @Override
        public void actionBarGoDone(Map<String, Object> map) {
            actionBarGoDoneAction(map);
        }

        @Override
        public void menuGo(Map<String, Object> map) {
            menuGoAction(map);
        }

        @Override
        public void menuGoDone(Map<String, Object> map) {
            menuGoDoneAction(map);
        }

        /**
         * Выполнение действий по nap.
         */
        public boolean run(Map<String, Object> data, final View v) {
            // The two-argument form has no source page, so content-targeted actions fall back to
            // the current page.
            return run(data, v, null);
        }

        @Override
        public boolean run(Map<String, Object> data, final View v, String fragmentTag) {
            // обработка действий
            if (data.containsKey("action")) {
                // Actions are dispatched by the "action" string with "param" as their map; the
                // method returns false on every path, including the storageget branch without a
                // view or key.
                Log.v(TAG, "RUN: action: " + data.get("action"));
                Log.v(TAG, "RUN: param: " + data.get("param"));
                final String action = (String) data.get("action");

                // параметры если есть
                Map<String, Object> param = new HashMap<>();
                // Without "param" the handlers receive an empty map, so lookups such as
                // param.get("uri") yield null rather than failing on the map.
                if (data.containsKey("param")) {
                    param = (Map<String, Object>) data.get("param");
                }

                switch (action) {
                    case "httpbrowser":
                        httpBrowser((String) param.get("uri"));
                        break;

                    case "go":
                        goAction(param);
                        break;

                    case "back":
                        onBackPressed();
                        break;

                    case "load":
                        // Only "load" and "runjs" receive fragmentTag; "go", "post", "refresh" and
                        // "formattach" always act on the current page.
                        loadAction(param, fragmentTag);
                        break;

                    case "menu":
                        toggleMenuAction();
                        break;

                    case "more":
                        toggleMoreAction();
                        break;

                    case "post":
                        postAction(param);
                        break;

                    case "alert":
                        // Title, text and button label come straight from the parameters and are
                        // shown in a dialog over this activity.
                        HDialog.alert(ActMain.this, (String) param.get("title"), (String) param.get("text"), (String) param.get("button"));
                        break;

                    case "debug":
                        Log.showDialogDebug(ActMain.this);
                        break;

                    case "runjs":
                        runJsAction(param, fragmentTag);
                        break;
                    case "share":
                        shareAction(param);
                        break;
                    case "toast":
                        String toast = (String) param.get("text");
                        // A missing or empty text shows no toast.
                        if (toast == null || toast.equals("")) {
                            break;
                        }
                        Toast.makeText(ActMain.this, toast, Toast.LENGTH_SHORT).show();
                        break;

                    case "needRefresh":
                        needRefreshAction();
                        break; // needRefresh

                    case "formattach":
                        currentContent.formattach(param);
                        break;

                    case "loading":
                        // иконка загрузки в шапке
                        if (v != null && v.isShown()) {
                            // Only a view that is on screen can switch the navbar loading icon, not
                            // processNap, which has no view;
                            // "1" turns it on and any other value turns it off.
                            if (param.get("loading").equals("1")) {
                                enableLoadingAction();
                            } else {
                                disableLoadingAction();
                            }
                        }
                        break;

                    case "storageget":
                        Log.v(TAG, "storageget: " + param);
                        // The answer goes back to the requesting view through
                        // neg.storagegetreturn; without that view or a "key" list nothing is sent.
                        if (v != null && param.containsKey("key")) {
                            Map<String, Object> map = new HashMap<>();
                            // "key" must be a list of names; each name is looked up through
                            // Storage.storageGet and the result map is sent back as one JSON
                            // object.
                            List<String> keys = (List<String>) param.get("key");
                            for (int i = 0; i < keys.size(); i++) {
                                String key = keys.get(i);
                                map.put(key, Storage.storageGet(key));
                            }
                            JSONObject json;
                            try {
                                json = (JSONObject) HJSON.toJSON(map);
                                ((AppWebView) v).js("neg.storagegetreturn(" + json + ")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            return false;
                        }
                        break;

                    case "storageset":
                        Storage.storageSet(param);
                        break; // storageset

                    case "storageadd":
                        Storage.storageAdd(param);
                        break; // storageadd

                    case "storagevar":
                        // Variables are sorted by their target lists: "content" and "more" send
                        // the map to a page, "menu", "navbar" and "menuSecondary" make it the menu
                        // storage; other targets have no effect here.
                        Log.v(TAG, "storagevar. param: " + param);

                        /*
                         * param structure
                         *
                         * map
                         *   var1: map, contains
                         *     'target' => list<string>
                         *     'value' => clean value
                         *   var2: map, contains
                         *     'target' => list<string>
                         *     'value' => clean value
                         *   ...
                         */

                        boolean rivetsContent = false;
                        boolean refreshMenu = false;

                        // пробегаем по каждому элементу из param
                        // key - это имя переменной, а item это содержимое
                        for (String key : param.keySet()) {
                            Map<String, Object> item = (Map<String, Object>) param.get(key);
                            List<String> targets;
                            // если не определен target - установить дефолтное значение для контента
                            if (item.containsKey("target")) {
                                // A variable without "target" counts as "content". Example:
                                // {a:{target:[menu]}, b:{value:1}} sets both flags, so the page
                                // gets the whole map and storageVars becomes the whole map.
                                targets = (List<String>) item.get("target");
                            } else {
                                targets = new ArrayList<>();
                                targets.add("content");
                            }
                            // пробегаем по всем target и определяем, нужно ли что-то делать с контентом и меню
                            for (int i = 0; i < targets.size(); i++) {
                                String target = targets.get(i);
                                if (target.equals("content") || target.equals("more")) {
                                    rivetsContent = true;
                                } else if (target.equals("menu") || target.equals("navbar") || target.equals("menuSecondary")) {
                                    refreshMenu = true;
                                }
                            }
                        }

                        // отправляем данные в текущий Fragment
                        if (rivetsContent) {
                            // The page receives the complete parameter map, including variables
                            // aimed only at the menus.
                            IntContent fragment = (IntContent) getFragmentByTagOrCurrent(fragmentTag);
                            if (fragment != null) {
                                fragment.storageVar(param);
                            }
                        }

                        // если новые параметры передаются меню - основной storage
                        if (refreshMenu) {
                            // storageVars is replaced, not merged, so variables from an earlier
                            // storagevar call that are absent from this one are no longer
                            // substituted into later header or menu loads.
                            storageVars = param;
                        }

                        break; // storagevar

                    case "consent":
                        // Consent data is stored through the application context, so it does not
                        // depend on this activity's lifetime.
                        Consent.save(param, App.getAppContext());
                        break;

                    case "refresh":
                        refreshAction();
                        break; // refresh

                    case "menuSecondary":
                        toggleMenuSecondaryAction();
                        break;

                    default:
                        // Unknown actions are only logged, so a web view may send actions this
                        // build does not handle without causing an error.
                        Log.v(TAG, "run: unknown action: " + action);
                        break;
                } // switch (action)

            } else {
                Log.v(TAG, "run: missing action");
            }

            return false;

        }// run

        /**
         * Метод открывает почтовую ссылку через httpBrowser.
         */
        @Override
        public void mailTo(String url) {
            // A mail link goes through the same view intent as a web link, so the system picks a
            // mail app and a missing one shows the same toast.
            httpBrowser(url);
        }

        /**
         * Метод открывает целевой URL в браузере устройства.
         */
        @Override
        public void httpBrowser(String url) {
            // More is closed first; any failure to start the view intent, such as no app for the
            // address, shows a toast instead of leaving the app.
            closeMoreMenu();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(App.getAppContext(), getString(R.string.common_device_unsupported_action), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Показывает текущий контент.
         */
        @Override
        public void showContent() {
            // Forwards to the current page's showContent.
            currentContent.showContent();
        }

        /**
         * Обработка списка событий nap.
         */
        @Override
        public void processNap(List<Map<String, Object>> napLog) {
            // Each entry is copied into a fresh map of "action" and "param" and run without a view
            // or tag, so "loading" and "storageget", which need a view, have no effect from here.
            Log.v(TAG, "processNapDebug data: " + napLog);

            // проверяем на null
            if (napLog == null) {
                return;
            }

            // проходим весь список для каждого набора
            int count = napLog.size();
            String action = "";
            for (int i = 0; i < count; i++) {
                // создаем новый объект для единственного события
                Map<String, Object> nap = new HashMap<>();
                Map<String, Object> param = new HashMap<>();

                // каждое событие в nap
                for (String key : napLog.get(i).keySet()) {
                    if ("action".equals(key)) {
                        action = (String) napLog.get(i).get(key);
                    }
                    if ("param".equals(key)) {
                        param = (Map<String, Object>) napLog.get(i).get(key);
                    }
                }

                // добавляем найденные ключи в параметр для обработчика nap
                nap.put("action", action);
                // Each rebuilt entry is run in list order, so later actions see the effects of
                // earlier ones.
                nap.put("param", param);
                Log.v(TAG, "processNap: " + nap.toString());

                // запускаем обработчик для единственного события nap
                run(nap, null, null);
            }
        }

    }// Nap

    /**
     * Класс для асинхронной загрузки данных с сервера.
     */
    private class LoadJsonTask extends ApiBackend {

        private static final String TAG = "ActMain > LoadJsonTask";

        /**
         * onPostExecute runs on the UI thread; a finishing activity ignores the result so no views
         * are updated after the user has left.
         */
        @Override
        protected void onPostExecute(Map<String, Object> map) {
            // метод вызывается в момент получения результата в UI-потоке
            Log.v(TAG, "onPostExecute");

            // активность завершается
            if (ActMain.this.isFinishing()) {
                return;
            }

            // A null result means the download failed: the splash goes away and the no-network
            // overlay appears with a retry that restores the splash at full opacity and downloads
            // start_url again, without the earlier gonext.
            if (map == null) {
                dismissSplashShowContentAction();
                showNoNet(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (splashLayout != null && splashLayout.getVisibility() != View.VISIBLE) {
                            splashLayout.setVisibility(View.VISIBLE);
                            splashLayout.setAlpha(1f);
                        }
                        hideNoNet();
                        startDownload(getString(R.string.start_url));
                    }
                });
            } else {
                // сначала установим переменные storagevar, затем загрузка шапки и меню
                List<Map<String, Object>> nap = (List<Map<String, Object>>) map.get("nap");
                // storagevar actions are applied before the header and menus load, because their
                // HTML is filled from storageVars during the refresh calls.
                if (nap != null) {
                    for (Map<String, Object> n : nap) {
                        String action = (String) n.get("action");
                        if ("storagevar".equals(action)) {
                            //noinspection unchecked
                            ActMain.this.nap.run(n, null, null);
                        }
                    }
                }

                // шапка
                actionBarRefresh((String) map.get("navbar"));
                // левое меню
                leftMenuRefresh((String) map.get("menu"));
                // вторичное меню
                secondaryMenuRefresh((String) map.get("menuSecondary"));

                // разрешенные url
                if (map.containsKey("iwo-urls")) {
                    // The address lists and the redirect path from the response are stored in
                    // AppBase; onNewIntent reads the redirect path to recognise links that must
                    // open outside the app.
                    AppBase.iwoUrls((List<String>) map.get("iwo-urls"));
                }
                // url перенаправления iwo
                if (map.containsKey("iwo-redirect")) {
                    AppBase.iwoRedirect((String) map.get("iwo-redirect"));
                }
                // исключения для перенаправления
                if (map.containsKey("iwo-redirect-exclude")) {
                    AppBase.iwoRedirectExclude((List<String>) map.get("iwo-redirect-exclude"));
                }

                // переходим в начальное состояние для контента
                currentContent.setData("content", map.get("content"));
                // The result replaces the page's content, godone and nap data, so the starting
                // godone from startContent is kept only when the server sends none.
                currentContent.setData("godone", map.get("godone"));
                currentContent.setData("nap", map.get("nap"));

                // проверяем наличие параметров на основании полученного gonext
                if (map.containsKey("gonext")) {
                    String gonext_raw = (String) map.get("gonext");
                    if (!gonext_raw.equals("")) {
                        // The gonext string is decoded with the Nap decoder and only the param map
                        // of the first decoded action is kept, for example the go parameters of a
                        // single go action.
                        List<Map<String, Object>> nap_from_request = ActMain.this.nap.decode(gonext_raw);
                        if (nap_from_request.size() > 0) {
                            gonext = (Map<String, Object>) nap_from_request.get(0).get("param");
                        }
                    }
                }

                // проверяем на наличие параметров обновления приложения
                if (map.containsKey("update")) {
                    // An "update" map is handed to HUpdate.check with this activity.
                    HUpdate.check(ActMain.this, (Map<String, String>) map.get("update"));
                }

                // показываем контент
                currentContent.go();
                // если gonext установлен - уход на этот адрес
                if (gonext != null) {
                    Log.v(TAG, "gonext is set, proceed: " + gonext);
                    // The follow-up navigation runs after the start page has been shown, and
                    // gonext is cleared so a later download does not repeat it.
                    goAction(gonext);
                    gonext = null;
                }

            } // else from if (map == null)
        } // onPostExecute

    } // LoadJsonTask

    /**
     * Задача отправки лога при отсутствии сети.
     */
    private class NoNetTask extends ApiBackend {
        /**
         * Adds only its own log tag; showNoNet uses it to post the log collected while offline.
         */
        private static final String TAG = "ActMain > NoNetTask";
    }

    /**
     * Handles "storage.action" broadcasts: for message "set" with a "vars" extra, the changed
     * variables are grouped by target against storageVars and pushed to the left menu, secondary
     * menu and header through neg.storageupdate.
     */
    private final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent storageIntent) {
            Log.v(TAG, "onReceive:" + storageIntent.getExtras());
            String message = storageIntent.getStringExtra("message");

            // set
            if (message.equals("set")) {
                // Nothing is sent when the broadcast carries no "vars" or no menu storage has been
                // set yet.
                if (storageIntent.hasExtra("vars") && storageVars != null) {
                    //noinspection unchecked
                    Map<String, Object> storageModified = Storage.storageGroupVarsByTarget(storageVars, (Map<String, Object>) storageIntent.getExtras().get("vars"));

                    // menu update
                    if (storageModified.containsKey("menu")) {
                        // fix for null values, replace to empty
                        Map<String, String> menu = (Map<String, String>) storageModified.get("menu");
                        // Null values are replaced by empty strings before the JSON conversion, so
                        // the menu script receives a string for every changed variable.
                        if (menu != null) {
                            for (String key : menu.keySet()) {
                                if (menu.get(key) == null) {
                                    menu.put(key, "");
                                }
                            }
                        }
                        // convert to json
                        final JSONObject json;
                        try {
                            json = (JSONObject) HJSON.toJSON(menu);

                            // LocalBroadcastManager delivers sendBroadcast on the main thread but
                            // sendBroadcastSync on the caller's thread, so the script is run
                            // directly on the main thread and posted to it otherwise.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                leftMenu.js("neg.storageupdate(" + json + ")");
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        leftMenu.js("neg.storageupdate(" + json + ")");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // menuSecondary update
                    if (storageModified.containsKey("menuSecondary")) {
                        // fix for null values, replace to empty
                        Map<String, String> menuSecondaryVars = (Map<String, String>) storageModified.get("menuSecondary");
                        if (menuSecondaryVars != null) {
                            for (String key : menuSecondaryVars.keySet()) {
                                if (menuSecondaryVars.get(key) == null) {
                                    menuSecondaryVars.put(key, "");
                                }
                            }
                        }
                        // convert to json
                        final JSONObject json;
                        try {
                            // The secondary menu gets its changed variables the same way as the
                            // left menu, including the empty-string replacement for null values.
                            json = (JSONObject) HJSON.toJSON(menuSecondaryVars);

                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                secondaryMenu.js("neg.storageupdate(" + json + ")");
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        secondaryMenu.js("neg.storageupdate(" + json + ")");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // navbar update
                    if (storageModified.containsKey("navbar")) {
                        // fix for null values, replace to empty
                        Map<String, String> navbarVars = (Map<String, String>) storageModified.get("navbar");
                        if (navbarVars != null) {
                            for (String key : navbarVars.keySet()) {
                                if (navbarVars.get(key) == null) {
                                    navbarVars.put(key, "");
                                }
                            }
                        }
                        // convert to json
                        final JSONObject json;
                        try {
                            // The header gets its changed variables the same way; "content" and
                            // "more" targets are not updated by this receiver.
                            json = (JSONObject) HJSON.toJSON(navbarVars);

                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                actionBar.js("neg.storageupdate(" + json + ")");
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionBar.js("neg.storageupdate(" + json + ")");
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    /**
     * Метод открывает диалог запроса разрешения на уведомления.
     */
    private void askNotificationPermission() {
        // only for Android 13 or higher, if not granted and no rationale is needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Directly ask for the permission
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    // обработчик результата запроса разрешения, результат не используется
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

}
