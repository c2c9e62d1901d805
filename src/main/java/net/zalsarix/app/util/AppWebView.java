/*
 * A WebView that tracks whether its current page is fully ready, so that scripts injected through
 * js() run only once it is. Readiness needs two signals: isLoaded, switched by AppWebClient
 * through onPageStarted and onPageFinished, and loadProgress, reported by a WebChromeClient that
 * is installed on the first load call. Scripts sent before both signals are complete are dropped,
 * not queued. jsOnce additionally skips a script identical to the last one that actually ran. The
 * same chrome client routes page console output to the log and shows native dialogs for script
 * confirm and alert calls.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

public class AppWebView extends WebView{
    private static final String TAG = "AppWebView";
    private WebChromeClient chromeClient;

    /**
     * Both this and loadProgress must show completion before js() will run anything.
     */
    private boolean isLoaded = false;
    private int loadProgress = 0;
    /**
     * Records only scripts that were actually run; dropped ones leave it unchanged.
     */
    private String lastJs;

    public AppWebView(Context context) {
        super(context);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Log.v(TAG, getTag() + ", loadDataWithBaseURL, mimeType: " + mimeType + ", encoding: " + encoding + ", data " + (data == null ? "= null" : "length: " + data.length()));
        // Installs the progress-tracking client before the load begins, so loadProgress can reach
        // 100 for this page.
        checkIfInitialized();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        Log.v(TAG, getTag() + ", loadUrl: " + url);
        checkIfInitialized();
        super.loadUrl(url);
    }

    public void onPageStarted() {
        Log.v(TAG, getTag() + ", onPageStarted, isLoaded = false");
        isLoaded = false;
        // Resetting progress here makes js() refuse scripts until the new page reports 100 again.
        loadProgress = 0;
    }

    public void onPageFinished() {
        Log.v(TAG, getTag() + ", onPageFinished, isLoaded = true");
        isLoaded = true;
    }

    public void js(String js) {
        String jsCall = "javascript:" + js;
        // For example, if onPageFinished has fired but progress is still 80, the script is
        // dropped, not queued.
        if (isLoaded && loadProgress >= 100) {
            // Runs through the javascript: scheme of loadUrl, which also passes through
            // checkIfInitialized.
            loadUrl(jsCall);
            lastJs = js;
        } else {
            Log.v(TAG, getTag() + ", not ready, CANCEL js: " + jsCall);
        }
    }

    public void jsOnce(String js) {
        if (js == null) return;

        // skip the same script as the last one run
        if (!js.equals(lastJs)) {
            // If jsOnce("a()") is called twice on a ready page, the second call is skipped; if the
            // first was dropped because the page was not ready, lastJs is unchanged, so a later
            // call tries again.
            js(js);
        }
    }

    private void checkIfInitialized() {
        // Built once per view and reused by every later load.
        if (chromeClient == null) {
            chromeClient = new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    Log.v(TAG, getTag() + ", onProgressChanged, progress: " + progress);
                    // Progress runs from 0 to 100; only 100 allows js() to run scripts.
                    loadProgress = progress;
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        Log.e(TAG, getTag() + ", onConsoleMessage: " + cm.message() + ", sourceId: " + cm.sourceId() + ", line: " + cm.lineNumber());
                    } else if (cm.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                        Log.v(TAG, getTag() + ", onConsoleMessage: " + cm.message());
                    }
                    // Returning true marks the message as handled, so only the levels above are
                    // logged and the rest are ignored.
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    Log.v(TAG, "onJsConfirm: " + message);
                    // Every way out of the dialog settles the result once: "Ja" confirms, "Nein"
                    // cancels, and dismissing it with back also cancels, so the waiting script is
                    // always resumed.
                    new AlertDialog.Builder(view.getContext())
                            .setMessage(message)
                            .setPositiveButton("Ja",
                                    new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton("Nein",
                                    new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                            .create().show();
                    // Returning true tells the WebView this client will settle the result, so it
                    // shows no dialog of its own.
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    HDialog.alert(view.getContext(), "", message, "OK");
                    // The page's script goes on at once; the dialog stays until OK.
                    result.confirm();
                    return true;
                }
            };
            // Installing it as the chrome client is what lets progress updates reach loadProgress.
            setWebChromeClient(chromeClient);

        }
    }

}
