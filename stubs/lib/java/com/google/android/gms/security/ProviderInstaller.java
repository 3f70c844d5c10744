/*
 * Stand-in for Google Play services' com.google.android.gms.security.ProviderInstaller. There is
 * no Play services here: the platform's own security provider stays in use, so there is nothing
 * to install.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        // The platform's provider is kept as it is.
    }
}
