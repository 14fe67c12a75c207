/* Stand-in for the Linphone SDK's Config: nothing reads the settings back, so none are kept. */
package org.linphone.core;

public class Config {
    public void setInt(String section, String key, int value) {}
}
