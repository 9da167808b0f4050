/*
 * Lazily created singleton that reports fixed version strings and looks for an su binary at seven
 * fixed paths. It also holds two fields of session state, a payment-tracked flag and the last
 * back-press time, which callers set and read through plain accessors without locking.
 */
package in.dortarix.godel.util;

import java.io.File;

/** The browser library's versions and the state of the current payment session. */
public class SessionInfo {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};
    private static SessionInfo instance;

    private boolean paymentTracked = false;
    /**
     * Zero until a press is stored; the browser tests store times based on
     * System.currentTimeMillis here.
     */
    private long lastBackPressTime = 0;

    public static synchronized SessionInfo getInstance() {
        if (instance == null) {
            instance = new SessionInfo();
        }
        return instance;
    }

    public String getGodelVersion() {
        return "1.0.0";
    }

    public String getGodelBuildVersion() {
        return "1";
    }

    public String getGodelRemotesVersion() {
        return "1.0.0";
    }

    /** True when an su binary stands on the device. */
    public boolean isRooted() {
        // Returns true at the first listed path that exists; with none present the result is
        // false.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public void setPaymentTracked(boolean paymentTracked) {
        this.paymentTracked = paymentTracked;
    }

    public long getLastBackPressTime() {
        return lastBackPressTime;
    }

    public void setLastBackPressTime(long lastBackPressTime) {
        this.lastBackPressTime = lastBackPressTime;
    }
}
