/*
 * Shows one page of server-provided HTML in a WebView inside a pull-to-refresh layout, fetching it
 * with LoadJsonTask and caching the result in the inherited data map. go() in the base class leads
 * to performGo(), which either replays a cached page or calls startDownload(). The task's
 * onPostExecute stores content, godone and nap, then calls refreshView() to render them.
 * currentStatus moves from EMPTY to LOAD to FULL and controls both refresh() and performGo().
 * setWebClient() must be called before the view is created, because onCreateView hands that field
 * to the WebView.
 */
package net.zalsarix.app;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.AppWebClient;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.Storage;

import org.json.JSONException;
import org.json.JSONObject;

public class FrgContent extends FrgContentBase {
	private static final String TAG = "FrgContent";
	/**
	 * At most one download is tracked: startDownload and onDestroy cancel the previous task before
	 * going on.
	 */
	private LoadJsonTask	mDownloadTask		= null;
	/**
	 * Set by refresh(), so the next performGo skips its ViewAppeared log because refresh already
	 * logged ViewRefreshed; performGo then clears the flag.
	 */
	private boolean			isStatRefresh		= false;
	private AppWebClient	webClient;
	private SwipeRefreshLayout swiperefresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView " + title);
		if("dev".equals(App.ENV)) WebView.setWebContentsDebuggingEnabled(true);
		View view = inflater.inflate(R.layout.frg_content, container, false);
		webContent = view.findViewById(R.id.webView);
		webContent.setBackgroundColor(Color.TRANSPARENT);
		// webClient is read only here, so a later setWebClient call does not reach an already
		// created WebView.
		webContent.setWebViewClient(webClient);
		webContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webContent.getSettings().setUseWideViewPort(false);
		webContent.getSettings().setJavaScriptEnabled(true);
		webContent.getSettings().setAllowFileAccess(true);
		webContent.getSettings().setBuiltInZoomControls(false);
		webContent.getSettings().setSupportZoom(false);
		webContent.getSettings().setDomStorageEnabled(true);
		webContent.getSettings().setDatabaseEnabled(true);
		webContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webContent.setTag("content");
		webContent.requestFocus(View.FOCUS_DOWN);
		webContent.bringToFront();
		webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

		swiperefresh = view.findViewById(R.id.swiperefresh);
		swiperefresh.setProgressBackgroundColorSchemeResource(R.color.colorPrimary);
		swiperefresh.setColorSchemeResources(R.color.bg_window, R.color.colorAccent);
		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.v(TAG, "onRefresh");
				// Goes through refresh(), so a pull made while a download is running is ignored by
				// the LOAD check there.
				FrgContent.this.refresh();
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();

