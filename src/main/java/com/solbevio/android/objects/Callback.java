/*
 * Two-outcome listener whose success and failure handlers each take any number of untyped values.
 */
package com.solbevio.android.objects;

public interface Callback {
    void handleSuccess(Object... payload);

    void handleFail(Object... payload);
}
