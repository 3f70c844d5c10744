/*
 * Gives every caller one lazily created shared instance and its TicToc timer.
 */
package com.solbevio.android.hermes.resources;

/**
 * Helps debugging
 */
public class Debug {
    
	private static Debug mInstance = null;
	public TicToc mTicToc = new TicToc();
	
	public static Debug getSharedInstance() {
		if (mInstance == null) {
			mInstance = new Debug();
		}

		return mInstance;
   }
   
}
