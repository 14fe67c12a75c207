/* Stand-in for the Linphone SDK's NatPolicy: no network here, so nothing is kept. */
package org.linphone.core;

public class NatPolicy {
    public void setStunServer(String server) {}
    public void setStunEnabled(boolean on) {}
    public void setIceEnabled(boolean on) {}
}
