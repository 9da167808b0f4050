/*
 * Groups string constants in nested classes.
 */
package in.dortarix.godel.core;

public class Constants {

    /** Names of the DortarixBrowserFragment actions that FnInvokerThread calls. */
    public static class AcsInterfaceConstants {
        public static final String CHANGE_UBER_VISIBILITY = "changeUberVisibility";
        public static final String SET_JAVASCRIPT_TO_OPEN_WINDOWS = "setJavascriptToOpenWindows";
        /**
         * Unlike the other two actions, which take one String, gkUndefinedBp takes none, so its
         * args array must be empty.
         */
        public static final String GK_UNDEFINED_BP = "gkUndefinedBp";
    }
}
