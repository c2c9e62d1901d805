/*
 * Shows one content page in a WebView and connects it to the rest of the app through the inherited
 * nap helper. performGo reads the "go" map from data and, unless the page is already FULL, loads
 * either its "uri" or its inline "data" HTML. WebClient moves currentStatus to LOAD when a page
 * starts and to FULL when it finishes. After each finished page it injects script that hands the
 * value of the element 'x-nap-neg' to JSInterface.outHTML, which parses it as a JSON array, stores
 * it under "nap" and posts refreshView to apply it.
 */
package net.zalsarix.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.AppWebClient;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.Log;

import org.json.JSONArray;

public class FrgWeb extends FrgContentBase {

    private static final String TAG = "FrgWeb";
    private WebView webContent;
    /**
     * Created on the thread that builds the fragment; outHTML uses it to move refreshView onto
     * that thread, because WebView calls JavascriptInterface methods on a background thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView " + title);
        View view = inflater.inflate(R.layout.frg_content, container, false);

        webContent = view.findViewById(R.id.webView);
        webContent.setBackgroundColor(Color.TRANSPARENT);
        webContent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webContent.getSettings().setUseWideViewPort(false);
        webContent.getSettings().setJavaScriptEnabled(true);
        webContent.setWebViewClient(new WebClient());
        webContent.setWebChromeClient(new WebChromeClient());
        webContent.getSettings().setAllowFileAccess(true);
        webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The name "JSInterface" must match window.JSInterface in the script injected by
        // onPageFinished.
        webContent.addJavascriptInterface(new JSInterface(), "JSInterface");
        webContent.bringToFront();
        // set focus to content view
        webContent.requestFocus(View.FOCUS_DOWN);

        webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        // touch action
        webContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is requested on press and release, and the listener returns false, so the
                // WebView still handles the touch itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + title);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy " + title);
        super.onDestroy();
    }

    @Override
    public void performGo() {
        // needRefresh forces a reload: without resetting to EMPTY, a FULL page would only replay
        // its stored godone data and the new content would never load.
        bShouldPerformGo = false;

        // if needRefresh set empty
        if (needRefresh) {
            Log.v(TAG, "needRefresh=TRUE in " + title + ", set status empty");
            currentStatus = Status.EMPTY;
            needRefresh = false;
        }

        // jsGo gets the go map on every call, including the FULL path, which loads nothing.
        Map<String, Object> goParam = (Map<String, Object>) data.get("go");

        Log.v(TAG, "go title " + title);
        Log.v(TAG, "go param " + goParam);
        Log.v(TAG, "go status " + currentStatus);

        // go parameter
        nap.jsGo(goParam);

        // check status
        if (currentStatus == Status.FULL) {

            // fill actionbar etc from stored go-done data
            Object o = getData("godone");

            // godone may hold one map or a list of maps; list entries that are not maps are
            // skipped.
            if (o instanceof List) {
                for (Object e : (List) o) {
                    if (e instanceof Map) {
                        nap.actionBarGoDone((Map <String, Object>) e);
                    }
                }
            } else if (o instanceof Map) {
                nap.actionBarGoDone((Map <String, Object>) o);
            }

            moreMenuRefresh();

            return;
        }


        // uri takes priority when both keys exist; with neither key the page counts as FULL at
        // once and only refreshView runs.
        if (goParam.containsKey("uri")) {

            startDownload((String) goParam.get("uri"));

        } else if (goParam.containsKey("data")) {

            startHtml((String) goParam.get("data"));

        } else {
            // nothing to work

            currentStatus = Status.FULL;
            refreshView();
        }
    }

    private void startHtml(String html) {
        Log.v(TAG, "startHtml");
        // Using the app base URL lets relative links and resources in the inline HTML resolve
        // against the app's server.
        webContent.loadDataWithBaseURL(App.getBaseUrl(), html, "text/html", "UTF-8", null);
    }

    private void startDownload(String uri) {
        Log.v(TAG, "startDownload: " + uri);

        if (uri == null) {
            return;
        }

        // relative uri => make it absolute
        if (uri.startsWith("/")) {
            // For example "/news" becomes the base URL followed by "/news"; URIs without a leading
            // slash are loaded unchanged.
            uri = App.getBaseUrl() + uri;
        }

        webContent.loadUrl(uri);
    }

    /**
     * Replays the stored godone data into the action bar, then hands the stored "nap" list to
     * processNap; outHTML calls this after storing a new list.
     */
    void refreshView() {

        Log.v(TAG, "refreshView");

        // fill actionbar etc from stored go-done data
        Object o = getData("godone");

        if (o instanceof List) {
            for (Object e : (List) o) {
                if (e instanceof Map) {
                    nap.actionBarGoDone((Map <String, Object>) e);
                }
            }
        } else if (o instanceof Map) {
            nap.actionBarGoDone((Map <String, Object>) o);
        }

        // process nap data
        nap.processNap((List) getData("nap"));
    }

    @Override
    public void refresh() {

        Log.v(TAG, "refresh " + title);

        // A refresh during a load is ignored, so a half-loaded page is not restarted.
        if (currentStatus == Status.LOAD) {
            return;
        }

        currentStatus = Status.EMPTY;
        go();
    }

    @Override
    public void setNeedRefresh(boolean needRefresh) {
        Log.v(TAG, "setNeedRefresh: " + title + " - " + (needRefresh ? "TRUE" : "FALSE"));
        this.needRefresh = needRefresh;
        if (this.needRefresh) {
            // load empty html into content view
            webContent.loadUrl("file:///android_asset/html/empty.htm");
        }
    }

    @Override
    public void setWebClient(AppWebClient webClient) {
        // nop for FrgWeb
    }

    public class WebClient extends WebViewClient {

        private static final String TAG = "WebClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The prefix also matches "https", so both schemes stay inside the WebView; any other
            // scheme goes to httpBrowser and the WebView does not load it.
            if (url.startsWith("http")) {
                return false;
            } else {
                nap.httpBrowser(url);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v(TAG, "onPageStarted: " + url);
            currentStatus = Status.LOAD;
            nap.enableLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.v(TAG, "onPageFinished");
            // The script calls outHTML only when the page has an element with id 'x-nap-neg', so
            // pages without one leave the stored nap list unchanged.
            view.loadUrl("javascript:if(document.getElementById('x-nap-neg')){window.JSInterface.outHTML(" +
                    "document.getElementById('x-nap-neg').value);}");
            nap.disableLoading();
            currentStatus = Status.FULL;
        }
    }

    public class JSInterface {
        @JavascriptInterface
        public void outHTML(String napJson) {
            Log.v(TAG, "outHTML: " + napJson);

            // A null or empty value means the page has nothing to pass on; malformed JSON is
            // logged and also leaves the stored list unchanged.
            if (napJson == null) return;
            if (napJson.equals("")) return;

            // parse json
            List napList;
            try {
                napList = (List) HJSON.fromJson(new JSONArray(napJson));
            } catch (Exception e) {
                Log.e(TAG, "JSON error, " + e.toString());
                return;
            }

            // check and set nap
            if (napList != null) {
                // Stored before the post, so refreshView reads the new list with getData("nap")
                // when it runs.
                setData("nap", napList);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
            }
        }
    }
}
