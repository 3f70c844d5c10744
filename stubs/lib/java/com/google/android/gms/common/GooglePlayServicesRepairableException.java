/*
 * Stand-in for Google Play services' checked exception
 * com.google.android.gms.common.GooglePlayServicesRepairableException (thrown by
 * ProviderInstaller.installIfNeeded).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
