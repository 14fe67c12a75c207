/* Stand-in for the Linphone SDK's Address: a parsed sip: URI (see Factory.createAddress). */
package org.linphone.core;

public class Address {
    final String uri, host;
    Address(String uri, String host) { this.uri = uri; this.host = host; }
    public String asStringUriOnly() { return uri; }
}
