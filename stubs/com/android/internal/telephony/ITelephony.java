/*
 * Compile-time stand-in for the framework's hidden ITelephony interface, with the one member that the
 * app calls. The android-all jar that this build compiles against holds ITelephony without endCall();
 * on a phone, and under Robolectric, the framework's own interface is the one that loads.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
