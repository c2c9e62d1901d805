/*
 * Offers an app update described in a string map and runs it through the system DownloadManager.
 * check shows a confirm dialog. On "Ja" it calls init, which creates the id map and registers two
 * broadcast receivers, and then startDownload, which enqueues the file and records its id under
 * the URL. Completion and notification-click broadcasts lead to checkAskInstall, which ignores ids
 * not in that map and non-successful downloads, then offers install, which opens the package
 * installer. Declining and then forgetting an update stores its URL in a JSON list in settings, so
 * check stays silent for that URL later.
 */
package net.zalsarix.app.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Offers an app update described by a map with the keys
 * "title", "desc", "changes", "url", "version" and "date",
 * downloads it with the DownloadManager and asks to install it.
 */
public class HUpdate {

	private static final String TAG = "HUpdate";

	// constants
	private static final String STATUS_PENDING = "Download pending";
	private static final String STATUS_RUNNING = "Download in progress";
	private static final String STATUS_PAUSED = "Download paused";
	/**
	 * Only this message lets checkAskInstall offer the install; statusMessage returns it for
	 * DownloadManager.STATUS_SUCCESSFUL.
	 */
	private static final String STATUS_SUCCESSFUL = "Download complete";
	private static final String STATUS_FAILED = "Download failed";
	/**
	 * Returned by statusMessage for any status code other than the five handled ones.
	 */
	private static final String STATUS_NOWHERE = "Download is nowhere in sight";
	/**
	 * Settings key holding a JSON array of URLs whose update prompt the user chose to forget.
	 */
	private static final String PREF_DISABLED_URLS = "HUpdate_disabled_urls";

	// globals
	private static DownloadManager mgr;
	/**
	 * Maps each update URL to its DownloadManager id. init creates it and startDownload fills it;
	 * checkAskInstall uses its values to ignore downloads not started here.
	 */
	private static Map<String, Long> myIds;
	/**
	 * Both receivers are kept so finish can unregister the exact instances that init registered.
	 */
	private static BroadcastReceiver onComplete;
	private static BroadcastReceiver onNotificationClick;

