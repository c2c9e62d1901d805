/*
 * Shows a full-screen, swipeable pager of images with a caption bar on top and bottom. A single
 * image passed in the extras is shown at once, and an optional uri is fetched by LoadJsonTask. Its
 * "thumb" list then replaces thumbList, and refreshView rebuilds the adapter, picks the start page
 * and fills the captions. Page changes update current, the label visibility and the captions. The
 * ImageFetcher is sized from the screen, exposed to page fragments through getImageFetcher, and
 * paused, flushed and closed in step with the activity lifecycle.
 */
package net.zalsarix.app;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.imgcache.ImageCache;
import com.google.imgcache.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalsarix.app.util.HDevice;
import net.zalsarix.app.util.Log;

public class ActGallery extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "ActGallery";
	
	private ViewPager mPager;
	private ImageFetcher mImageFetcher;
	
	private String uri;
	
	/**
	 * One map per page; the keys read here are img_uri, img_txt, img_desc, img_source, img_start
	 * and like_nap. It stays null until an image or a response arrives, and getData and
	 * getDataCount allow for that.
	 */
	private List<Map<String, Object>> thumbList;
	
	/**
	 * Flipped by animateText and read by toggleVisibility, so a page change keeps the bars as the
	 * last animation left them.
	 */
	private boolean bIsLabelVisible = true;
	
	private TextView tvTitle;
	private TextView tvTxt;
	private TextView tvSource;
	
	private RelativeLayout rlTop;
	private RelativeLayout rlBottom;
	
	/**
	 * Index of the selected page, kept by MyPageChangeListener and read by parseLikeNap.
	 */
	private int current = 0;
	/**
	 * Requested start page from the extras; it stays 0 when the extra is missing or not a number.
	 */
	private int offset = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery);
    	
        Bundle extras = getIntent().getExtras();
        uri = extras.getString("uri");
        
        String offstr = extras.getString("offset");
        if(offstr != null) {
			try {
				offset = Integer.parseInt(offstr);
			} catch(Exception e) {
				Log.e(TAG, "offset bad format exception: " + e.getLocalizedMessage());
			}
        }
        
        tvTitle = (TextView) findViewById(R.id.title);

        Typeface faceRegular = Typeface.createFromAsset(getAssets(), "font/roboto-slab-v6-latin-regular.ttf");
        Typeface faceLight = Typeface.createFromAsset(getAssets(), "font/roboto-slab-v6-latin-300.ttf");
        tvTitle.setTypeface(faceRegular);
        tvTxt = (TextView) findViewById(R.id.img_txt);
        tvTxt.setTypeface(faceRegular);
        tvSource = (TextView) findViewById(R.id.img_source);
        tvSource.setTypeface(faceLight);
        
        rlTop = (RelativeLayout) findViewById(R.id.rlTop);
        rlBottom = (RelativeLayout) findViewById(R.id.rlBottom);
        findViewById(R.id.ivBack).setOnClickListener(this);
        
        // Uses the shorter screen side, so a 1080x1920 screen gives 1080 and an image size of 980;
        // a 350 side gives 250, which the floor below raises to 300.
        int shortestScreenDim = HDevice.getScreenSize(HDevice.WIDTH) > HDevice.getScreenSize(HDevice.HEIGHT) ? HDevice.getScreenSize(HDevice.HEIGHT) : HDevice.getScreenSize(HDevice.WIDTH);
        
        int imageSize = shortestScreenDim - 100;
        
        if(imageSize < 300)
        	imageSize = 300;
        
        ImageCache.ImageCacheParams cacheParams =
              new ImageCache.ImageCacheParams(this, "imgcache");
        
        cacheParams.setMemCacheSizePercent(.25f); // 25% of memory available

        mImageFetcher = new ImageFetcher(this, imageSize);

        mImageFetcher.addImageCache(getFragmentManager(), cacheParams);
 
        mImageFetcher.setImageFadeIn(false);
        mPager = (ViewPager) findViewById(R.id.viewpager);

        mPager.addOnPageChangeListener(new MyPageChangeListener());
        
        final String img = extras.getString("img");
		final String title = extras.getString("title");
		final String source = extras.getString("source");
		
		// Lets a single image show before any download finishes; a later "thumb" response replaces
		// this one-entry list.
		if(img != null) {
			thumbList = new ArrayList<Map<String, Object>>();
			Map<String, Object> a_image = new HashMap<String, Object>();
			a_image.put("img_uri", img);
			a_image.put("img_txt", title);
			a_image.put("img_source", source);
			thumbList.add(a_image);
            refreshView();
		}
        
        if(uri != null) {
        	startDownload(uri);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the early-exit flag that onPause sets, so fetching resumes once the activity is
        // back in front.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		IVW.logEvent(IVW.ViewAppeared, "Content", "gallery");
	}
	
	@Override
	protected void onStop() {
		IVW.logEvent(IVW.ViewDisappeared, "Content", "gallery");
		super.onStop();
	}
	
	void startDownload(String uri) {
		Log.v(TAG, "startDownload " + uri);
		LoadJsonTask task = new LoadJsonTask();
		task.execute(uri);
	}

	void refreshView() {
		Log.v(TAG, "refreshView");
		// AdpGalleryPager fixes its count at construction, so each refresh builds a new adapter
		// with the current size.
		AdpGalleryPager adapter = new AdpGalleryPager(getSupportFragmentManager(), getDataCount());
		mPager.setAdapter(adapter);

		if(thumbList == null)
			return;

		if(thumbList.size() == 0)
			return;

		// Falls back to page 0 when offset is out of range: with 3 images, offset 5 gives 0 and
		// offset 2 gives 2. Then the first entry whose img_start equals the string "1" overrides
		// this choice.
		int pos = offset > thumbList.size() - 1 ? 0 : offset;

		{
			int i = 0;
			for(Map<String, Object> m : thumbList) {
				if(m.containsKey("img_start")) {
					if(m.get("img_start").equals("1")) {
						pos = i;
						break;
					}
				}
				i++;
			}
		}

		Log.v(TAG, "refreshView, pos: " + pos);

		adapter.notifyDataSetChanged();

		mPager.setCurrentItem(pos);
		setText(pos);
	}
	
	public Map<String, Object> getData(int pos) {
		if(thumbList == null)
			return null;
		return thumbList.get(pos);
	}
	
	int getDataCount() {
		return thumbList == null ? 0 : thumbList.size();
	}
	
	/**
	 * Precondition: thumbList is non-null and i is in range, since the entry is used without a
	 * null check. The title is 1-based, so page 0 of 4 reads "1/4". The caption uses img_txt,
	 * falling back to img_desc, and a null or empty value hides the view.
	 */
	void setText(int i) {
		int all = getDataCount();
		tvTitle.setText((i + 1) + "/" + all);

		Map<String, Object> m = getData(i);
		
		String s = (String) m.get("img_txt");
		
		if(s == null)
			s = (String) m.get("img_desc");
		
		if(s != null && !"".equals(s)) {
			tvTxt.setVisibility(View.VISIBLE);
			tvTxt.setText(s);
		} else {
			tvTxt.setVisibility(View.GONE);
		}
		
		s = (String) m.get("img_source");
		
		if(s != null && !"".equals(s)) {
			tvSource.setVisibility(View.VISIBLE);
			tvSource.setText(s);
		} else {
			tvSource.setVisibility(View.GONE);
		}
	}

	private class LoadJsonTask extends ApiBackend {
		@Override
		protected void onPostExecute(Map<String, Object> result) {
			// With no result, the dialog offers Retry, which reruns startDownload with the stored
			// uri, or Close, which finishes the activity.
			if(result == null) {
				if(ActGallery.this != null && !ActGallery.this.isFinishing()) {
					new AlertDialog.Builder(ActGallery.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.error_netnodata)
					.setCancelable(false)
					.setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.setPositiveButton(R.string.common_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startDownload(ActGallery.this.uri);
						}
					}).create().show();
				}
				return;
			}

			// The "nap" list is handled before the thumb check, so its toasts appear even when a
			// response has no thumbs.
			if(result.containsKey("nap")) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> nap = (List<Map<String, Object>>) result.get("nap");
				parseResponseNap(nap);
			}
			
			if(result.containsKey("thumb")) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> thumbs = (List<Map<String, Object>>) result.get("thumb");
				// The list is replaced whole, and refreshView then picks the start page again from
				// offset or img_start.
				thumbList = thumbs;
				Log.v("ApiBackend", "thumb response OK");
				refreshView();
			} else {
				Log.e("ApiBackend", "no thumb key!");
			}
		}
	}
	
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Stores the page before setText runs, and reapplies the bars' visibility in case they
            // were hidden.
            current = position;
            toggleVisibility();
            setText(current);
        }
    }
	
	/**
	 * Each call toggles the bars, sliding them out when shown and in when hidden. setFillAfter
	 * keeps each bar where its animation ends.
	 */
	public void animateText() {
		Animation animOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		Animation animInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		Animation animOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		Animation animInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		
		animOutTop.setFillAfter(true);
		animInTop.setFillAfter(true);
		animOutBottom.setFillAfter(true);
		animInBottom.setFillAfter(true);
		
		if(bIsLabelVisible == true) {
			bIsLabelVisible = false;
			rlTop.startAnimation(animOutTop);
			rlBottom.startAnimation(animOutBottom);
		} else {
			bIsLabelVisible = true;
			rlTop.startAnimation(animInTop);
			rlBottom.startAnimation(animInBottom);
		}
	}
	
	/**
	 * Applies the flag at once with no animation. INVISIBLE keeps the bars' layout space.
	 */
	void toggleVisibility() {
		if(bIsLabelVisible) {
			rlTop.setVisibility(View.VISIBLE);
			rlBottom.setVisibility(View.VISIBLE);
		} else {
			rlTop.setVisibility(View.INVISIBLE);
			rlBottom.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Scans the current page's like_nap entries. The first "go" entry whose param has controller
	 * "gallery" and a non-null uri replaces this.uri and starts a new download. Go entries that
	 * fail these checks are skipped, and the loop goes on.
	 */
	private void parseLikeNap() {
		Log.v(TAG, "parseLikeNap");
		
		Map<String, Object> data = getData(current);
		
		if(data == null)
			return;
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> aNap = (List<Map<String, Object>>) data.get("like_nap");
		
		if(aNap == null)
			return;
		
		Log.v(TAG, "aNap: " + aNap);

		for(int iNap = 0; iNap < aNap.size(); iNap++) {
			Map<String, Object> oNap = aNap.get(iNap);
			
			if(oNap == null)
				continue;

			String action = (String) oNap.get("action");

			if("go".equals(action)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> oParam = (Map<String, Object>) oNap.get("param");
				if(oParam == null)
					continue;
				
				String controller = (String) oParam.get("controller");
				if(!"gallery".equals(controller))
					continue;
				
				String uri = (String) oParam.get("uri");
				if(uri == null)
					continue;
				
				this.uri = uri;
				startDownload(uri);
				
				break;
			}
		}
	}
	
	/**
	 * Shows a toast for every "toast" entry with non-empty text, so one response can raise several
	 * toasts. Null entries, other actions and missing params are skipped.
	 */
	private void parseResponseNap(List<Map<String, Object>> aNap) {
		Log.v(TAG, "parseResponseNap: " + aNap);
		if(aNap == null)
			return;

		for(int iNap = 0; iNap < aNap.size(); iNap++) {
			Map<String, Object> oNap = aNap.get(iNap);
			if(oNap == null)
				continue;

			String action = (String) oNap.get("action");
			
			if(!"toast".equals(action))
				continue;
			
			@SuppressWarnings("unchecked")
			Map<String, Object> oParam = (Map<String, Object>) oNap.get("param");
			
			if(oParam == null)
				continue;

			String text = (String) oParam.get("text");
			
			if(text != null && !"".equals(text))
				Toast.makeText(ActGallery.this, text, Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Hands the one shared fetcher, with its cache, to the page fragments.
     */
    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ivBack:
			finish();
		break;
		}
	}
	
    /**
     * Creates one FrgImage per position, and the page count stays fixed for this adapter's
     * lifetime.
     */
    private class AdpGalleryPager extends FragmentPagerAdapter {
		private final int count;
        public AdpGalleryPager(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            return FrgImage.newInstance(position);
        }
    }
}
