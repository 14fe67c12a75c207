/* Stand-in for the Linphone SDK's CoreListenerStub: the callbacks Core.iterate() makes. */
package org.linphone.core;

/**
 * The SDK's class has many more callbacks than these.
 */
public class CoreListenerStub {
    public void onAudioDevicesListUpdated(Core core) {}
    public void onAudioDeviceChanged(Core core, AudioDevice device) {}
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    public void onCallStatsUpdated(Core core, Call call, CallStats stats) {}
}
