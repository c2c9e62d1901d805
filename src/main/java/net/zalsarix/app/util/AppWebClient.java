package net.zalsarix.app.util;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWebClient extends WebViewClient {
    private static final String TAG = "AppWebClient";
    private NapController nap;
    private String baseUrl;

    /**
     * Maps a view tag to the URL it is opening; each entry is reset to null 400 ms after it is
     * set.
     */
    private Map<String, String> currentUrlInProgress = new HashMap<String, String>();

    public AppWebClient(String baseUrl, NapController nap){
        super();
        this.nap = nap;
        this.baseUrl = baseUrl;
    }

    @Override
    public void onPageStarted(final WebView view, String url,
                              Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.v(TAG, view.getTag() + ", onPageStarted");
        ((AppWebView)view).onPageStarted();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        Log.v(TAG, view.getTag() + ", onPageFinished");
        if (view.getTag().equals("content")) {
            nap.disableLoading();
            nap.showContent();
        }

        if (view.getTag().equals("actionBar")) {
            nap.dismissSplashShowContent();
        }

        // Logs the cookies currently stored for the finished URL.
        Log.d(TAG, "INFOnline COOKIES: " + CookieManager.getInstance().getCookie(url));

        super.onPageFinished(view, url);

        ((AppWebView)view).onPageFinished();
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        final String tag = (String)view.getTag();
        Log.v(TAG, tag + ", shouldOverrideUrlLoading:  " + url + ", view: " + view.isShown());

        // check if already loading this url. prevents double click bug
        if (currentUrlInProgress != null && url.equals(currentUrlInProgress.get(tag))) {
            // Returning true consumes the navigation, so the repeated click loads nothing.
            Log.v(TAG, tag + ", shouldOverrideUrlLoading double click bug detected, cancel");
            return true;
        }

        // don't allow multiple clicks on the same button apparently double clicked
        if (tag != null) {
            currentUrlInProgress.put(tag, url);
        }
        // For example, a tap at 0 ms records the URL, a second tap on it at 200 ms is cancelled,
        // and after 400 ms the entry is cleared, so another tap goes through; the reset runs on
        // the view's UI thread.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentUrlInProgress.put(tag, null);
            }
        }, 400);

        // Uses contains rather than startsWith, so the marker may appear anywhere in the URL;
        // every decoded command map is run in order with this view and its tag.
        if (url.contains("nap://neg/")) {
            List<Map<String, Object>> napDecoded = nap.decode(url);
            Log.v(TAG, tag + ", napDecoded: " + napDecoded);
            for (int i = 0; i < napDecoded.size(); i++) {
                Map<String, Object> map = napDecoded.get(i);
                nap.run(map, view, tag);
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            nap.mailTo(url);
            return true;
        } else if (url.startsWith("tel:")) {
            // Phone links are passed unchanged to the same handler as web links.
            nap.httpBrowser(url);
            return true;
        }  else if (!isIwoUrl(url)) {
            try {
                if (isIwoRedirectExclude(url) == false) {
                    String redirectBase = AppBase.iwoRedirect();
                    // With base B and redirect path R, a foreign URL becomes B + R + its UTF-8
                    // URL-encoded form + "&os=android" (or "&os=amazon"); URLs already under B are
                    // not wrapped.
                    if (redirectBase != null && url.startsWith(baseUrl) == false) {
                        url = baseUrl + redirectBase + URLEncoder.encode(url, "utf-8") + "&os=" + AppBase.OS;
                    }
                    Log.v(TAG, "NOT isIwoUrl, NOT redirect excluded, open httpbrowser: " + url);
                } else {
                    Log.v(TAG, "NOT isIwoUrl, redirect EXCLUDED, open httpbrowser: " + url);
                }
                nap.httpBrowser(url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // UTF-8 is a charset every Java platform must support, so this path does not occur
                // in practice.
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.v(TAG, view.getTag() + ", onLoadResource: " + url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, view.getTag() + ", onReceivedError: request: " + request.getUrl() + ", error: " + error.toString());
        super.onReceivedError(view, request, error);
    }

    private static boolean isIwoUrl(final String url) {
        boolean result = false;
        List<String> urls = AppBase.iwoUrls();
        if (urls != null && urls.size() > 0) {
            try {
                URI u = new URI(url);
                String path = u.getAuthority() + u.getPath();
                Log.v(TAG, "isIwoUrl path: " + path);

                for(String pattern : urls) {
                    pattern = pattern.replace("?", ".?").replace("*", ".*");
                    if (path.matches(pattern)) {
                        result = true;
                        break;
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the same matching as isIwoUrl but against the exclude list; an excluded URL is opened
     * in the browser without the redirect wrapper.
     */
    private static boolean isIwoRedirectExclude(final String url) {
        boolean result = false;
        List<String> urls = AppBase.iwoRedirectExclude();
        if (urls != null && urls.size() > 0) {
            try {
                URI u = new URI(url);
                String path = u.getAuthority() + u.getPath();
                Log.v(TAG, "isIwoRedirectExclude path: " + path);

                for(String pattern : urls) {
                    pattern = pattern.replace("?", ".?").replace("*", ".*");
                    if (path.matches(pattern)) {
                        result = true;
                        break;
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // default handling cancels the load
        super.onReceivedSslError(view, handler, error);
        // Logged after the default handling has run.
        Log.v(TAG, "onReceivedSslError: " + error);
    }
}
