/*
 * Static helpers that share no state: a connectivity check, placeholder replacement from a map, a
 * lowercase hex SHA-1 digest, building a JavaScript call string from a map with JSON-converted
 * arguments, and a name lookup on an enum.
 */
package net.zalsarix.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Helper {
	/**
	 * check for internet connection
	 * example:
	 * <pre>final boolean online = Helper.isOnline(this);
if (!online) Toast.makeText(this, "WARNING!! Not online, try cache instead of", Toast.LENGTH_LONG).show();</pre>
	 * @param context
	 * @return true/false
	 */
	public static boolean isOnline(Context context) {
		// Counts as online only when an active network exists and is connected or connecting; no
		// active network gives false.
		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces every occurrence of each key with its value in the given string
	 * 
	 * Example: with the map {"{name}" : "World"}
	 * <pre>"Hallo {name}."</pre>
	 * will result in:<pre>"Hallo World."</pre>
	 * 
	 * @param string just a string with keys embedded
	 * @param keyValueMap key to value
	 * @return
	 */
	public static String strReplace(String string, Map<String, String> keyValueMap) {

		// A null string or map returns the input unchanged, and entries with a null key or value
		// are skipped. Replacements run in the map's iteration order, so a value containing
		// another key may or may not be replaced again.
		if (keyValueMap != null && string != null) {
			for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
				final String key = entry.getKey();
				final String val = entry.getValue();

				if (key != null && val != null) {
					string = string.replace(key, val);
				}
			}
		}

		return string;
	}

	/**
	 * getBytes uses the platform default charset. Any exception, including the one from a null
	 * text, yields an empty string.
	 */
	public static String sha1(String text)
	{
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(text.getBytes());
			byte[] sha1hash = md.digest();
			return convertToHex(sha1hash);
		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first; the do-while runs twice per
	 * byte. E.g. byte -93 (0xA3): (-93 >>> 4) & 0x0F is 10, giving 'a', then -93 & 0x0F is 3,
	 * giving "a3".
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int halfByte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfByte) && (halfByte <= 9))
					buf.append((char) ('0' + halfByte));
				else
					buf.append((char) ('a' + (halfByte - 10)));
				halfByte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * Builds "function(arg1, arg2);" from the map. Each element of "param" is passed through
	 * HJSON.toJSON; a String result is quoted and escaped, and anything else is appended by its
	 * string form. With no "param" key, {"function":"show"} gives "show();". A JSONException
	 * returns null.
	 */
	public static String prepareRunJsUri(Map<String,Object> map) {
		String function = map.get("function") +  "(";
		
		if (map.containsKey("param")) {
			List<Object> params = (List<Object>)map.get("param"); 
			
			if (params != null) {
				
				String param = "";
				
				for (int i = 0; i < params.size(); i++) {
					if (i > 0) param += ", ";
					
					try {
						final Object json = HJSON.toJSON(params.get(i));
						if (json instanceof String) {
							param += "\"" + javaScritpEscapeString((String)json) + "\"";
						}
						else {
							param += json;
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
					
				}
				
				function += param;
			}
		}

		String r = function+");";

		return r;
	}

	/**
	 * Backslashes are doubled first, so the backslashes added by the later replacements are not
	 * doubled again. E.g. a"b/c becomes a\"b\/c.
	 */
	public static String javaScritpEscapeString(String string) {
		return string
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("/", "\\/")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t")
				.replace("\b", "\\b")
				.replace("\f", "\\f");
	}
	
	/**
	 * Matches the exact, case-sensitive constant name; a null value never equals a name, so it
	 * returns false.
	 */
	public static <E extends Enum<E>> boolean isInEnum(String value, Class<E> enumClass) {
		for (E e: enumClass.getEnumConstants()) {
			if(e.name().equals(value)) { return true; }
		}
		return false;
	}
	
}
