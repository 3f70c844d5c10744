/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager (sign-in service): the login
 * stand-in hands its result to the registered callback at once, so no result comes back through
 * an activity and onActivityResult has nothing to hand on.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** @return whether the result belonged to a Facebook login */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
