/*
 * Static helpers that read device and app state from Android system services, /proc/meminfo, the
 * package signature and Java networking APIs. Each helper is independent; the only shared state is
 * the cached total memory. Most helpers get their context from App.getAppContext(); only
 * isScreenOn and hasNavigationBar check it for null.
 */
package net.zalsarix.app.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalsarix.app.App;

public class HDevice
{

	private static final String TAG = "HDevice";


	// getMemorySize TOTAL/FREE
	public final static int MEMORY_TOTAL = 0;
	/**
	 * These selector values are distinct, so a screen selector passed to getMemorySize, or the
	 * reverse, takes the unsupported path.
	 */
	public final static int MEMORY_FREE = 1;

	// getScreenSize WIDTH/HEIGHT
	public final static int WIDTH = 2;
	public final static int HEIGHT = 3;


	/**
	 * -1 means the total has not been read yet; any call that gets past the cache check resets and
	 * re-reads it.
	 */
	private static long memoryTotal = -1;


	public static long getMemorySize(int type)
	{
		// Only the total is cached, since it does not change; free memory is re-read on every
		// call.
		if(type==MEMORY_TOTAL  &&  memoryTotal!=-1) return memoryTotal;

		// Matches lines such as "MemTotal:  3917284 kB", giving key "MemTotal" and value 3917284;
		// kB times 1024 gives 4011298816 bytes.
		Pattern p = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");

		long free = 0;
		memoryTotal = 0;

		try
		{
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String line = null;
			while((line=reader.readLine())!=null)
			{
				Matcher m = p.matcher(line);
				if(m.find())
				{
					String key = m.group(1);
					String value = m.group(2);
					if(key.equalsIgnoreCase("MemTotal")) memoryTotal = Long.parseLong(value)*1024;
					else
					if(key.equalsIgnoreCase("MemFree") || key.equalsIgnoreCase("Buffers") || key.equalsIgnoreCase("Cached") || key.equalsIgnoreCase("SwapFree"))
					{
						free += Long.parseLong(value);
					}
				}
			}
			reader.close();
		}
		catch(IOException e)
		{
			// On a read failure, whatever was summed so far is returned, 0 if nothing was read.
			Log.e(TAG, "getMemorySize, IOException: "+e.getMessage());
		}

		if(type==MEMORY_TOTAL) return memoryTotal; else
		if(type==MEMORY_FREE) return free*1024;
		else Log.e(TAG, "getMemorySize: unsupported type!");

		return 0;
	}

	public static long getInternalUsableSpace()
	{
		// Bytes available to the app on the volume that holds its files directory.
		return new File(App.getAppContext().getFilesDir().getAbsoluteFile().toString()).getUsableSpace();
	}

	public static long getInternalTotalSpace()
	{
		return new File(App.getAppContext().getFilesDir().getAbsoluteFile().toString()).getTotalSpace();
	}

	public static String getCertificate(Application app, String type)
	{
		try {
            PackageManager manager = app.getPackageManager();
            PackageInfo info = manager.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signer is fingerprinted; type is a MessageDigest algorithm name such
            // as "SHA-256", and any failure returns null.
            Signature sig = info.signatures[0];
			return doFingerprint(sig.toByteArray(), type);
		}
		catch(Exception e) {
			Log.e(TAG, "Error getting certificate...");
		}
		return null;
	}


	public static int getScreenSize(int what)
	{
		// Any other selector returns -1; sizes are pixels from the app's display metrics.
		if(what!=WIDTH  &&  what!=HEIGHT) return -1;

		if(what==WIDTH) return App.getAppContext().getResources().getDisplayMetrics().widthPixels;
		else
		if(what==HEIGHT) return App.getAppContext().getResources().getDisplayMetrics().heightPixels;
		return -1;
	}


	public static float getScreenDensity(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}


