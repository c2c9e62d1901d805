/*
 * Keeps named attachments (image selections and user-location snapshots) for a content fragment
 * and later turns them into form fields and files for upload. formattach dispatches on
 * "operation": "set" creates an entry, "get" reads one, "unset" removes one. A location is stored
 * at once, but an image is stored in two steps: img opens the picker and returns "no-reply", then
 * the host must forward onActivityResult, which stores the item and answers through
 * frg.formattachReply. img_name, img_param and imageSelect carry the pending request between those
 * calls, and a second img call replaces them. getFormFields and file read the stored items at send
 * time.
 */
package net.zalsarix.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.zalsarix.app.FrgContentBase;

import org.json.JSONException;

public class Formattach
{

	private static final String TAG = "Formattach";
	/**
	 * Receives the asynchronous replies through formattachReply; every call is guarded by a null
	 * check.
	 */
	private FrgContentBase frg;

	private HSelectImage imageSelect;

	/**
	 * Maps each name to an item map with "type", "result", an optional caller "param" and, for
	 * images, the picked "_uri".
	 */
	private Map<String,Object> data;

	private String img_name;
	private Map<String,Object> img_param;

	public Formattach(FrgContentBase o_frg)
	{
		Log.v(TAG, "Formattach construct");

		frg = o_frg;
		data = new HashMap<String,Object>();
	}

	@SuppressWarnings("unchecked")
	public Object formattach(Map<String,Object> param)
	{
		Log.v(TAG, "formattach, param: "+param);

		String type = (String)param.get("type");
		String operation = (String)param.get("operation");
		String name = (String)param.get("name");
		Object o_param = param.get("param");

		// A null operation makes the switch throw NullPointerException; for "set", type must also
		// be non-null, and an unknown type falls through to the null return.
		switch(operation)
		{
			case "set":
			{
				if(type.equals("geolocuser")) return geolocuser(name, o_param);
				else if(type.equals("img")) return img(name, (Map<String,Object>)o_param);
				break;
			}
			case "get":
			{
				return get(name);
			}
			case "unset":
			{
				return unset(name);
			}
		}

		Log.v(TAG, "formattach, unsupported operation");

		return null;
	}

	public Object get(String name)
	{
		Log.v(TAG, "get: "+name);

		// A null or empty name returns the whole live map rather than a copy.
		if(name==null || name.equals("")) return data;
		return data.get(name);
	}

	private Object unset(String name)
	{
		Log.v(TAG, "unset: "+name);

		// A null or empty name clears everything by swapping in a fresh map; an unknown name is a
		// no-op.
		if(name==null || name.equals(""))
		{
			data = new HashMap<String,Object>();
		}
		else
		{
			if(data.containsKey(name))
			{
				data.remove(name);
			}
		}

		return null;
	}

	private Object img(String name, Map<String,Object> param)
	{
		this.img_name = name;
		this.img_param = param;

		imageSelect = new HSelectImage(frg);
		imageSelect.setOnCancelListener(new HSelectImage.OnCancelListener()
		{
			@Override
			public void onCancel()
			{
				Log.v(TAG, "onCancel");

				if(frg!=null) frg.formattachReply(null);
			}
		});
		imageSelect.open();

		// Tells the caller that the real answer arrives later through formattachReply, or is null
		// on cancel.
		return "no-reply";
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v(TAG, "onActivityResult, requestCode: "+requestCode+", resultCode: "+resultCode+", data: "+data);

		// Other request codes are ignored and get no reply.
		if(requestCode==HSelectImage.PICTURE_CAM_CODE || requestCode==HSelectImage.PICTURE_GAL_CODE)
		{
			if(resultCode==Activity.RESULT_OK  &&  imageSelect!=null)
			{
				Uri selectedImageUri = imageSelect.onActivityResult(requestCode, resultCode, data);

				if(selectedImageUri==null)
				{
					// cancel
					Log.v(TAG, "no picture, selectedImageUri==null");
					if(frg!=null) frg.formattachReply(null);
					return;
				}

				Map<String,Object> result;
				int w, h;

				// The thumbnail size comes from the "preview" w/h strings, e.g.
				// {"w":"200","h":"150"} gives 200x150, and defaults to 100x100; non-numeric
				// strings throw NumberFormatException.
				Map<String,String> preview = img_param!=null ? (Map<String,String>)img_param.get("preview") : null;
				if(preview!=null)
				{
					w = Integer.parseInt(preview.get("w"));
					h = Integer.parseInt(preview.get("h"));
				}
				else
				{
					w = 100;
					h = 100;
				}

				Map<String,Object> item = new HashMap<String,Object>();
				item.put("type", "img");
				item.put("_uri", selectedImageUri.toString());

				result = new HashMap<String,Object>();
				result.put("preview", imageSelect.imageToBase64(selectedImageUri,w,h));
				item.put("result", result);

				if(img_param!=null) item.put("param", img_param);

				this.data.put(img_name, item);

				Log.v(TAG, "item: "+get(img_name));

				Object reply = null;

				if(frg!=null)
				{
					try {
						// The reply is the stored item as JSON; on JSONException it stays null,
						// but the fragment is still answered.
						reply = HJSON.toJSON(get(img_name));
					}
					catch(JSONException e) {
						Log.e(TAG, "JSONException");
						e.printStackTrace();
					}
					frg.formattachReply(reply);
				}

				return;
			}

			// A non-OK result, or no picker instance, is answered with null like a cancel.
			if(frg!=null) frg.formattachReply(null);
		}
	}

