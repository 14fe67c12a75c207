/* Stand-in for the Linphone SDK's AccountParams: keeps what registration reads (server, register flag). */
package org.linphone.core;

public class AccountParams {
    Address server; boolean register;
    public void setIdentityAddress(Address a) {}
    public void setServerAddress(Address a) { server = a; }
    public void setRegisterEnabled(boolean on) { register = on; }
    public void setExpires(int seconds) {}
    public void setPushNotificationAllowed(boolean on) {}
    public void setAvpfMode(AVPFMode m) {}
    public void setRoutesAddresses(Address[] routes) {}
    public void setNatPolicy(NatPolicy n) {}
}
