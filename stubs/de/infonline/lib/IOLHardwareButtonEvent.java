// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// a hardware-button event of the SZM session.
package de.infonline.lib;

public class IOLHardwareButtonEvent extends IOLEvent {
    public enum IOLHardwareButtonEventType { Pushed }

    public IOLHardwareButtonEvent(IOLHardwareButtonEventType type, String category, String comment) {
        super(type, category, comment);
    }
}
