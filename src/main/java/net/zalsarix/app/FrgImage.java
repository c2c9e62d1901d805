/*
 * Shows one gallery image, chosen by the index passed to newInstance(), in a zoomable
 * TouchImageView with an animated loading indicator. onActivityCreated asks ActGallery for the
 * entry at that index and hands its img_uri to the gallery's image fetcher. A tap calls
 * ActGallery.animateText(), and onDestroy cancels any pending load.
 */
package net.zalsarix.app;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.imgcache.ImageWorker;

import java.util.Map;

import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.TouchImageView;

public class FrgImage extends Fragment implements View.OnClickListener {
	private static final String TAG	= "FrgImage";
	private TouchImageView ivImage;
	private int				iNum;

	/**
	 * The index goes into the arguments bundle so it survives fragment recreation; onCreate reads
	 * it back and defaults to 0.
	 */
	static FrgImage newInstance(int num) {
		FrgImage fragment	= new FrgImage();
		Bundle args = new Bundle();
		args.putInt("num", num);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		iNum = getArguments() != null ? getArguments().getInt("num") : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_item, container, false);

		ImageView ivLoading = view.findViewById(R.id.loading);
		// Tints the loading indicator with the accent color by multiplying the color over it.
		ivLoading.setColorFilter(
				getResources().getColor(R.color.colorAccent),
				android.graphics.PorterDuff.Mode.MULTIPLY
		);
		Animation am = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_loading);
		ivLoading.startAnimation(am);

		ivImage = (TouchImageView)view.findViewById(R.id.image);
		ivImage.setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Map<String, Object> data = ((ActGallery)getActivity()).getData(iNum);
		if (data == null) return;
		String uri = (String)data.get("img_uri");
		Log.v(TAG, "uri: " + uri);
		if (uri == null) return;
		// An empty uri skips loading, but the view event is still logged.
		if (uri.length() > 0)
			((ActGallery)getActivity()).getImageFetcher().loadImage(uri, ivImage);
		IVW.logEvent(IVW.ViewAppeared, "image", uri);
	}

	@Override
	public void onClick(View v) {
		((ActGallery)getActivity()).animateText();
	}

	@Override
	public void onDestroy () {
		super.onDestroy();
		if (ivImage != null) {
			// Cancels any pending fetch for this view and drops its drawable.
			ImageWorker.cancelWork(ivImage);
			ivImage.setImageDrawable(null);
		}
	}

}
