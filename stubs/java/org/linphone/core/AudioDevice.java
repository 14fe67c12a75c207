/* Stand-in for the Linphone SDK's AudioDevice: one device with a single capability. */
package org.linphone.core;

public class AudioDevice {
    public enum Type { Microphone, Earpiece, Speaker, Headset, Headphones, GenericUsb }
    public enum Capabilities { CapabilityRecord, CapabilityPlay }
    final Type type; final Capabilities capability;
    AudioDevice(Type t, Capabilities c) { type = t; capability = c; }
    public String getId() { return type.name().toLowerCase(); }
    public String getDeviceName() { return type.name(); }
    public Type getType() { return type; }
    public boolean hasCapability(Capabilities c) { return c == capability; }
}
