/* Stand-in for the Linphone SDK's AndroidPlatformHelper: one per created core; keeps the service flags. */
package org.linphone.core.tools;

public class AndroidPlatformHelper {
    static AndroidPlatformHelper current;
    public boolean serviceRunning, serviceRunningAsForeground;
    public AndroidPlatformHelper() { current = this; }
    public static boolean isReady() { return current != null; }
    public static AndroidPlatformHelper instance() { return current; }
    public void setServiceRunning(boolean on) { serviceRunning = on; }
    public void setServiceRunningAsForeground(boolean on) { serviceRunningAsForeground = on; }
}
