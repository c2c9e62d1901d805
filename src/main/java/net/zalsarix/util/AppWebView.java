/*
 * Makes a WebView that installs its own WebChromeClient on the first load call and runs scripts
 * only when the page is ready. The client sends console errors and logs to Logger, shows
 * JavaScript alerts and confirms as native dialogs, and records load progress. Callers report page
 * start and finish through markPageStarted and markPageFinished. runJavascript runs a script only
 * once the page is marked finished and progress has reached 100; otherwise it drops the script.
 */
package net.zalsarix.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppWebView extends WebView {

    /**
     * Created once by initChromeClient and reused for every later load.
     */
    private WebChromeClient chromeClient;
    /**
     * Set false by markPageStarted and true by markPageFinished; together with progress it decides
     * whether runJavascript runs.
     */
    private boolean pageLoaded = false;
    /**
     * Holds the last value from onProgressChanged (0 to 100) and is reset to 0 when a new page
     * starts.
     */
    private int progress = 0;
    private String lastScript;

    public AppWebView(Context context) {
        super(context);
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both load overrides call this; the null check keeps a single client however many loads
     * happen.
     */
    private void initChromeClient() {
        if (chromeClient == null) {
            chromeClient = new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        Logger.error("AppWebView", getTag() + ", onConsoleMessage: " + consoleMessage.message() + ", sourceId: " + consoleMessage.sourceId() + ", line: " + consoleMessage.lineNumber());
                    } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                        Logger.debug("AppWebView", getTag() + ", onConsoleMessage: " + consoleMessage.message());
                    }
                    // Returning true marks every message as handled, so WARNING, DEBUG and TIP
                    // messages are neither logged here nor passed to the WebView's default
                    // handling.
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // The alert has an empty title and a single OK button.
                    DialogHelper.showAlert(view.getContext(), "", message, "OK");
                    // The page's script goes on at once; the dialog stays until OK.
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsConfirm(final WebView view, String url, String message, final JsResult result) {
                    Logger.debug("AppWebView", "onJsConfirm: " + message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(message)
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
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
                            .create()
                            .show();
                    // True tells the WebView this confirm is handled here. The page waits until a
                    // button, or back or a tap outside (cancel), answers the result.
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Logger.debug("AppWebView", getTag() + ", onProgressChanged, progress: " + newProgress);
                    // Only stored here; runJavascript compares it against 100.
                    progress = newProgress;
                }
            };

            this.setWebChromeClient(chromeClient);
        }
    }

    /**
     * Resets both flags so scripts sent for the old page are dropped until the new one finishes
     * and reaches 100.
     */
    public void markPageStarted() {
        Logger.debug("AppWebView", getTag() + ", onPageStarted, isLoaded = false");
        pageLoaded = false;
        progress = 0;
    }

    public void runJavascript(String js) {
        final String javascript = "javascript:" + js;

        // Example: after markPageFinished with progress at 80, the script is logged and dropped,
        // not queued for later.
        if (!pageLoaded || progress < 100) {
            Logger.debug("AppWebView", getTag() + ", not ready, CANCEL js: " + javascript);
            return;
        }

        // Goes through the loadUrl override below, which logs the call and makes sure the chrome
        // client is installed.
        this.loadUrl(javascript);
        // Keeps the script without the "javascript:" prefix.
        lastScript = js;
    }

    public void markPageFinished() {
        Logger.debug("AppWebView", getTag() + ", onPageFinished, isLoaded = true");
        // Leaves progress alone, so a script also needs onProgressChanged to have reported 100.
        pageLoaded = true;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.debug("AppWebView", getTag() + ", loadDataWithBaseURL, mimeType: " + mimeType + ", encoding: " + encoding + ", data " + (data == null ? "= null" : "length: " + data.length()));
        // The client is installed before super starts loading, so the progress and console
        // callbacks of this load reach it.
        initChromeClient();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        Logger.debug("AppWebView", getTag() + ", loadUrl: " + url);
        // Same order as in loadDataWithBaseURL: client first, then the load.
        initChromeClient();
        super.loadUrl(url);
    }
}
