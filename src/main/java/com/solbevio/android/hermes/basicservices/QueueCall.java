/*
 * One queued step; executeError passes its failure in as params.
 */
package com.solbevio.android.hermes.basicservices;

public abstract class QueueCall {
    public abstract void execute(Object... params);
}