	private static String doFingerprint(byte[] certificate, String type) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(type);
		digest.update(certificate);
		byte[] hash = digest.digest();
		StringBuilder output = new StringBuilder();
		for(int i = 0; i < hash.length; i++)
		{
			if(i != 0) output.append(":");
			// Masking with 0xFF undoes sign extension, so byte -1 becomes "ff"; bytes 0x0A and
			// 0xFF render as "0a:ff".
			String appendString = Integer.toHexString(0xFF & hash[i]);
			if(appendString.length() == 1) output.append("0");
			output.append(appendString);
		}
		return output.toString();
	}


	public static String localeToString(Locale locale)
	{
		// Locale("en","US") gives "en,US"; an empty country gives "en,".
		return locale.getLanguage()+","+locale.getCountry();
	}


	public static Locale stringToLocale(String locString)
	{
		// StringTokenizer skips empty tokens, so only a string with no tokens, such as "" or ",",
		// returns null.
		StringTokenizer tok = new StringTokenizer(locString, ",");
		String language = null, country = null;
		if(tok.hasMoreTokens()) language = tok.nextToken();
		if(language==null) return null;
		if(tok.hasMoreTokens()) country = tok.nextToken();
		if(country==null) country = "";
		return new Locale(language, country);
	}


	public static boolean isScreenOn()
	{
		Context context = App.getAppContext();

		boolean screenOn = false;

		if(context!=null)
		{
			DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
			for(Display display : dm.getDisplays())
			{
				// Any display not fully off counts, including dozing; a null context gives false.
				if(display.getState()!=Display.STATE_OFF)
				{
					screenOn = true;
				}
			}
		}

		return screenOn;
	}


	public static String getIPAddress(boolean useIPv4)
	{
		try
		{
			// Returns the first non-loopback address of the requested family in enumeration order,
			// or null if none matches or any exception occurs.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(NetworkInterface intf : interfaces)
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for(InetAddress addr : addrs)
				{
					if(!addr.isLoopbackAddress())
					{
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':') < 0;
						if(useIPv4)
						{
							if(isIPv4) return sAddr;
						}
						else
						{
							if(!isIPv4)
							{
								// "fe80::1%wlan0" becomes "FE80::1".
								int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		}
		catch(Exception e) {} // ignore errors
		return null;
	}


	public static boolean hasNavigationBar()
	{
		boolean hasNavigatoinBar = true;
		Context context = App.getAppContext();

        if(context != null) {
            Resources resources = context.getResources();
            if(resources != null) {
                // Reads the platform's own resource; a missing id gives false, while a null
                // context or resources object keeps the default of true.
                int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
                hasNavigatoinBar = id > 0 && resources.getBoolean(id);
            }
        }

		return hasNavigatoinBar;
	}


	public static String arabicToDecimal(String arabic)
	{
		if(arabic==null) return null;

		if(arabic.length()==0) return arabic;

		char b[] = new char[arabic.length()];
		for(int i=0; i < arabic.length(); i++)
		{
			char ch = arabic.charAt(i);
			// Shifts Arabic-Indic (U+0660..0669) and Extended Arabic-Indic (U+06F0..06F9) digits
			// to ASCII by offset, e.g. U+0663 becomes '3'; other characters are copied unchanged.
			if(ch >= 0x0660 && ch <= 0x0669) ch -= 0x0660 - '0';
			else
			if(ch >= 0x06f0 && ch <= 0x06F9) ch -= 0x06f0 - '0';
			b[i] = ch;
		}
		return new String(b);
	}


	public static String getNetworkType()
	{
		String result;

		TelephonyManager telephonyManager = ((TelephonyManager)App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
		// Unknown and unlisted network types map to null.
		switch(telephonyManager.getNetworkType())
		{
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			{
				result = "2G";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			{
				result = "3G";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_LTE:
			{
				result = "4G";
				break;
			}
			default:
			{
				result = null;
				break;
			}
		}

		return result;
	}


	public static boolean isNetworkConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives false.
		return networkInfo!=null && networkInfo.isConnected();
	}


	public static boolean isWifiOnAndConnected()
	{
		WifiManager wifiMgr = (WifiManager)App.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if(wifiMgr.isWifiEnabled()) // Wi-Fi adapter is ON
		{
			android.net.wifi.WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

			// A network id of -1 means Wi-Fi is on but not associated with any access point.
			if(wifiInfo.getNetworkId()==-1 )
			{
				return false; // Not connected to an access point
			}
			return true; // Connected to an access point
		}
		else
		{
			return false; // Wi-Fi adapter is OFF
		}
	}


	public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// A matching service that runs but is not in the foreground does not stop the search.
		for(RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
		    if(serviceClass.getName().equals(service.service.getClassName()))
		    {
		        if(service.foreground)
		        {
		            return true;
		        }
		    }
		}
		return false;
	}


	public static void changeOverScrollGlowColor(Resources res, int colorId)
	{
		try
		{
			/* Tint the system overscroll glow and edge drawables. */
			Drawable androidGlow = res.getDrawable(res.getIdentifier("overscroll_glow", "drawable", "android"));
			// Both drawables are tinted with SRC_ATOP, and any failure, such as a missing
			// resource, is silently ignored.
			androidGlow.setColorFilter(res.getColor(colorId), PorterDuff.Mode.SRC_ATOP);
			Drawable androidEdge = res.getDrawable(res.getIdentifier("overscroll_edge", "drawable", "android"));
			androidEdge.setColorFilter(res.getColor(colorId), PorterDuff.Mode.SRC_ATOP);
		}
		catch(Exception e) {} // ignore errors
	}

}
