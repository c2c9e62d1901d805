// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// the IOMB measurement, which records and logs its events; nothing is sent.
package de.infonline.lib.iomb.measurements;

import android.util.Log;

import de.infonline.lib.iomb.IOLEvent;

import java.util.ArrayList;
import java.util.List;

public class Measurement {
    private static final String TAG = "Measurement";
    /** The events logged so far, oldest first. */
    public final List<IOLEvent> events = new ArrayList<>();

    public void logEvent(IOLEvent event) {
        Log.v(TAG, "logEvent: " + event);
        events.add(event);
    }
}
