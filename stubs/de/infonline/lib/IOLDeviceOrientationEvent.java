// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// a device-orientation event of the SZM session.
package de.infonline.lib;

public class IOLDeviceOrientationEvent extends IOLEvent {
    public enum IOLDeviceOrientationEventType { Changed }

    public IOLDeviceOrientationEvent(IOLDeviceOrientationEventType type, String category, String comment) {
        super(type, category, comment);
    }
}
