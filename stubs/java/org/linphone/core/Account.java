/* Stand-in for the Linphone SDK's Account: its registration steps are advanced by Core.iterate(). */
package org.linphone.core;

public class Account {
    final AccountParams params; final long ptr = ++Core.pointers;
    RegistrationState state = RegistrationState.None; ErrorInfo error; int pending;
    Account(AccountParams p) { params = p; }
    public long getNativePointer() { return ptr; }
    public RegistrationState getState() { return state; }
    public ErrorInfo getErrorInfo() { return error; }
}
