/*
 * Shows a full-screen, swipeable image gallery whose pages come from intent extras or from a
 * network feed. onCreate reads the "uri", "offset", "img", "title" and "source" extras and sets up
 * fonts, bars, the image loader and the pager. It may build a one-item preview list, then starts a
 * ThumbLoadTask for the feed. handleResponse shows any "nap" toasts, replaces the thumbs list and
 * calls refreshView, which installs a pager adapter sized to that list and picks the start page.
 * Page changes go through PageChangeListener into updatePageInfo, which redraws the counter,
 * caption and source from the same shared thumbs list.
 */
package de.seltatia.app;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.r;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.DisplayUtil;
import net.zalsarix.util.Logger;

public class ActGallery extends FragmentActivity implements View.OnClickListener {

	/**
	 * Per-image maps that back the page count, getThumbInfo and updatePageInfo. It stays null
	 * until a preview or a feed response sets it, and each response replaces it as a whole.
	 */
	private ArrayList<HashMap<String, Object>> thumbs;
	private String feedUrl;
	private TextView titleView, captionView, sourceView;
	private RelativeLayout topBar, bottomBar;
	private com.google.a.d imageLoader;
	private ViewPager viewPager;
	/**
	 * Flipped by toggleBars and read by updateBarsVisibility. Because it starts true, the first
	 * toggleBars call slides both bars out.
	 */
	private boolean barsVisible = true;
	/**
	 * Last page index reported by PageChangeListener.
	 */
	private int currentPage = 0;
	/**
	 * Start page taken from the "offset" extra. It stays 0 when the extra is missing or fails to
	 * parse, and refreshView falls back to 0 when it points past the end of the list.
	 */
	private int startOffset = 0;

	// NAP handling
	private void showNapToasts(ArrayList<HashMap<String, Object>> nap_list) {
		Logger.debug("ActGallery", "parseResponseNap: " + nap_list);
		// Each entry whose action is "toast" and whose param has a non-empty text gives one short
		// toast. A null list, null entries, missing params and empty texts are skipped, and other
		// actions are ignored.
		if (nap_list == null) {
			return;
		}
		for (int i = 0; i < nap_list.size(); i++) {
			HashMap<String, Object> part = nap_list.get(i);
			if (part == null) {
				continue;
			}
			// Calling equals on the literal keeps an entry without an "action" key from throwing.
			if ("toast".equals((String) part.get("action"))) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> param = (HashMap<String, Object>) part.get("param");
				if (param == null) {
					continue;
				}
				String text = (String) param.get("text");
				if (text == null || "".equals(text)) {
					continue;
				}
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Network handling
	void startDownload(String path) {
		Logger.debug("ActGallery", "startDownload " + path);
		// Each call makes a new task. Its onPostExecute hands the result map to handleResponse,
		// and the retry button in the error dialog comes back here with feedUrl.
		ThumbLoadTask task = new ThumbLoadTask();
		task.execute(path);
	}

	// Get information about a thumb by index
	public HashMap<String, Object> getThumbInfo(int pos) {
		// Returns null only when no list exists yet. A pos outside 0..size-1 makes ArrayList.get
		// throw IndexOutOfBoundsException.
		if (thumbs == null) {
			return null;
		}
		else {
			return thumbs.get(pos);
		}
	}

	// Update Page Information, index from 0...n
	void updatePageInfo(int pos) {
		// title
		titleView.setText((pos + 1) + "/" + getImageCount());

		// caption
		HashMap<String, Object> thumb_item = getThumbInfo(pos);
		// "img_desc" is used only when "img_txt" is absent. An empty "img_txt" is not replaced by
		// the fallback, so the caption is hidden.
		String img_caption = (String) thumb_item.get("img_txt");
		if (img_caption == null) {
			img_caption = (String) thumb_item.get("img_desc");
		}
		if (img_caption != null && !"".equals(img_caption)) {
			captionView.setVisibility(View.VISIBLE);
			captionView.setText(img_caption);
		} else {
			captionView.setVisibility(View.GONE);
		}

		// source
		String img_source = (String) thumb_item.get("img_source");
		// A missing or empty source hides the view rather than showing a blank line.
		if (img_source != null && !"".equals(img_source)) {
			sourceView.setVisibility(View.VISIBLE);
			sourceView.setText(img_source);
		} else {
			sourceView.setVisibility(View.GONE);
		}

	}
	
	// Refresh view
	void refreshView() {
		Logger.debug("ActGallery", "refreshView");
		
		// The adapter fixes its page count when it is built, so a new one is set on every refresh.
		// This happens before the null and empty checks, so a missing or empty list still leaves
		// the pager with zero pages.
		ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), getImageCount());
		viewPager.setAdapter(adapter);
		
		if (thumbs == null) {
			return;
		}
		
		if (thumbs.size() == 0) {
			return;
		}

		// position from start flag or offset
		int cur_pos = startOffset > thumbs.size()-1 ? 0 : startOffset;
		int pos_counter = 0;
		for (HashMap<String, Object> item : thumbs) {
			// The comparison is against a String, so an "img_start" value stored as a number never
			// matches.
			if (item.containsKey("img_start") && item.get("img_start").equals("1")) {
				cur_pos = pos_counter;
				break;
			}
			pos_counter++;
		}
		Logger.debug("ActGallery", "refreshView, pos: " + cur_pos);
		adapter.c();
		// Page info is drawn directly for the start page. Later pages update through
		// PageChangeListener.
		viewPager.setCurrentItem(cur_pos);
		updatePageInfo(cur_pos);
	}
	
