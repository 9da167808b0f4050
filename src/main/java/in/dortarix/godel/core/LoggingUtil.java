package in.dortarix.godel.core;

import in.dortarix.godel.analytics.Event;

/** Decides which event GodelTracker sends for a tracked one; null drops it. */
public class LoggingUtil {

    private static LoggingUtil instance;

    public static synchronized LoggingUtil getInstance() {
        if (instance == null) {
            instance = new LoggingUtil();
        }
        return instance;
    }

    public Event getLogEvent(Event event) {
        return event;
    }
}
