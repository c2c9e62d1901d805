// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// the base of the IOMB events; it shares the fields of the SZM event base.
package de.infonline.lib.iomb;

public abstract class IOLEvent extends de.infonline.lib.IOLEvent {
    protected IOLEvent(Enum<?> type, String category, String comment) {
        super(type, category, comment);
    }
}
