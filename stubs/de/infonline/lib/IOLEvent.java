// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// the base of the SZM events, holding what an event says.
package de.infonline.lib;

/**
 * One measured event: its type, category and comment.
 */
public abstract class IOLEvent {
    public final Enum<?> type;
    public final String category;
    public final String comment;

    protected IOLEvent(Enum<?> type, String category, String comment) {
        this.type = type;
        this.category = category;
        this.comment = comment;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + type + ", " + category + ", " + comment;
    }
}
