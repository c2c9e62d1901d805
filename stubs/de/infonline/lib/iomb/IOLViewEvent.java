// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// a view event of the IOMB measurement.
package de.infonline.lib.iomb;

public class IOLViewEvent extends IOLEvent {
    public enum IOLViewEventType { Appeared, Disappeared, Refreshed }

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        super(type, category, comment);
    }
}
