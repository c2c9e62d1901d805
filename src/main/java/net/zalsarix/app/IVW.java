/*
 * Sends app usage events to two INFOnline measurement clients, SZM and IOMB, at once. init must
 * run first: it starts the IOMB setup, which reports its session later through an RxJava
 * SingleObserver, and it creates the SZM session straight away. log turns one of the five
 * event-type strings into the matching event object for each client. logEvent and logUri first
 * reduce the category with simplifyCategory, so either one passes the trackers one of four fixed
 * labels.
 */
package net.zalsarix.app;

import de.infonline.lib.IOLDeviceOrientationEvent;
import de.infonline.lib.IOLEvent;
import de.infonline.lib.IOLHardwareButtonEvent;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;
import de.infonline.lib.iomb.IOMB;
import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import net.zalsarix.app.util.AppBase;
import net.zalsarix.app.util.Log;

public class IVW {

	private static final String TAG = "IVW";
	/**
	 * Set only by init and used by log without a null check, so log before init fails.
	 */
	public static IOLSession SZM_SESSION;
	public static Measurement IOMB_SESSION;
	/**
	 * The five constants are the only eventType values log accepts; any other string makes log
	 * return without sending anything.
	 */
	public static final String ViewAppeared = "ViewAppeared";
	public static final String ViewDisappeared = "ViewDisappeared";
	public static final String ViewRefreshed = "ViewRefreshed";
	public static final String DeviceOrientationChanged = "DeviceOrientationChanged";
	public static final String HardwareButtonPushed = "HardwareButtonPushed";

	public static void init(String offerId, String baseUrl) {

		Log.v(TAG, "init, offer_id: " + offerId);

		// INFOnline-IOMB-Client
		IOMB.create(new IOMBSetup(baseUrl, offerId, null, null))
				.subscribe(new SingleObserver<Measurement>() {
					@Override
					public void onSubscribe(Disposable d) {
						Log.v(TAG, "INFOnline.IOMB.onSubscribe. " + d.toString());
					}

					@Override
					public void onSuccess(Measurement session) {
						Log.v(TAG, "INFOnline.IOMB.onSuccess. " + session);
						// Stays null until this callback runs, and stays null if setup calls
						// onError instead.
						IOMB_SESSION = session;
					}

					@Override
					public void onError(Throwable e) {
						Log.v(TAG, "INFOnline.IOMB.onError. " + e);
					}
				});

		// INFOnline-SZM-Client
		SZM_SESSION = IOLSession.getSessionForType(IOLSessionType.SZM);
		SZM_SESSION.initIOLSession(AppBase.getAppContext(), offerId, false, IOLSessionPrivacySetting.LIN);
	}

	/**
	 * logEvent and logUri behave the same; only the parameter names differ.
	 */
	public static void logEvent(String eventType, String category, String comment) {
		category = simplifyCategory(category);
		log(eventType, category, comment);
	}

	public static void logUri(String eventType, String uri, String comment) {
		uri = simplifyCategory(uri);
		log(eventType, uri, comment);
	}

	/**
	 * Takes the category exactly as given; only logEvent and logUri simplify it first.
	 */
	public static void log(String eventType, String category, String comment) {

		Log.v(TAG, "logEvent: " + "eventType: " + eventType + ", category: " + category + ", comment: " + comment);

		IOLEvent szmEvent = null;
		de.infonline.lib.iomb.IOLEvent iombEvent = null;

		if (eventType.equals(ViewAppeared)) {
			szmEvent = new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, category, comment);
			iombEvent = new de.infonline.lib.iomb.IOLViewEvent(de.infonline.lib.iomb.IOLViewEvent.IOLViewEventType.Appeared, category, comment);
		} else if (eventType.equals(ViewDisappeared)) {
			szmEvent = new IOLViewEvent(IOLViewEvent.IOLViewEventType.Disappeared, category, comment);
			iombEvent = new de.infonline.lib.iomb.IOLViewEvent(de.infonline.lib.iomb.IOLViewEvent.IOLViewEventType.Disappeared, category, comment);
		} else if (eventType.equals(ViewRefreshed)) {
			szmEvent = new IOLViewEvent(IOLViewEvent.IOLViewEventType.Refreshed, category, comment);
			iombEvent = new de.infonline.lib.iomb.IOLViewEvent(de.infonline.lib.iomb.IOLViewEvent.IOLViewEventType.Refreshed, category, comment);
		} else if (eventType.equals(DeviceOrientationChanged)) {
			szmEvent = new IOLDeviceOrientationEvent(IOLDeviceOrientationEvent.IOLDeviceOrientationEventType.Changed, category, comment);
			iombEvent = new de.infonline.lib.iomb.IOLDeviceOrientationEvent(de.infonline.lib.iomb.IOLDeviceOrientationEvent.IOLDeviceOrientationEventType.Changed, category, comment);
		} else if (eventType.equals(HardwareButtonPushed)) {
			szmEvent = new IOLHardwareButtonEvent(IOLHardwareButtonEvent.IOLHardwareButtonEventType.Pushed, category, comment);
			iombEvent = new de.infonline.lib.iomb.IOLHardwareButtonEvent(de.infonline.lib.iomb.IOLHardwareButtonEvent.IOLHardwareButtonEventType.Pushed, category, comment);
		} else {
			return;
		}

		SZM_SESSION.logEvent(szmEvent);
		// IOMB hands its session over asynchronously; events before that, or after a failed setup, are not sent there.
		if (IOMB_SESSION != null) IOMB_SESSION.logEvent(iombEvent);
	}

	/**
	 * Removes the start URL prefix, turns query separators into slashes and maps the path to a
	 * label. For example, "<start_url>/feedback?action=rate" becomes "feedback/action/rate", which
	 * gives "Angebotsinformation". "<start_url>/article?id=42" becomes "article/id/42", then
	 * "article/detail", which gives "Content".
	 */
	public static String simplifyCategory(String category) {
		String simplified = null;
		if (category != null) {
			String startUrl = AppBase.getAppContext().getString(R.string.start_url);
			simplified = category.replace(startUrl + "/", "").replace("?", "/").replace("&", "/").replace("=", "/");
			// Everything from the first "/id/" onward becomes "/detail", so detail pages with
			// different ids count as one path.
			if (simplified.contains("/id/")) {
				simplified = simplified.substring(0, simplified.indexOf("/id/")) + "/detail";
			}
			// A category exactly equal to the start URL has no "startUrl/" prefix to remove, so it
			// is matched here and labeled "Start".
			if (startUrl.equals(simplified) || (startUrl + "/nolayout/1").equals(simplified)) {
				simplified = "start";
			}
		}

		// Null input, and any path not listed below, gives "Content".
		String ret = "Content";
		if (simplified != null) {
			switch (simplified) {
				case "menu":
					ret = "Menue";
					break;
				case "start":
					ret = "Start";
					break;
				case "impressum":
				case "datenschutz":
				case "setup/code":
				case "feedback":
				case "feedback/action/rate":
				case "feedback/action/contact":
				case "feedback/action/help":
					ret = "Angebotsinformation";
					break;
				default:
					break;
			}
		}

		Log.v(TAG, "simplifyCategory: " + category + " => " + simplified + " => " + ret);

		return ret;
	}
}
