/*
 * Keeps an in-memory ring of recent log lines next to optional platform logging, and builds hidden
 * debug dialogs from it. Each level method (d, e, i, v, w) appends a timestamped line to the
 * shared queue through the synchronized addToQueue. It forwards the line to android.util.Log only
 * when App.LOG_ENABLED is set, and e also records lastError. processDebugClicks opens
 * showDialogDebug after a quick run of taps, and that dialog leads on to showDialogLog (view, send
 * or clear the queue) and showDialogBaseUrl. getBaseInfoString and getLogStringBuilder build the
 * texts that these dialogs show and share.
 */
package net.zalsarix.app.util;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.zalsarix.app.App;

public class Log {
    /**
     * Upper bound on retained lines: addToQueue drops the oldest line once the queue grows past
     * it, and showDialogLog uses it in its title.
     */
    private final static int QUEUE_MAX = 200;
    /**
     * Shared by all threads and guarded by the Log.class lock: addToQueue and getLogStringBuilder
     * are static synchronized, and the Clear button locks Log.class explicitly.
     */
    private final static Queue<String> queue = new LinkedList<>();
    /**
     * Holds only the latest message passed to e(), overwritten on each call, reset by the Clear
     * button and appended at the end of getBaseInfoString.
     */
    private static String lastError;
    /**
     * Timestamp of the previous tap and count of quick taps in a row, used only by
     * processDebugClicks.
     */
    private static long debugClickLast;
    private static int debugClicks;


