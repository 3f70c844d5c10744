/*
 * Runs queued steps one at a time, always keeping the final step back as the handler that
 * executeError gives the failure to.
 */
package com.solbevio.android.hermes.basicservices;

import com.solbevio.android.hermes.resources.UserMessageException;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BasicServicesQueue extends ConcurrentLinkedQueue<QueueCall> {

    public void executeNext() {
        if (this.size() > 1) {
            this.remove().execute();
        }
    }

    public void executeError(UserMessageException error) {
        while (this.size() > 1) {
            this.remove();
        }

        // An empty queue ignores the error.
        if (this.size() == 1) {
            this.remove().execute(error);
        }
    }
}
