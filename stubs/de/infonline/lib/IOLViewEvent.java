// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// a view event of the SZM session.
package de.infonline.lib;

public class IOLViewEvent extends IOLEvent {
    public enum IOLViewEventType { Appeared, Disappeared, Refreshed }

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        super(type, category, comment);
    }
}
