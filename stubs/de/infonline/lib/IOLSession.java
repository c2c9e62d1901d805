// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// one session per type that records and logs its events; nothing is sent.
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class IOLSession {
    private static final String TAG = "IOLSession";
    private static final Map<IOLSessionType, IOLSession> SESSIONS = new EnumMap<>(IOLSessionType.class);
    /** The events logged so far, oldest first. */
    public final List<IOLEvent> events = new ArrayList<>();

    /**
     * The one session of the given type, made on first use.
     */
    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        return SESSIONS.computeIfAbsent(type, t -> new IOLSession());
    }

    public void initIOLSession(Context context, String offerId, boolean debug, IOLSessionPrivacySetting privacySetting) {
        Log.v(TAG, "initIOLSession, offer: " + offerId + ", privacy: " + privacySetting);
    }

    public void logEvent(IOLEvent event) {
        Log.v(TAG, "logEvent: " + event);
        events.add(event);
    }
}
