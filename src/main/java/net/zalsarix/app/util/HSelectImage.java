/*
 * Lets a screen pick an image from a camera or gallery app and turns it into a scaled JPEG with
 * its rotation corrected. open lists every activity that answers a capture or get-content intent
 * in a dialog and starts the chosen one for a result. The host passes its result to
 * onActivityResult, which returns the image Uri. imageToBase64, processedImage and setBitmap take
 * that Uri and all decode through decodeUri. The temp directory, resolved and emptied at
 * construction, holds camera output and resized copies. outputFileUri links open to
 * onActivityResult, so the same instance must handle both.
 */
package net.zalsarix.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.zalsarix.app.FrgContentBase;
import net.zalsarix.app.R;

/**
 * common class to load and resize image in activities
 *
 */
public class HSelectImage
{
	private static final String TAG = "HSelectImage";
	/**
	 * When no fragment is given, ctx must be an Activity, because the chooser casts it to start
	 * the picked app for a result.
	 */
	private Context ctx;
	private FrgContentBase frg;
	/**
	 * JPEG quality (0–100) used by both imageToBase64 and processedImage.
	 */
	private int quality = 95;
	
	/**
	 * Built by open in the same order as the icon list, so dialog row i, icon i and intent i
	 * belong together.
	 */
	private List<Intent> yourIntentsList;
	/**
	 * Set by open to the file the camera should write and returned by onActivityResult for camera
	 * results; a new instance has it null until open runs.
	 */
	private Uri outputFileUri;
	private AlertDialog imgChooser;
	
	private static final String DIR = ".tmp";
	
