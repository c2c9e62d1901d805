// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// a hardware-button event of the IOMB measurement.
package de.infonline.lib.iomb;

public class IOLHardwareButtonEvent extends IOLEvent {
    public enum IOLHardwareButtonEventType { Pushed }

    public IOLHardwareButtonEvent(IOLHardwareButtonEventType type, String category, String comment) {
        super(type, category, comment);
    }
}
