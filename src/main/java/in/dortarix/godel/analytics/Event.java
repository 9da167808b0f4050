/*
 * Holds four string fields and a creation time, and each setter returns the same Event, e.g. new
 * Event().setCategory(Event.Category.GODEL).setAction(Event.Action.INFO); fields never set stay
 * null.
 */
package in.dortarix.godel.analytics;

import java.util.Date;

/** One analytics event, built with chained setters and queued by GodelTracker.trackEvent. */
public class Event {

    public static class Category {
        public static final String GODEL = "godel";
        public static final String CONFIG = "config";
    }

    public static class Action {
        public static final String INFO = "info";
        public static final String CLICK = "click";
    }

    /**
     * Fixed when the Event is constructed, not when its fields are set or when it is sent.
     */
    public Date timestamp = new Date();
    public String category;
    public String action;
    public String label;
    public String value;

    public Event setCategory(String category) {
        this.category = category;
        return this;
    }

    public Event setAction(String action) {
        this.action = action;
        return this;
    }

    public Event setLabel(String label) {
        this.label = label;
        return this;
    }

    public Event setValue(String value) {
        this.value = value;
        return this;
    }
}
