package com.solbevio.android.hermes.application;

import com.solbevio.android.hermes.basicservices.frame.Frame;
import com.solbevio.android.hermes.diagnostics.structs.SupportedCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide exchange between the basic services and the connection. It holds the outgoing
 * frames that the connection's write thread sends, the session flag, the keyed listeners that
 * receive diagnostics frames, and the supported diagnostics commands. It runs nothing itself.
 */
public final class HermesQueue {

	public interface OnReceivedListener {
		void onReceived(Frame frame);
	}

	private static final HermesQueue sSharedInstance = new HermesQueue();

	private final ConcurrentLinkedQueue<Frame> mToSend = new ConcurrentLinkedQueue<>();
	private final HashMap<Integer, OnReceivedListener> mOnReceivedListeners = new HashMap<>();
	private final List<SupportedCommand> mSupportedCommands = new ArrayList<>();

	/**
	 * Starts closed, so an EEPROM operation before any session opens a full USB session instead of
	 * taking the diagnostics path.
	 */
	private volatile boolean mIsClosed = true;

	private HermesQueue() {
	}

	public static HermesQueue getSharedInstance() {
		return sSharedInstance;
	}

	//region session flag

	public boolean isClosed() {
		return mIsClosed;
	}

	public void setIsClosed(boolean isClosed) {
		mIsClosed = isClosed;
	}

	//endregion

	//region outgoing frames

	public void pushToSend(Frame frame) {
		mToSend.add(frame);
	}

	/**
	 * Oldest frame first; null when nothing is waiting.
	 */
	public Frame popToSend() {
		return mToSend.poll();
	}

	public int sizeToSend() {
		return mToSend.size();
	}

	//endregion

	//region received frames

	/**
	 * A listener added under a key already in use replaces the earlier one.
	 */
	public void addOnReceivedListener(int key, OnReceivedListener listener) {
		synchronized (mOnReceivedListeners) {
			mOnReceivedListeners.put(key, listener);
		}
	}

	public void removeOnReceivedListener(int key) {
		synchronized (mOnReceivedListeners) {
			mOnReceivedListeners.remove(key);
		}
	}

	/**
	 * Hands the frame to the listeners registered when the call starts. Listeners may remove or
	 * re-add themselves while being called; one re-added during this call waits for the next frame.
	 */
	public void pushReceived(Frame frame) {
		List<OnReceivedListener> listeners;
		synchronized (mOnReceivedListeners) {
			listeners = new ArrayList<>(mOnReceivedListeners.values());
		}
		for (OnReceivedListener listener : listeners) {
			listener.onReceived(frame);
		}
	}

	//endregion

	//region supported commands

	public void addSupportedCommand(SupportedCommand supportedCommand) {
		synchronized (mSupportedCommands) {
			mSupportedCommands.add(supportedCommand);
		}
	}

	public void clearSupportedCommands() {
		synchronized (mSupportedCommands) {
			mSupportedCommands.clear();
		}
	}

	//endregion
}
