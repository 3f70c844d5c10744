/*
 * Times a span in milliseconds from tic() and collects text notes; tic() both restarts the clock
 * and clears the notes. Before any tic(), toc() measures from zero and so returns the current time
 * in milliseconds.
 */
package com.solbevio.android.hermes.resources;

/**
 * Measures elapsed time for debugging
 */
public class TicToc {

    private long mTimeStamp = 0;
    private String mTimeStampsString = "";

    public TicToc() {
        mTimeStamp = 0;
        mTimeStampsString = "";
    }

    public void tic() {
        mTimeStamp = System.currentTimeMillis();
        mTimeStampsString = "";
    }

    public long toc() {
        return System.currentTimeMillis() - mTimeStamp;
    }

    public void toc(String str) {
        // do nothing currently...
    }

    public void addString(String msg) {
        mTimeStampsString += msg;
    }

    public String getString() {
        return mTimeStampsString;
    }
}