    /**
     * The queue is filled whether or not App.LOG_ENABLED is set, so the log dialog has content
     * even when platform logging is off; the same holds for e, i, v and w.
     */
    public static void d(String tag, String msg) {
        Log.addToQueue(tag, msg);
        if (App.LOG_ENABLED) {
            android.util.Log.d(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void e(String tag, String msg) {
        // Passing "ERROR" as the level puts " | ERROR | " into the queued line, which is how
        // getLogStringBuilder finds the lines to highlight.
        Log.addToQueue(tag, msg, "ERROR");
        lastError = tag + " | Thread: " + Thread.currentThread().getName() + "\n" + msg;
        if (App.LOG_ENABLED) {
            android.util.Log.e(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.addToQueue(tag, msg);
        if (App.LOG_ENABLED) {
            android.util.Log.i(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void v(String tag, String msg) {
        Log.addToQueue(tag, msg);
        if (App.LOG_ENABLED) {
            android.util.Log.v(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.addToQueue(tag, msg);
        if (App.LOG_ENABLED) {
            android.util.Log.w(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    /**
     * Unlike the level methods, this writes to the queue only when App.LOG_ENABLED is set, with
     * one line per key. A null bundle gives a single "dumpBundle(null)" line.
     */
    public static void dumpBundle(String tag, Bundle bundle) {
        if (App.LOG_ENABLED) {
            if (bundle == null) {
                Log.addToQueue(tag, "dumpBundle(null)");
                android.util.Log.d(tag, "| dumpBundle(null)");
                return;
            }

            Iterator<String> it = bundle.keySet().iterator();
            String key;
            Object value;
            String msg;

            while (it.hasNext()) {
                key = it.next();
                value = bundle.get(key);

                // Example: key "id" holding Integer 5 gives "dumpBundle | key: id, val: 5
                // (java.lang.Integer)"; a null value shows "[null]" for both value and class.
                msg = String.format("dumpBundle | key: %s, val: %s (%s)", key, (value != null ? value.toString() : "[null]"), (value != null ? value.getClass().getName() : "[null]"));
                Log.addToQueue(tag, msg);

                if (App.LOG_ENABLED) {
                    android.util.Log.d(tag, "| " + msg);
                }
            }
        }
    }

    private static void addToQueue(String tag, String msg) {
        Log.addToQueue(tag, msg, null);
    }

    /**
     * Builds "time | tag | level | Thread: name | msg" and leaves out the level segment when level
     * is null. Any exception is swallowed so that logging never throws into the caller; the line
     * is then lost.
     */
    private static synchronized void addToQueue(String tag, String msg, String level) {
        try {
            queue.add(HTime.ms2YmdHisText() + " | " + tag + (level != null ? " | " + level : "") + " | Thread: " + Thread.currentThread().getName() + " | " + msg);
            // Trims after adding. Example: the 201st line makes the size 201, and poll removes the
            // oldest, so at most QUEUE_MAX lines remain.
            if (queue.size() > QUEUE_MAX) {
                queue.poll();
            }
        } catch (Exception e) {
        }
    }

    public static void processDebugClicks(Context ctx) {
        // A tap within 3000 ms of the previous one increments the count, and any slower tap resets
        // it to 0. Starting from a reset, the sixth tap in a row (each within 3 s of the last)
        // reaches 5 > 4, opens the dialog and resets the count.
        debugClicks = ((debugClickLast > System.currentTimeMillis()- 3000) ? debugClicks+1 : 0);
        if (debugClicks > 4) {
            Log.showDialogDebug(ctx);
            debugClicks = 0;
        }
        // Recorded after the check so that the next tap is measured against this one.
        debugClickLast = System.currentTimeMillis();
    }

    public static void showDialogDebug(final Context ctx) {
        String info = Log.getBaseInfoString(ctx);

        AlertDialog dialogInfos = new AlertDialog.Builder(ctx)
                .setTitle("App info")
                .setMessage(info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Log", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.showDialogLog(ctx);
                    }
                })
                .setNeutralButton("Base URL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.showDialogBaseUrl(ctx);
                    }
                }).create();
        dialogInfos.show();

        // The message TextView is looked up only after show(), because AlertDialog creates its
        // views when shown; the text is then shrunk to 11sp to fit the long info string.
        TextView tv = (TextView) dialogInfos.findViewById(android.R.id.message);
        tv.setTextSize(11);
    }

    public static void showDialogLog(final Context ctx) {
        AlertDialog dialogLog = new AlertDialog.Builder(ctx)
                .setTitle("Last " + QUEUE_MAX + " log messages")
                .setMessage(Log.getLogStringBuilder())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        String subject = "[" + ctx.getPackageName() + "] App debug info";
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                        // Concatenating the SpannableStringBuilder into a String keeps only its
                        // plain text, so the error colouring is not sent. Both parts are rebuilt
                        // at tap time.
                        String body = getBaseInfoString(ctx)  + "\n\n---------------\n\n" + getLogStringBuilder();
                        intent.putExtra(Intent.EXTRA_TEXT, body);

                        ctx.startActivity(Intent.createChooser(intent, null));
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cleared under the same lock that addToQueue and getLogStringBuilder use;
                        // lastError is reset outside that lock.
                        synchronized (Log.class) { Log.queue.clear(); }
                        lastError = null;
                    }
                }).create();
        dialogLog.show();

        TextView tvLog = (TextView) dialogLog.findViewById(android.R.id.message);
        tvLog.setTextSize(10);
    }

    public static void showDialogBaseUrl(final Context ctx) {
        final List<String> urls = App.getAllBaseUrls();
        // With no URL list the method returns without showing anything.
        if (urls == null) {
            return;
        }
        String[] items = new String[urls.size()];
        urls.toArray(items);
        // If the current base URL is not in the list, indexOf gives -1 and the dialog opens with
        // no item checked.
        int currUrlIndex = urls.indexOf(App.getBaseUrl());

        AlertDialog dialogBaseUrl = new AlertDialog.Builder(ctx)
                .setTitle("Base URL")
                .setSingleChoiceItems(items, currUrlIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // Ignores any index outside the list before reading it.
                    if (which < 0 || which > urls.size() - 1) {
                        return;
                    }
                    String name = urls.get(which);
                    // A choice is applied at once, confirmed with a toast and the dialog closed;
                    // OK only dismisses.
                    App.setBaseUrl(name);
                    Toast.makeText(ctx, "Base URL: " + name, Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }})
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dialogBaseUrl.show();
    }

    public static String getBaseInfoString(Context ctx) {
        String info = "";
        info += "Package: " + ctx.getPackageName() + "\n";
        info += "ENV: " + App.ENV + "\n";
        info += "APP_VERSION: " + App.APP_VERSION + "\n";
        info += "APP_VERSION_INT: " + App.APP_VERSION_INT + "\n";
        info += "-------------------------------------------\n";

        PackageManager packageManager = ctx.getPackageManager();
        // Any failure in this block prints the stack trace and skips its remaining lines, but
        // lines already appended stay in the result.
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(ctx.getPackageName(), 0);
            String installer = packageManager.getInstallerPackageName(appInfo.packageName);
            // The installer package is compared to a fixed package name; a null installer takes
            // the "NOT" branch, because equals is called on the constant.
            info += "Installer: " + installer + " (" + ("com.android.vending".equals(installer) ? "Play Store" : "NOT Play Store") + ")\n";

            // The APK size is the length of the file at publicSourceDir, formatted by
            // HFileSystem.readableFileSize.
            File f = new File(appInfo.publicSourceDir);
            info += "APK size: " + HFileSystem.readableFileSize(f.length()) + "\n";

            info += "targetSdkVersion: " + appInfo.targetSdkVersion + "\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        info += "Signature MD5: " + HDevice.getCertificate((Application) AppBase.getAppContext(), "MD5") + "\n";

        info += "Signature SHA1: " + HDevice.getCertificate((Application) AppBase.getAppContext(), "SHA1") + "\n";

        info += "OS: " + AppBase.OS + "\n";
        info += "Android: " + Build.VERSION.RELEASE + " (SDK_INT: " + Build.VERSION.SDK_INT + ")" + "\n";
        info += "Manufacturer: " + Build.MANUFACTURER + "\n";
        info += "Model: " + Build.BRAND + ", " + Build.MODEL + "\n";
        info += "Product: " + Build.PRODUCT + " (" + Build.DEVICE + ")" + "\n";
        info += "Screen: " + HDevice.getScreenSize(HDevice.WIDTH) + " x ";
        info += HDevice.getScreenSize(HDevice.HEIGHT) + " x ";
        info += HDevice.getScreenDensity(App.getAppContext()) + "\n";

        info += "-------------------------------------------\n";

        info += "Preferences: " + "\n";
        info += HSettings.getAll(false) + "\n";

        // Reads the same preferences file that Storage.storageSave writes, so each value is shown
        // as its stored JSON string.
        SharedPreferences prefs = AppBase.getAppContext().getSharedPreferences(Storage.PREFS_NAME_STORAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            info += "-------------------------------------------\n";
            info += "STORAGE (prefs): " + "\n";
            info += prefs.getAll() + "\n";
        } else {
            info += "STORAGE (prefs): null" + "\n";
        }

        // The last error is appended last, without a trailing newline.
        if (lastError != null) {
            info += "-------------------------------------------\n";
            info += "LAST ERROR: " + "\n";
            info += lastError;
        }

        return info;
    }

    /**
     * Synchronized so that iterating the queue cannot interleave with addToQueue or Clear. The
     * "Log is empty." placeholder is cleared as soon as there is at least one line.
     */
    public static synchronized SpannableStringBuilder getLogStringBuilder() {
        SpannableStringBuilder logSB = new SpannableStringBuilder();
        logSB.append("Log is empty.");

        if (Log.queue.size() > 0) {
            logSB.clear();
            for (String msg : Log.queue) {
                // A line counts as an error when it contains the level segment added by e(); the
                // whole line gets white text on a dark red background.
                if (msg.contains(" | ERROR | ")) {
                    SpannableString ssMsg = new SpannableString(msg);
                    ssMsg.setSpan(new ForegroundColorSpan(Color.WHITE), 0, msg.length(), 0);
                    ssMsg.setSpan(new BackgroundColorSpan(Color.rgb(160, 44, 44)), 0, msg.length(), 0);
                    logSB.append(ssMsg);
                } else {
                    logSB.append(msg);
                }
                logSB.append("\n");
            }
        }

        return logSB;
    }
}
