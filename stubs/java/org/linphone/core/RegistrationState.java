/* Stand-in for the Linphone SDK's RegistrationState (only what eCodecIP uses). */
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Failed }