	// Get image count
	int getImageCount() {
		if (thumbs == null)	{
			return 0;
		} else {
			return thumbs.size();
		}
	}

	// show or hide top and bottom bars
	public void toggleBars() {
		// setFillAfter makes each bar keep its end position after the animation. Slid-out bars
		// therefore stay off screen even though their visibility is not changed here.
		final Animation slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		final Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		final Animation slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		final Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);

		slideOutTop.setFillAfter(true);
		slideInTop.setFillAfter(true);
		slideOutBottom.setFillAfter(true);
		slideInBottom.setFillAfter(true);

		// The flag flips together with the animation, so updateBarsVisibility on the next page
		// change matches what the user last chose.
		if (barsVisible) {
			barsVisible = false;
			topBar.startAnimation(slideOutTop);
			bottomBar.startAnimation(slideOutBottom);
		} else {
			barsVisible = true;
			topBar.startAnimation(slideInTop);
			bottomBar.startAnimation(slideInBottom);
		}
	}

	// apply the current bar state to top and bottom bars
	void updateBarsVisibility() {
		// Converts the flag into real visibility when the page changes. INVISIBLE keeps the bars'
		// layout space, unlike GONE.
		int visible = View.INVISIBLE;
		if (barsVisible) {
			visible = View.VISIBLE;
		}
		topBar.setVisibility(visible);
		bottomBar.setVisibility(visible);
	}

	// -------------------------------------------------------------------
	// Loaders for the API journey
	// -------------------------------------------------------------------
	private class ThumbLoadTask extends ApiTask {

		// Response OK
		@Override
		protected void onPostExecute(Object result) {
			// The result is cast to a map without a check, so any other non-null type throws
			// ClassCastException.
			handleResponse((HashMap<String, Object>) result);
		}

		// Handle the response
		protected void handleResponse(HashMap<String, Object> result) {
			// A null result means no data. The dialog's two buttons either finish the activity or
			// call startDownload again with feedUrl, and it is shown only while the activity is
			// not finishing.
			if (result == null) {
				if(ActGallery.this != null && !ActGallery.this.isFinishing()) {
					new android.support.v7.app.b.a(ActGallery.this)
						.a(R.string.app_name)
						.b(R.string.error_netnodata)
						.a(false)
						.b(R.string.common_close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActGallery.this.finish();
							}
						})
						.a(R.string.common_retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActGallery.this.startDownload(feedUrl);
							}
						}).b().show();
				}
			} else {
				// NAP handling
				if (result.containsKey("nap")) {
					// The "nap" value is cast to a list of maps, and showNapToasts handles its
					// null and malformed entries.
					showNapToasts((ArrayList<HashMap<String, Object>>) result.get("nap"));
				}

				// got a thumb list, send it to the adapter
				if (result.containsKey("thumb")) {
					// This replaces the one-item preview list built in onCreate, if there was one.
					thumbs = (ArrayList<HashMap<String, Object>>) result.get("thumb");
					Logger.debug("ApiBackend", "thumb response OK");
					refreshView();
				} else {
					// Without a "thumb" key, the current list and pager are left unchanged.
					Logger.error("ApiBackend", "no thumb key!");
				}
			}
		}
	}

	/**
	 * Returns the loader created in onCreate, or null if onCreate has not run yet.
	 */
	public com.google.a.d getImageLoader() {
		return imageLoader;
	}

	// -------------------------------------------------------------------
	// Button handling
	// -------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so any other id does nothing.
		switch(v.getId()) {
			case R.id.ivBack:
				this.finish();
			break;
			default:
		}
	}

	// -------------------------------------------------------------------
	// The activity lifecycle
	// -------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery);

		// Take a peek at the intent data
		Bundle intent = getIntent().getExtras();
		feedUrl = intent.getString("uri");
		// The offset arrives as a string. A badly formatted value is logged and startOffset keeps
		// 0.
		String offset = intent.getString("offset");
		if (offset != null) {
			try {
				startOffset = Integer.parseInt(offset);
			} catch (Exception e) {
				Logger.error("ActGallery", "offset bad format exception: " + e.getLocalizedMessage());
			}
		}
		
		titleView = (TextView) findViewById(R.id.title);
		Typeface tfr = Typeface.createFromAsset(getAssets(), "font/roboto-slab-v6-latin-regular.ttf");
		Typeface tfl = Typeface.createFromAsset(getAssets(), "font/roboto-slab-v6-latin-300.ttf");
		titleView.setTypeface(tfr);

		captionView = (TextView) findViewById(R.id.img_txt);
		captionView.setTypeface(tfr);
		sourceView = (TextView) findViewById(R.id.img_source);
		sourceView.setTypeface(tfl);

		topBar = (RelativeLayout) findViewById(R.id.rlTop);
		bottomBar = (RelativeLayout) findViewById(R.id.rlBottom);

		ImageView btnBack = (ImageView) findViewById(R.id.ivBack);
		btnBack.setOnClickListener(this);

		// lowest of both screen dimensions, minus a margin
		int imageSize = DisplayUtil.getSize(this, 2) > DisplayUtil.getSize(this, 3) ? DisplayUtil.getSize(this, 3) : DisplayUtil.getSize(this, 2);
		imageSize -= 100;
		if (imageSize < 300) {
			imageSize = 300; // minimum
		}

		// Do imageloader things
		com.google.a.c.a cacheParams = new com.google.a.c.a(this, "imgcache");
		cacheParams.a(0.25f);

		imageLoader = new com.google.a.d(this, imageSize);
		imageLoader.a(getFragmentManager(), cacheParams);
		imageLoader.a(false);

		// start loading or do lookup
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		String text_img = intent.getString("img");
		String text_title = intent.getString("title");
		String text_source = intent.getString("source");
		
		// Preview mode shows one item from the "img", "title" and "source" extras at once. The
		// title is stored under "img_txt", so updatePageInfo shows it as the caption. If a feed
		// URL is also given, the feed response later replaces this list.
		if (text_img != null) {
			thumbs = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("img_uri", text_img);
			item.put("img_txt", text_title);
			item.put("img_source", text_source);
			thumbs.add(item);
			refreshView(); // handle preview
		}

		if (feedUrl != null) {
			startDownload(feedUrl);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.g();
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageLoader.b(true);
		imageLoader.f();
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageLoader.b(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		de.a.a.d.g();
	}
	@Override
	protected void onStop() {
		de.a.a.d.h();
		super.onStop();
	}

	// -------------------------------------------------------------------
	// Viewpager Adapter
	// -------------------------------------------------------------------
	private class ImagePagerAdapter extends r {
		/**
		 * Fixed at construction from getImageCount, which is why refreshView builds a new adapter
		 * whenever thumbs changes.
		 */
		private final int pageCount;

		public ImagePagerAdapter(FragmentManager fm, int count) {
			super(fm);
			pageCount = count;
		}

		@Override
		public Fragment a(int position) {
			// Each page fragment is created from its index alone.
			return GalleryFragment.newInstance(position);
		}

		@Override
		public int b() {
			return pageCount;
		}
	}

	// -------------------------------------------------------------------
	// Viewpager OnPageChangeListener class
	// -------------------------------------------------------------------
	private class PageChangeListener extends ViewPager.j {

		@Override
		public void a(int position) {
			// Stores the new index, reapplies the bar visibility flag and redraws the counter,
			// caption and source for that page.
			currentPage = position;
			updateBarsVisibility();
			updatePageInfo(position);
		}
	}
}
