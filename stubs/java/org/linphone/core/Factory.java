/* Stand-in for the Linphone SDK's Factory: builds cores, sip: addresses and the small parameter objects. */
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.linphone.core.tools.AndroidPlatformHelper;

public class Factory {
    static final Factory ONE = new Factory();
    static final Pattern SIP = Pattern.compile("(sip:(?:[^@;\\s]+@)?([\\w.-]+)(?::\\d+)?)(;\\S*)?");
    public static Factory instance() { return ONE; }
    public void setDebugMode(boolean on, String tag) {}
    public Core createCore(Object config, Object factoryConfig, Object context) { new AndroidPlatformHelper(); return new Core(); }
    public VideoActivationPolicy createVideoActivationPolicy() { return new VideoActivationPolicy(); }
    public AuthInfo createAuthInfo(String user, String authUser, String password, String ha1, String realm, String domain) { return new AuthInfo(); }
    /* A sip: URI with a host (user, port and ;params optional); null for anything else. */
    public Address createAddress(String text) {
        Matcher m = SIP.matcher(text == null ? "" : text);
        return m.matches() ? new Address(m.group(1), m.group(2)) : null;
    }
}
