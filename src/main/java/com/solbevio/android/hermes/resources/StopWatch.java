/*
 * Measures milliseconds since start(); a startTime of -1 means stopped, so getTime then returns 0,
 * and stop() discards the measurement rather than freezing it.
 */
package com.solbevio.android.hermes.resources;

/**
 * Utility class to measure elapsed time
 */
public class StopWatch {

    private long startTime = -1;

    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    public void stop() {
        this.startTime = -1;
    }
    
    public boolean isStarted() {
    	return this.startTime > -1;
    }

    public long getTime() {
        if (this.startTime < 0) {
            return 0;
        }

        long endTime = System.currentTimeMillis();
        return endTime - startTime;
    }

}