	/**
	 * Also stored as the "type" extra on each chooser intent, so the click handler starts the app
	 * with the request code that onActivityResult checks.
	 */
	public static final int PICTURE_CAM_CODE = 115;
	public static final int PICTURE_GAL_CODE = 116;
	
	
	/**
	 * ctx is assigned first because getDirectory needs it. directory must be set before cleanTmp,
	 * which does nothing while it is null. As a result, building an instance deletes files left by
	 * earlier instances, including resized copies whose paths a caller may still hold.
	 */
	public HSelectImage(Context ctx)
	{
		this.ctx = ctx;
		directory = getDirectory(DIR);
		cleanTmp();
	}
	
	
	/**
	 * The fragment must be attached, or getActivity() gives no context. With frg set, results go
	 * to the fragment's onActivityResult instead of the activity's.
	 */
	public HSelectImage(FrgContentBase frg)
	{
		this(frg.getActivity());
		this.frg = frg;
	}
	
	
	private OnCancelListener mOnCancelListener;
	
	
	/**
	 * return list with image sources from device like
	 * - camera
	 * - gallery
	 * - google drive
	 * - google photos
	 * ...
	 * 
	 */
	public void open()
	{
		// camera output file
		String fname = ""+System.currentTimeMillis();
		
		// Named by the current millisecond; the file is not created here but written later by the
		// camera app.
		File file = new File(directory, fname);
		outputFileUri = Uri.fromFile(file);
		
		Log.v(TAG, "open(), outputFileUri: " + outputFileUri);
		
		
		// gallery
		final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		// Asks gallery apps for images already on the device rather than ones they would have to
		// download.
		galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		
		// camera
		// The camera app gets the file through the app's FileProvider, with a write grant: from
		// Android 7 a file Uri may not leave the app.
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The authority must match a FileProvider declared for this package with a path covering
		// directory; otherwise getUriForFile throws IllegalArgumentException.
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file));
		captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		PackageManager packageManager = ctx.getPackageManager();
		List<ResolveInfo> listCam  = packageManager.queryIntentActivities(captureIntent,0);
		List<ResolveInfo> listGall = packageManager.queryIntentActivities(galleryIntent,0);
		
		yourIntentsList = new ArrayList<Intent>();
		List<Drawable> dlist = new ArrayList<Drawable>();
		
		// camera
		for (ResolveInfo res : listCam) {
			// Each resolved activity gets its own copy with an explicit component, so the dialog,
			// not the system chooser, decides which app runs.
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.putExtra("friendly", res.loadLabel(packageManager));
			intent.putExtra("type", PICTURE_CAM_CODE);
			dlist.add(res.loadIcon(packageManager));
			yourIntentsList.add(intent);
		}
		
		// gallery
		for (ResolveInfo res : listGall) {
			final Intent intent = new Intent(galleryIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.putExtra("friendly", res.loadLabel(packageManager));
			intent.putExtra("type", PICTURE_GAL_CODE);
			dlist.add(res.loadIcon(packageManager));
			yourIntentsList.add(intent);
		}
		
		
		List<String> slist = new ArrayList<String>(); // added in arrayadapter
		
		// Camera apps come first, then gallery apps. Both loops add the icon and the intent
		// together, so slist, dlist and yourIntentsList stay aligned.
		String[] dialogList = new String[yourIntentsList.size()];
		if (yourIntentsList.size() > 0) {
			for(int i=0;i< yourIntentsList.size();i++){
				Intent intent = yourIntentsList.get(i);
				dialogList[i] = intent.getStringExtra("friendly");
				slist.add(dialogList[i]);
			}
		}
		
		ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(ctx, slist, dlist);
		
		imgChooser = (new AlertDialog.Builder(ctx))
			.setTitle(ctx.getString(R.string.head_attach_pic_from))
			.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					// The clicked row index is used directly in yourIntentsList, which relies on
					// the alignment above.
					Intent intent = yourIntentsList.get(item);
					imgChooser.dismiss();
					
					if (frg != null) {
						// The request code is 115 for camera rows and 116 for gallery rows, taken
						// from the "type" extra.
						frg.startActivityForResult(intent, intent.getIntExtra("type", 0));
					} else {
						((Activity) ctx).startActivityForResult(intent, intent.getIntExtra("type", 0));
					}
				}
			})
			.show()
		;
		
		// Fires on back or an outside tap; picking a row dismisses the dialog, which does not
		// count as a cancel.
		imgChooser.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (mOnCancelListener != null) {
					mOnCancelListener.onCancel();
				}
			}
		});
	}
	
	
	/**
	 * call in onActivityResult
	 * - will handle camera and selected image and will return selected image uri
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return imageUri or null
	 */
	public Uri onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.v(TAG, "onActivityResult");
		
		Uri selectedImageUri = null;
		
		// A camera result returns outputFileUri even when data is null, since the camera writes to
		// the file it was given. Any other request code or a non-OK result returns null.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PICTURE_CAM_CODE) {
				selectedImageUri = outputFileUri;
			}
			
			if (requestCode == PICTURE_GAL_CODE) {
				if (data != null) {
					selectedImageUri = data.getData();
				}
			}
		}
		
		Log.v(TAG, "selectedImageUri: " + selectedImageUri);
		return selectedImageUri;
	}
	
	
	/**
	 * Queries every column of the Uri and reads the file-path column of the first row. Example: a
	 * media Uri whose row holds "/storage/x/IMG.jpg" returns that path. With no cursor or no such
	 * column, the Uri's own path is returned.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		
        String path = contentUri.getPath();
        String[] proj = { MediaStore.MediaColumns.DATA };
        Cursor cursor = ctx.getContentResolver().query(contentUri, null, null, null, null);
        if(cursor != null) {
        	cursor.moveToFirst();
        	int columnIndex = cursor.getColumnIndex(proj[0]);
        	if (columnIndex == -1) {
        		path = contentUri.getPath();
            } else {
            	path = cursor.getString(columnIndex);
            }
        	
            cursor.close();
        }
        
        return path;
	}
	
	
	/**
	 * - return base64 string (like data:image/jpg;base64T0tyb2...) 
	 * - get from intent uri and resize by max width/height
	 * @param selectedImage
	 * @param maxwidth
	 * @param maxheight
	 */
	public String imageToBase64(Uri selectedImage, int maxwidth, int maxheight)
	{
		Log.v(TAG, "imageToBase64");
		
		// A null Uri or an image that cannot be decoded gives null.
		if (selectedImage == null) return null;
		
		try {
			
			Bitmap bitmap = decodeUri(selectedImage, maxwidth, maxheight);
			if (bitmap == null) return null;
			
			// set image data
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			byte[] imageBytes = baos.toByteArray();
			// Base64.DEFAULT wraps the output with line breaks; the "jpg" prefix matches the JPEG
			// compression above.
			String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
			
			bitmap.recycle();
			
			encodedImage = "data:image/jpg;base64," + encodedImage;
			
			return encodedImage;
			
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException: " + selectedImage);
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * copy file and resize it
	 * - return resized filepath
	 * 
	 * @param selectedImage
	 * @param maxwidth
	 * @param maxheight
	 * @return path to resized file
	 */
	private File directory;
	/**
	 * Example: at millisecond 1000 with a random 42, the name is "100042_resized.jpg". The file
	 * lives in the temp directory, so the next HSelectImage built deletes it.
	 */
	public String processedImage(Uri selectedImage, int maxwidth, int maxheight)
	{
		Log.v(TAG, "processedImage");
		
		if (selectedImage == null) return null;
		
		Random r = new Random();
		File compressedFile = new File(directory, ""+System.currentTimeMillis()+r.nextInt(9999)+"_resized.jpg");
		
		String compressedFilePath = null;
		OutputStream os;
		
		try {
			
			Bitmap bitmap = decodeUri(selectedImage, maxwidth, maxheight);
			if (bitmap == null) return null;
			
			// create new file
			os = new FileOutputStream(compressedFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
			os.flush();
			os.close();
			bitmap.recycle();
			
			compressedFilePath = compressedFile.getPath();
			
			Log.v(TAG, "compressedFilePath: " + compressedFilePath);
			
			return compressedFilePath;
			
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException");
			e.printStackTrace();
			
		} catch (IOException e) {
			Log.e(TAG, "IOException");
			e.printStackTrace();
			
		} catch (Exception e) {
			Log.e(TAG, "Exception");
			e.printStackTrace();
			
		}
		
		return null;
	}

	
	/**
	 * set bitmap to set image in layout preview
	 * @param selectedImage
	 * @param imgPlayPic
	 */
	public void setBitmap(Uri selectedImage, ImageView imgPlayPic)
	{
		Log.v(TAG, "setBitmap(), selectedImageUri: " + (selectedImage != null ? selectedImage.getPath() : null));
		
		if (selectedImage == null || imgPlayPic == null) return;
		
		//Load and Scale down the image selected
		try 
		{
			// set image on screen
			Bitmap pic = decodeUri(selectedImage, imgPlayPic.getWidth(), imgPlayPic.getHeight());
			imgPlayPic.setImageBitmap(pic);
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			Log.e(TAG, "HSelectImage, decodeUri() (decode bitmap error)");
		}
				
	}
	
	
	/**
	 * check orientation and resize bitmap
	 * 
	 * @param selectedImage
	 * @param _maxw
	 * @param _maxh
	 * @return
	 * @throws FileNotFoundException
	 */
	private Bitmap decodeUri(Uri selectedImage, int _maxw, int _maxh) throws FileNotFoundException
	{
		Log.v(TAG, "decodeUri(), selectedImage: " + selectedImage);
		
		if (selectedImage == null) { return null; }
		
		String realPath = getRealPathFromURI(selectedImage);
		
		Log.v(TAG, "real path: " + realPath);
		
		File imgFile = null;
		if (realPath != null) {
			imgFile = new File(realPath);
		}
		
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		opt.inJustDecodeBounds = true;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		
		// try to decode image by uri
		BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(selectedImage), null, opt);
		
		Log.v(TAG, "decodeStream: " + opt.outWidth + " x " + opt.outHeight);
		
		// Falls back to the file path only when the stream gave neither a width nor a height; a
		// missing file or a file with no size ends with null.
		if (opt.outWidth < 1 && opt.outHeight < 1 && imgFile != null) {
			
			if (!imgFile.exists() || !imgFile.isFile()) {
				Log.e(TAG, "file not exist!");
				return null;
			}
			
			BitmapFactory.decodeFile(realPath, opt);
			
			Log.v(TAG, "decodeFile: " + opt.outWidth + " x " + opt.outHeight);
			
			if (opt.outWidth < 1 && opt.outHeight < 1) {
				Log.e(TAG, "empty image!");
				return null;
			}
		}
		
		
		// get image orientation for image rotation
		int rotate = 0;
		
		// EXIF is read only from a real file, so an image without a resolvable path gets no
		// rotation. An EXIF read error makes the whole decode return null.
		if (imgFile != null && imgFile.exists() && imgFile.isFile()){
			Log.v(TAG, "checking exif");
			ExifInterface exif;
			
			try {
				exif = new ExifInterface(realPath);
				int exifOrientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL
				);
				
				// Only plain 90, 180 and 270 rotations are applied; flipped or transposed
				// orientations keep rotate at 0.
				if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
					
				} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
					
				} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				}
				
			} catch (IOException e) {
				Log.e(TAG, "EXIF IO Error");
				return null;
			}
		}
		
		
		/**
		 * set bitmap
		 */
		int width_tmp = opt.outWidth, height_tmp = opt.outHeight;
		int scale = 1;
		
		
		// default max size
		if (_maxh == 0) _maxh = 200;
		if (_maxw == 0) _maxw = 200;
		
		
		/**
		 * set new down scaling value
		 */
		if (
			(opt.outHeight > _maxh) ||
			(opt.outWidth > _maxw)
		) {
			// Example: 4000 × 3000 with max 1000 × 1000 gives s_h = 3 and s_w = 4, so scale = 4
			// and the result is 1000 × 750. Because of rounding, 1400 wide with max 1000 gives
			// round(1.4) = 1, so the result can exceed the max.
			int s_h = Math.round(opt.outHeight / (float)_maxh);
			int s_w = Math.round(opt.outWidth  / (float)_maxw);
			scale = s_h > s_w ? s_h : s_w;
		}
		
		Log.v(TAG, "set down scale: " + scale + ", new size: " + Math.round(((float)opt.outWidth / scale)) + " x " + Math.round((float)opt.outHeight / scale ));
		
		//Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inDither = false;
		o2.inPurgeable = true;
		o2.inInputShareable = true;
		o2.inJustDecodeBounds = false;
		System.gc();
		
		// The stream is opened again because the bounds pass consumed the first one.
		Bitmap bitmap = BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(selectedImage), null, o2);
		
		if (rotate != 0 && bitmap != null) {
			// rotate
			width_tmp = bitmap.getWidth();
			height_tmp = bitmap.getHeight();
			
			Log.v(TAG, "rotate: " + rotate + ", size: " + width_tmp + " x " + height_tmp);
			
			Matrix matrix = new Matrix();
			matrix.preRotate(rotate);
			// A 90 or 270 rotation swaps the width and height of the returned bitmap.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width_tmp, height_tmp, matrix, false);
		}
		
		return bitmap;
	}
	
	
	
	//
	// getter setter
	//
	
	public void setOnCancelListener(OnCancelListener listener)
	{
		mOnCancelListener = listener;
	}
	
	
	/**
	 * set/get tmp directory
	 * 
	 * @param _dirname
	 * @return
	 */
	public File getDirectory(String _dirname)
	{
		// When external storage is mounted, the directory is
		// <external>/Android/data/<package>/<dirName>. Otherwise it is the app cache directory
		// itself and dirName is ignored, so cleanTmp then deletes every top-level file in the
		// cache.
		String dirName = _dirname;
		if (dirName == null || dirName.equals("")) {
			dirName = DIR;
		}
		
		File f = null;
		String cardstatus = Environment.getExternalStorageState();
		if (cardstatus.equals(Environment.MEDIA_MOUNTED)){
			// extern
			File sdcardpath = Environment.getExternalStorageDirectory();
			f = new File(
				sdcardpath +
				"/Android/data/" +
				ctx.getApplicationContext().getApplicationInfo().packageName,
				dirName
			);
		} else{
			// intern
			f = ctx.getApplicationContext().getCacheDir();
		}
		if (!f.exists()){
			f.mkdirs();
		}
		
		// Adds the .nomedia file in the directory, the one file cleanTmp spares.
		HFileSystem.createNomediaFile(f.getAbsolutePath());
		
		return f;
	}
	
	/**
	 * empty tmp directory
	 */
	public void cleanTmp()
	{
		Log.v(TAG, "cleanTmp");
		
		if (directory != null) {
			// listFiles returns null if the directory is missing or unreadable. Only plain files
			// are deleted; subdirectories stay.
			File[] files = directory.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile() && !f.getName().equals(".nomedia")) { f.delete(); }
				}
			}
		}
	}
	
	
	
	// helper listener
	public interface OnCancelListener {
		public void onCancel();
	}
	
	
	
	// helper class
	public class ArrayAdapterWithIcon extends ArrayAdapter<String>
	{
		private List<Drawable> images;
		
		public ArrayAdapterWithIcon(Context context, List<String> items, List<Drawable> images)
		{
			super(context, android.R.layout.select_dialog_item, items);
			this.images = images;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			TextView textView = (TextView)view.findViewById(android.R.id.text1);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			// Icons are drawn at 40 dp beside 18 dp text with 8 dp padding. position indexes
			// images, so images needs an entry for every row.
			images.get(position).setBounds(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics())); // set image size
			textView.setCompoundDrawables(images.get(position), null, null, null); // set image left
			textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics())); // add padding
			
			return view;
		}
	}
}
