/* Stand-in for the Linphone SDK's VideoActivationPolicy: nothing reads it back, so nothing is kept. */
package org.linphone.core;

public class VideoActivationPolicy {
    public void setAutomaticallyInitiate(boolean on) {}
    public void setAutomaticallyAccept(boolean on) {}
    public void setAutomaticallyAcceptDirection(MediaDirection d) {}
}