	private Object geolocuser(String name, Object param)
	{
		Log.v(TAG, "geolocuser: "+name+": "+param);

		Map<String,Object> item = new HashMap<String,Object>();
		item.put("type", "geolocuser");

		Map<String,Object> result = new HashMap<String,Object>();
		item.put("result", result);

		// The device's last known location; the values are Strings, as ApiClient writes them.
		Location loc = ((LocationManager)AppBase.getAppContext().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if(loc!=null)
		{
			// Without a known location these keys are absent and the result map stays empty.
			result.put("lat", String.valueOf(loc.getLatitude()));
			result.put("lng", String.valueOf(loc.getLongitude()));
			result.put("accuracy", String.valueOf(loc.getAccuracy()));
		}

		if(param!=null) item.put("param", param);

		// An existing entry with the same name is replaced by an item with the current location.
		data.put(name, item);

		return item;
	}

	public Map<String,Object> getFormFields()
	{
		Log.v(TAG, "getFormFields");

		Map<String,Object> fields = new HashMap<String,Object>();

		for(Map.Entry<String,Object> entry : data.entrySet())
		{
			@SuppressWarnings("unchecked")
			Map<String,Object> item = (Map<String,Object>)entry.getValue();

			// Each stored item must carry a "type"; types other than img and geolocuser add no
			// field.
			if(item.get("type").equals("img"))
			{
				Map<String,Object> field = new HashMap<String,Object>();
				// Only marks the field as a file; the bytes come from file(name).
				field.put("type", "file");
				fields.put(entry.getKey(), field);
			}
			else
			if(item.get("type").equals("geolocuser"))
			{
				String name = entry.getKey();

				@SuppressWarnings("unchecked")
				Map<String,Object> location = (Map<String,Object>)((Map<String,Object>)geolocuser(name, item.get("param"))).get("result");

				Map<String,Object> field = new HashMap<String,Object>();
				field.put("type", "field");
				field.put("value", location.get("lat"));

				// For name "pos" this yields "pos[lat]", "pos[lng]" and "pos[accuracy]", with null
				// values when no location was known.
				fields.put(name+"[lat]", field);


				field = new HashMap<String,Object>();
				field.put("type", "field");
				field.put("value", location.get("lng"));

				fields.put(name+"[lng]", field);


				field = new HashMap<String,Object>();
				field.put("type", "field");
				field.put("value", location.get("accuracy"));

				fields.put(name+"[accuracy]", field);
			}
		}

		return fields;
	}

	public File file(String name)
	{
		@SuppressWarnings("unchecked")
		Map<String,Object> item = (Map<String,Object>)this.data.get(name);

		// The name must refer to a stored item; a non-image item returns null.
		if(item.get("type").equals("img"))
		{
			String _uri = (String)item.get("_uri");

			int w, h;	// send size for processedImage()

			@SuppressWarnings("unchecked")
			Map<String,String> send = item.get("param")!=null ? (Map<String,String>)((Map<String,Object>)item.get("param")).get("send") : null;

			if(send!=null)
			{
				w = Integer.parseInt(send.get("w"));
				h = Integer.parseInt(send.get("h"));
			}
			else
			{
				w = 800;
				h = 600;
			}

			// Uses the picker from the latest img call; a null path makes the method return null.
			String path = imageSelect.processedImage(Uri.parse(_uri), w, h);
			if(path!=null)
			{
				return new File(path);
			}
		}

		return null;
	}

	public void cleanTmp()
	{
		Log.v(TAG, "cleanTmp");
		if(imageSelect!=null) imageSelect.cleanTmp();
	}

}
