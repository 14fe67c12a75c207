/* Stand-in for the Linphone SDK's AuthInfo: the far end asks no credentials, so nothing is kept. */
package org.linphone.core;

public class AuthInfo {}
