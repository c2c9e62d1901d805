/*
 * Holds the state shared by content fragments: a keyed data map, the load status, the WebView, the
 * NapController and the storage variables used to fill HTML templates. go() runs performGo() at
 * once if the fragment is resumed; otherwise it sets bShouldPerformGo so that onResume runs it
 * later. Storage broadcasts reach storageUpdate(). It pushes changed values into the page through
 * neg.storageupdate, or keeps them in storageUpdateFridge while the fragment is hidden, for
 * subclasses to flush with emptyStorageUpdateFridge(). formattach() requests answer back into the
 * page through formattachReply().
 */
package net.zalsarix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import net.zalsarix.app.util.AppWebView;
import net.zalsarix.app.util.Formattach;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.Helper;
import net.zalsarix.app.util.IntContent;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NapController;
import net.zalsarix.app.util.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FrgContentBase extends Fragment implements IntContent {
	private static final String	TAG			= "FrgContentBase";
	/**
	 * EMPTY means no content, LOAD means a download is in progress, and FULL means content in data
	 * is ready to show.
	 */
	public enum	Status	{ EMPTY, LOAD, FULL };

	public Status	currentStatus	= Status.EMPTY;
	protected String		title			= null;
	/**
	 * Keys used here and in subclasses include go, content, godone, nap and more.
	 */
	protected Map<String, Object> data = new HashMap<>();
	protected boolean		bShouldPerformGo = false;
	protected boolean		needRefresh = false;
	protected AppWebView	webContent;
	protected NapController	nap;
	protected Formattach	formattach = null;
	protected Map<String, Object> storageVars = new HashMap<>();
	/**
	 * Null when no updates made while hidden are waiting.
	 */
	protected Map<String, Object>storageUpdateFridge  = null;

	@Override
	public void onResume() {
		Log.v(TAG, "onPause " + title);
		super.onResume();
		onResumeContent();
		// Runs a go() that arrived while the fragment was not resumed.
		if (bShouldPerformGo) {
			performGo();
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause " + title);
		super.onPause();
		onPauseContent();
	}

	public void onPauseContent() {
		Log.v(TAG, "onPauseContent: " + title);
		if (webContent != null) webContent.onPause();
	}

	public void onResumeContent() {
		Log.v(TAG, "onResumeContent: " + title);
		if (webContent != null) webContent.onResume();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setNap(final NapController napInst) {
		this.nap = napInst;
	}

	@Override
	public Object getData(String key) {
		// A missing key and a key stored with null both return null.
		if (data.containsKey(key)) return data.get(key);
		return null;
	}

	@Override
	public void setData(String key, Object value) {
		data.put(key, value);
	}

	@Override
	public void setNeedRefresh(boolean bMode) {
		Log.v(TAG, "setNeedRefresh: " + title + " - " + bMode);
		needRefresh = bMode;
	}

	@Override
	public void go() {
		// Defers the page load until the fragment is resumed.
		if (isResumed())
			performGo();
		else
			bShouldPerformGo = true;
	}

	@Override
	public void refresh() {}

	public void sendCloudMsgToContent(final Map<String, Object> data) {}

	public void moreMenuRefresh() {
		if (getActivity() == null) return;
		String html = null;
		if (data.containsKey("more")) {
			html = (String) data.get("more");
			html = Storage.storageParse(storageVars, "more", html);
		}
		((ActMain)getActivity()).moreMenuRefresh(html);
	}

	@Override
	public void runJs(Map<String, Object> jsMap) {
		String uri = Helper.prepareRunJsUri(jsMap);
		// A null uri from Helper.prepareRunJsUri means nothing is run.
		if (uri != null) webContent.js(uri);
	}

	@Override
	public void formattach(Map<String, Object> data) {
		// The helper is created once and kept, so onActivityResult can forward results to it
		// later.
		if (formattach == null) formattach = new Formattach(this);
		Object object = null;
		try {
			object = formattach.formattach(data);
			// A no-reply result sends nothing back to the page. A JSON error sends null, which
			// gives neg.formattachreply(null);.
			if (object instanceof String && object.equals("no-reply")) {
				Log.v(TAG, "formattach - no-reply");
				return;
			}
			object = HJSON.toJSON(object);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException");
			e.printStackTrace();
			object = null;
		}
		formattachReply(object);
	}

	public void formattachReply(Object data) {
		Log.v(TAG, "formattachReply: " + data);
		webContent.js("neg.formattachreply(" + data + ");");
	}

	@Override
	public void showContent() {};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
		if (formattach != null) formattach.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void storageVar(final Map<String, Object> vars) {
		Log.v(TAG, "storageVar: var" + vars);
		// An empty map is ignored and the earlier variables stay; any other map replaces them
		// completely.
		if (vars.size() == 0) return;
		storageVars = vars;
	}

	public void storageUpdate(final Map<String, Object> vars) {
		Log.v(TAG, "storageUpdate: " + vars);
		Map<String, Object> parsedVars = Storage.storageGroupVarsByTarget(storageVars, vars);
		// Only targets this fragment has loaded are updated: the content part needs cached
		// content, and the more part needs a cached more menu.
		if (data.containsKey("content") && parsedVars.containsKey("content")) {
			Map<String, Object> contentVars = (Map<String, Object>)parsedVars.get("content");
			if (contentVars != null) {
				for (String key : contentVars.keySet()) {
					// Null values become empty strings, so the page receives a blank instead of
					// null.
					if (contentVars.get(key) == null) contentVars.put(key, "");
				}
			}
			if (this.isVisible()) {
				try {
					final JSONObject json = (JSONObject)HJSON.toJSON(contentVars);
					// The WebView call is made directly only when already on the main looper;
					// otherwise it is posted to the UI thread.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						webContent.js("neg.storageupdate(" + json + ")");
					} else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								webContent.js("neg.storageupdate(" + json + ")");
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// not visible: keep the updates until the content is shown again
				if (storageUpdateFridge == null) storageUpdateFridge = new HashMap<>();
				// A later update for the same key overwrites an earlier one, so a flush sends only
				// the last value for each key.
				for (String key : contentVars.keySet()) {
					storageUpdateFridge.put(key, contentVars.get(key));
				}
			}
		}
		if (data.containsKey("more") && parsedVars.containsKey("more")) {
			Map<String, Object> moreVars = (Map<String, Object>)parsedVars.get("more");
			((ActMain)getActivity()).moreMenuStorageUpdate(moreVars);
		}
	}

	protected void emptyStorageUpdateFridge() {
		if (storageUpdateFridge != null) {
			try {
				JSONObject json = (JSONObject) HJSON.toJSON(storageUpdateFridge);
				webContent.js("neg.storageupdate(" + json + ")");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Cleared after sending, so each waiting update is pushed once.
			storageUpdateFridge = null;
		}
	}

	protected final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( final Context context, final Intent intent ) {
			Log.v(TAG, "onReceive:" + intent.getExtras());
			// Only set and add messages that carry vars lead to an update.
			if (intent.getStringExtra("message").equals("set") || intent.getStringExtra("message").equals("add")) {
				if (!intent.hasExtra("vars")) return;
				FrgContentBase.this.storageUpdate((Map<String, Object>)(intent.getExtras().get("vars")));
			}
		}
	};
}
