/* Stand-in for the Linphone SDK's ErrorInfo: only local failures happen here, so no SIP code or phrase. */
package org.linphone.core;

public class ErrorInfo {
    final Reason reason;
    ErrorInfo(Reason r) { reason = r; }
    public Reason getReason() { return reason; }
    public int getProtocolCode() { return 0; }
    public String getPhrase() { return null; }
}