		// The receiver listens only while the fragment is started; onStop unregisters it with the
		// same manager.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mStorageReceiver, new IntentFilter("storage.action")
		);
	}

	@Override
	public void onStop() {
		Log.v(TAG, "onStop");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStorageReceiver);
		super.onStop();
	}

	@Override
	public void onDestroy () {
		Log.v(TAG, "onDestroy " + title);
		// Any running download is cancelled before the views it would update are torn down.
		if (mDownloadTask != null) mDownloadTask.cancel(true);
		if(webContent != null) {
			ViewGroup webViewParent = (ViewGroup)webContent.getParent();
			// The WebView is detached from its parent before destroy(), so the view tree no longer
			// holds it when it is destroyed.
			if (webViewParent != null) webViewParent.removeView(webContent);

			webContent.removeAllViews();
			webContent.destroy();

			swiperefresh.clearAnimation();
			swiperefresh.destroyDrawingCache();
			swiperefresh.removeAllViews();
			if (webViewParent != null) webViewParent.removeView(swiperefresh);
		}
		super.onDestroy();
	}

	public void sendCloudMsgToContent(final Map<String, Object> data){
		Log.v(TAG, "sendCloudMsgToContent");
		final ActMain actMain = (ActMain)getActivity();
		if (actMain == null || actMain.isFinishing()) return;
		// The WebView is touched only on the UI thread, so the JavaScript call is posted there; a
		// JSON conversion error is printed and the message is dropped.
		actMain.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject dataJSON = (JSONObject) HJSON.toJSON(data);
					// The JSON text is pasted in as the argument, so {"id":5} becomes
					// neg.cloudMsgReceived({"id":5}).
					webContent.js("neg.cloudMsgReceived(" + dataJSON + ")");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setWebClient(AppWebClient webClient) {
		this.webClient = webClient;
	}

	@Override
	public void performGo() { // -> this
		// Cleared first, so a request deferred by go() runs only once.
		bShouldPerformGo = false;
		// A pending needRefresh sets the status back to EMPTY and drops the cached content, which
		// sends the code below into a fresh download.
		if (needRefresh) {
			Log.v(TAG, "needRefresh=TRUE in " + title + ", set status empty, content null");
			currentStatus = FrgContentBase.Status.EMPTY;
			setData("content", null);
			needRefresh = false;
		}
		Map<String, Object> goParam = ((Map<String, Object>)data.get("go"));
		Log.v(TAG, "go title " + title);
		Log.v(TAG, "go param " + goParam);
		Log.v(TAG, "go status " + currentStatus);

		nap.jsGo(goParam);

		// The page is already shown, so nothing is reloaded. The code replays the godone actions,
		// flushes storage updates kept while hidden, and rebuilds the more menu.
		if (currentStatus == Status.FULL) {
			Object godone = getData("godone");
			if (godone instanceof List) {
				for (Object godoneItem : (List) godone) {
					if (!(godoneItem instanceof Map)) continue;
					nap.actionBarGoDone((Map) godoneItem);
				}
			}
			else if (godone instanceof Map) nap.actionBarGoDone((Map) godone);
			if (getActivity() == null) return;
			emptyStorageUpdateFridge();
			moreMenuRefresh();
			return;
		}

		String uri = (String) goParam.get("uri");

		// Downloads only when no content is cached. A method of POST sends the go data map as
		// request data; any other or missing method uses GET. With cached content, or with no uri,
		// the cached content is rendered as it is.
		if (getData("content") == null && goParam.containsKey("uri") ) {
			if (goParam.containsKey("method") && goParam.get("method").equals("POST")) {
				startDownload(
					uri,
					"POST",
					(Map<String, String>)goParam.get("data")
				);
			}
			else startDownload(uri);
		} else {
			currentStatus = Status.FULL;
			refreshView();
		}

		if (!isStatRefresh) IVW.logUri(IVW.ViewAppeared, uri, uri);
		else isStatRefresh = false;

	}

	@Override
	public void refresh() {
		Log.v(TAG, "refresh " + title + ", currentStatus: " + currentStatus);
		// A refresh during LOAD is dropped, so one pull cannot start a second download.
		if (currentStatus == Status.LOAD) {
			Log.v(TAG, "loading already, refresh cancel");
			return;
		}
		IVW.logUri(IVW.ViewRefreshed, title, title);
		isStatRefresh = true;
		// Clearing the status and the content makes performGo take the download branch.
		currentStatus = Status.EMPTY;
		setData("content", null);
		go(); // -> this
	}

	@Override
	public void setNeedRefresh(boolean bMode) {
		Log.v(TAG, "setNeedRefresh: " + title + " - " + (bMode ? "TRUE" : "FALSE"));
		needRefresh = bMode;
		if (needRefresh) {
			Log.v(TAG, "setNeedRefresh: load empty html");
			// The WebView stays hidden until refreshView makes it visible again after rendering
			// new content.
			webContent.setVisibility(View.GONE);
		}
	}
	//---\ Download
	void refreshView() {
		// Storage.storageParse first fills the cached HTML with storageVars. The HTML is then
		// loaded with the app base URL, so relative links resolve against that URL.
		String html = (String) getData("content");
		html = Storage.storageParse(storageVars, "content", html);
		webContent.loadDataWithBaseURL(App.getBaseUrl(), html, "text/html", "UTF-8", null);
		boolean disableSwipe = false;
		Object godone = getData("godone");
		if (godone instanceof List) {
			disableSwipe = false;
			// In a list, one entry with disableSwipe "1" is enough to disable swipe; for example,
			// [{disableSwipe:"1"},{}] disables it.
			for (Object godoneItem : (List) godone) {
				if (!(godoneItem instanceof Map)) continue;
				nap.actionBarGoDone((Map) godoneItem);
				if ("1".equals(((Map) godoneItem).get("disableSwipe"))) disableSwipe = true;
			}
		}
		else if (godone instanceof Map) {
			nap.actionBarGoDone((Map) godone);
			disableSwipe = "1".equals(((Map) godone).get("disableSwipe"));
		}
		nap.processNap((List) getData("nap"));
		if (webContent.getVisibility() == View.GONE) webContent.setVisibility(View.VISIBLE);
		if (swiperefresh != null) {
			final boolean bDisableSwiper = disableSwipe;
			// Posted to the main looper so the swipe state changes on the UI thread; this also
			// stops the spinner that a pull started.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (swiperefresh.isRefreshing()) swiperefresh.setRefreshing(false);
					if (bDisableSwiper) Log.v(TAG, "disableSwipe=1 - disabling swipe refresh");
					swiperefresh.setEnabled(!bDisableSwiper);
				}
			});
		}
	}

	void startDownload(String uri) {
		startDownload(uri, "GET", null);
	}

	private void startDownload(String uri, String method, Map<String, String> data) {
		if (mDownloadTask != null) mDownloadTask.cancel(true);
		nap.enableLoading();
		// The LOAD status set here makes refresh() ignore requests until onPostExecute sets FULL.
		currentStatus = Status.LOAD;
		Log.v(TAG, "startDownload " + uri + ", method: " + method );
		mDownloadTask = new LoadJsonTask();
		mDownloadTask.setMethod(method);
		// Any form attachment helper created by formattach() is passed to the task with the
		// request.
		if (formattach != null) {
			mDownloadTask.setFormattach(formattach);
		}
		mDownloadTask.setRequestData(data);
		mDownloadTask.execute(uri, method);
	}

	private class LoadJsonTask extends ApiBackend {
		final static private String TAG = "FrgContent > LoadJsonTask";

		@Override
		protected void onPostExecute(final Map<String, Object> json) {
			Log.v(TAG, "onPostExecute");
			if (getActivity() == null || getActivity().isFinishing()) return;
			// The status becomes FULL even when the request fails, so the retry button's refresh()
			// is not blocked by the LOAD check.
			currentStatus = FrgContentBase.Status.FULL;
			// A null result is treated as a failed request. The no-network view is shown, and a
			// click on it hides the view and reloads the page.
			if (json == null) {
				nap.disableLoading();
				((ActMain) getActivity()).showNoNet(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (getActivity() == null || getActivity().isFinishing()) return;
						((ActMain) getActivity()).hideNoNet();
						FrgContent.this.refresh();
					}
				});
				return;
			}
			// storagevar entries run first, for this fragment, as ActMain.LoadJsonTask does: the
			// HTML below is parsed against storageVars.
			List<Map<String, Object>> napList = (List<Map<String, Object>>) json.get("nap");
			if (napList != null) {
				for (Map<String, Object> n : napList) {
					if ("storagevar".equals(n.get("action"))) nap.run(n, null, getTag());
				}
			}
			if (json.containsKey("navbar")) {
				((ActMain)getActivity()).actionBarRefresh((String)json.get("navbar"));
			}
			if (json.containsKey("menu")) {
				((ActMain)getActivity()).leftMenuRefresh((String)json.get("menu"));
			}
			if (json.containsKey("menuSecondary")) {
				((ActMain)getActivity()).secondaryMenuRefresh((String)json.get("menuSecondary"));
			}
			// With no more key, the more menu is refreshed with null instead of keeping the
			// previous page's menu.
			if (json.containsKey("more")) {
				String more = (String)json.get("more");
				setData("more", more);
				((ActMain)getActivity()).moreMenuRefresh(more);
			}
			else {
				((ActMain)getActivity()).moreMenuRefresh(null);
			}
			// Stored before refreshView, which reads these keys back through getData.
			setData("content", json.get("content"));
			setData("godone", json.get("godone"));
			setData("nap", json.get("nap"));
			FrgContent.this.refreshView();
		}
	}
	//---/ Download
}