	public static void check(final Context context, final Map<String, String> map) {
		Log.v(TAG, "check, map: " + map);

		// A null map (no update info) ends the check without any dialog.
		if (map == null) {
			Log.v(TAG, "check, map is null, cancel");
			return;
		}

		final String sTitle = map.get("title");
		final String sDesc = map.get("desc");
		String sChanges = map.get("changes");
		final String sUrl = map.get("url");
		final String sVersion = map.get("version");
		String sDate = map.get("date");

		// Title, url and version are required; desc, changes and date are optional and only shape
		// the message text.
		if (sTitle == null || sUrl == null || sVersion == null) {
			Log.v(TAG, "check, missing title or url or version, cancel");
			return;
		}

		if (isUrlDisabled(sUrl)) {
			Log.v(TAG, "check, url is disabled, cancel");
			return;
		}

		// The date is appended in parentheses after the version, and the changes block is appended
		// only when non-empty.
		String message = "Ein Update ist verfügbar. Herunterladen?"+"\n\n"+
						sTitle +
						"\nVersion: " + sVersion;
		if (sDate != null && !"".equals(sDate)) {
			message = message + " ("+ sDate + ")";
		}

		if (sChanges != null && !"".equals(sChanges)) {
			message = message + "\n\n" + "Änderungen" + ":" +
							"\n"+sChanges;
		}

		// The positive button must call init before startDownload, because startDownload reads
		// myIds and mgr, which exist only after init.
		new AlertDialog.Builder(context)
				.setTitle("Update")
				.setMessage(message)
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						init(context);
						startDownload(sUrl, sTitle, sDesc);
					}
				})
				.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
					// Declining opens a second dialog: "Ja" stores the URL so later checks for the
					// same URL return early; "Nein" leaves it to be offered again.
					public void onClick(DialogInterface dialog, int whichButton) {
						AlertDialog.Builder alert = new AlertDialog.Builder(context)
								.setMessage("Vergessen Sie dieses Update?")
								.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										addUrlToDisabled(sUrl);
									}
								})
								.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// do nothing
									}
								});
								alert.create().show();
					}
				})
				.create().show();

	}

	/**
	 * mgr doubles as the initialised flag, so repeated calls do nothing until finish clears it.
	 * Each full init creates a fresh myIds, which drops ids remembered before.
	 */
	public static void init(Context context) {
		Log.v(TAG, "init");

		if (mgr != null) {
			Log.v(TAG, "init, initialised already, cancel");
			return;
		}
		
		myIds = new HashMap<String, Long>();
		mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		// The receiver field is assigned inside the call so the same instance can later be
		// unregistered in finish.
		context.registerReceiver(
                onComplete = getOnComplete(),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		context.registerReceiver(
                onNotificationClick = getOnNotificationClick(),
                new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

	public static void finish(Context context) {
		Log.v(TAG, "finish");

		if (mgr == null) {
			Log.v(TAG, "finish, mgr is null, cancel");
			return;
		}

		// Any exception from unregistering is printed and swallowed, so the fields below are
		// cleared in every case and a later init registers anew.
		try {
			if (onComplete != null) {
                context.unregisterReceiver(onComplete);
            }
            if (onNotificationClick != null) {
                context.unregisterReceiver(onNotificationClick);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}

        onComplete = null;
        onNotificationClick = null;
		mgr = null;
	}

	/**
	 * A parse failure or a null list counts as not disabled. contains compares by equals, so the
	 * URL must match a stored entry exactly.
	 */
	private static boolean isUrlDisabled(String sUrl) {
		Log.v(TAG, "isUrlDisabled: " + sUrl);

		boolean disabled = false;

		// read
		List<Object> disabledUrls = null;
		try {
			disabledUrls = (List<Object>) HJSON.fromJsonString(HSettings.getString(PREF_DISABLED_URLS, "[]"));
		} catch (Exception e) {
			Log.e(TAG, "isUrlDisabled, Exception in read!");
			e.printStackTrace();
		}

		if (disabledUrls == null) {
			return disabled;
		}

		if (disabledUrls.contains(sUrl)) {
			disabled = true;
		}

		return disabled;
	}

	/**
	 * Read-modify-write of the JSON list in settings; a URL already present is left alone. If
	 * reading fails, a new list holding only this URL is written.
	 */
	private static void addUrlToDisabled(String sUrl) {
		Log.v(TAG, "addUrlToDisabled: " + sUrl);

		// read
		List<Object> disabledUrls = null;
		try {
			disabledUrls = (List<Object>) HJSON.fromJsonString(HSettings.getString(PREF_DISABLED_URLS, "[]"));
		} catch (Exception e) {
			Log.e(TAG, "addUrlToDisabled, Exception in read!");
			e.printStackTrace();
		}

		if (disabledUrls == null) {
			disabledUrls = new ArrayList<Object>();
		}
		else {
			if (disabledUrls.contains(sUrl)) {
				return;
			}
		}

		// modify
		disabledUrls.add(sUrl);

		// write
		try {
			HSettings.put(PREF_DISABLED_URLS, HJSON.toJSON(disabledUrls).toString());
		} catch (JSONException e) {
			Log.e(TAG, "addUrlToDisabled, JSONException in write!");
			e.printStackTrace();
		}
	}

	/**
	 * Enqueues one download for the URL and returns its id. If the same URL was started before
	 * since init, that download is first removed from the manager, so each URL has at most one
	 * tracked download.
	 */
	private static long startDownload(String sUrl, String sTitle, String sDesc) {
		Log.v(TAG, "startDownload: sUrl: "+sUrl+", sTitle: "+sTitle+", sDesc: "+sDesc);

		if (myIds.containsKey(sUrl)) {
			Log.v(TAG, "startDownload: url already exists, remove from mgr and ids");
			mgr.remove(myIds.get(sUrl));
			myIds.remove(sUrl);
		}

		// make sure the public downloads directory exists
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

		// The file name is the text after the last slash, e.g. ".../files/app-2.apk" gives
		// "app-2.apk". With no slash lastIndexOf is -1 and the whole URL is used.
		final int slash = sUrl.lastIndexOf('/');
		String filename = sUrl.substring(slash + 1, sUrl.length());
		Log.v(TAG, "startDownload, destination fileName: "+filename);

		// Wi-Fi or mobile data is allowed but not roaming. The notification stays visible during
		// and after the download, and the file lands in the public Downloads directory.
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl))
				.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
				.setAllowedOverRoaming(false)
				.setTitle(sTitle)
				.setDescription(sDesc)
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		
		request.allowScanningByMediaScanner();

		long id = mgr.enqueue(request);

		Log.v(TAG, "startDownload: created id: "+id);
		
		myIds.put(sUrl, id);
		return id;
	}

	private static void install(Context context, long id) {

		Uri uri = mgr.getUriForDownloadedFile(id);
		Log.v(TAG, "install: id: "+id+", uri: "+uri+", mime: "+mgr.getMimeTypeForDownloadedFile(id));

		if (uri == null) {
			Log.v(TAG, "install: uri is null, cancel");
			return;
		}
		
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		Cursor queryResult = mgr.query(query);
		
		if (queryResult == null) {
			Toast.makeText(context, "FAILED: Unable to read downloaded file", Toast.LENGTH_SHORT).show();
			return;
		}
		
		queryResult.moveToFirst();
		
		// Reads the first row of the id-filtered query; the cursor is closed right after the
		// single column is read.
		String localFilename = queryResult.getString(queryResult.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
		queryResult.close();
		String queryReturned = "file://" + localFilename;
		Uri queryResultUri = Uri.parse(queryReturned);
		
		Log.v(TAG, "install, dm query: "+queryReturned);

		Intent iOpenFile = new Intent(Intent.ACTION_VIEW);		
		// From Android 7 a file Uri may not leave the app, so the download's content Uri goes with a read grant.
		iOpenFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The MIME type is fixed to the APK type. FLAG_ACTIVITY_NEW_TASK is needed because the
		// context may come from a broadcast receiver rather than an activity.
		iOpenFile.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? uri : queryResultUri, "application/vnd.android.package-archive");
		context.startActivity(iOpenFile);
	}

	private static BroadcastReceiver getOnComplete() {
	    return new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A missing extra yields 0; filtering of foreign ids happens in checkAskInstall.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				Log.v(TAG, "onComplete, id: " + id);
				
				checkAskInstall(context, id);
			}
	    };
	}

	private static BroadcastReceiver getOnNotificationClick() {
		return new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// One click can carry several download ids, and each goes through the same check.
				long [] references = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
				Log.v(TAG, "onNotificationClick, extraId: extra_click_download_ids, references: "+references);
				for (long id : references) {
					checkAskInstall(context, id);
				}
			}
		};
	}
	
	/**
	 * Asks to install only when the id was started by startDownload and its status message equals
	 * STATUS_SUCCESSFUL. The dialog shows the title and, if present, the description from
	 * queryStatus.
	 */
	private static void checkAskInstall (final Context context, final long id) {
		Log.v(TAG, "checkAskInstall, id: "+id);

		if (!myIds.containsValue(id)) {
			Log.v(TAG, "checkAskInstall, id not our, cancel");
			return;
		}

		Map<String,Object> status = queryStatus(id);
		Log.v(TAG, "checkAskInstall, ststus: "+status);

		if (status == null) {
			return;
		}
		
		if (!STATUS_SUCCESSFUL.equals(status.get("MSG"))) {
			return;
		}
		
		new AlertDialog.Builder(context)
				.setTitle("Update")
				.setMessage("Update-Download abgeschlossen.\nInstallieren?"+"\n\n"+
								status.get("COLUMN_TITLE") +
								(status.get("COLUMN_DESCRIPTION") != null ? ("\n" + status.get("COLUMN_DESCRIPTION")) : ""))
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						install(context, id);
					}
				})
				.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create().show();

	}

	/**
	 * 
	 * @param id
	 * @return Map:<p>
	 * "MSG": Status message 	<br>
	 * "COLUMN_TOTAL_SIZE_BYTES": Total size of this download, in bytes	<br>
	 * "COLUMN_DESCRIPTION": The client-supplied description of this download	<br>
	 * "COLUMN_BYTES_DOWNLOADED_SO_FAR": Total size of this download so far, in bytes<br>
	 * "COLUMN_LAST_MODIFIED_TIMESTAMP": Timestamp when this download was last modified	<br>
	 * "COLUMN_LOCAL_URI": Filename location<br>
	 * "COLUMN_STATUS": Status of this download<br>
	 * "COLUMN_REASON": Information about why a download failed	<br>
	 * "COLUMN_MEDIA_TYPE": MIME type of this download	<br>
	 * "COLUMN_TITLE": The client-supplied title for this download
	*/
	private static Map<String,Object> queryStatus(long id) {
		Log.v(TAG, "queryStatus, id: "+id);

		// Filtering by one id gives at most one row, so only the first row is read.
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
		Cursor c = mgr.query(query);
		
		// A removed or cancelled download leaves an empty cursor.
		if (c == null || !c.moveToFirst()) {
			Log.v(TAG, "queryStatus: download not found!");
			if (c != null) c.close();
			return null;
		}
		else {

			// Keys mirror the DownloadManager column names; "MSG" holds the text from
			// statusMessage.
			Map<String,Object> result = new HashMap<String,Object>();

			result.put("MSG", statusMessage(c));
			result.put("COLUMN_TOTAL_SIZE_BYTES", c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
			result.put("COLUMN_BYTES_DOWNLOADED_SO_FAR", c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			result.put("COLUMN_LAST_MODIFIED_TIMESTAMP", c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
			result.put("COLUMN_LOCAL_URI", c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			result.put("COLUMN_STATUS", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
			result.put("COLUMN_REASON", c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
			result.put("COLUMN_MEDIA_TYPE", c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
			result.put("COLUMN_TITLE", c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
			result.put("COLUMN_DESCRIPTION", c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
			c.close();

			return result;
		}
	}

	/**
	 * Maps the row's COLUMN_STATUS code to one of the status texts above.
	 */
	private static String statusMessage(Cursor c) {
		String msg;

		switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
			case DownloadManager.STATUS_FAILED:
				msg = STATUS_FAILED;
				break;

			case DownloadManager.STATUS_PAUSED:
				msg = STATUS_PAUSED;
				break;

			case DownloadManager.STATUS_PENDING:
				msg = STATUS_PENDING;
				break;

			case DownloadManager.STATUS_RUNNING:
				msg = STATUS_RUNNING;
				break;

			case DownloadManager.STATUS_SUCCESSFUL:
				msg = STATUS_SUCCESSFUL;
				break;

			default:
				msg = STATUS_NOWHERE;
				break;
		}

		return msg;
	}

	/**
	 * Unlike the other members this is an instance method; it opens the system list of downloads.
	 */
	public void viewLog(Context context) {
		context.startActivity(
                new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        );
	}

}
