/*
 * Stand-in for Google Play services' checked exception
 * com.google.android.gms.common.GooglePlayServicesNotAvailableException (thrown by
 * ProviderInstaller.installIfNeeded).
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
