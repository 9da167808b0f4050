/*
 * Finds a method by name and argument count through reflection, assuming every parameter is a
 * String, and runs it on whatever thread runs this Runnable; any failure is only logged.
 */
package in.dortarix.godel.core;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.util.DortarixLogger;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Calls the browser fragment's public action of the given name with String arguments. */
public class FnInvokerThread implements Runnable {

    private static final String TAG = "in.dortarix.godel.core.FnInvokerThread";
    private final DortarixBrowserFragment fragment;
    private final String functionName;
    private final String[] args;

    public FnInvokerThread(DortarixBrowserFragment fragment, String functionName, String[] args) {
        this.fragment = fragment;
        this.functionName = functionName;
        this.args = args;
    }

    @Override
    public void run() {
        try {
            // getMethod finds only public methods with exactly args.length String parameters, e.g.
            // changeUberVisibility with one argument, or gkUndefinedBp with an empty array.
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method method = fragment.getClass().getMethod(functionName, types);
            method.invoke(fragment, (Object[]) args);
        } catch (Exception e) {
            // Covers a missing method, a null args array and exceptions from the action itself,
            // which arrive wrapped in InvocationTargetException.
            DortarixLogger.logException(TAG, "Could not call " + functionName, e);
        }
    }
}
