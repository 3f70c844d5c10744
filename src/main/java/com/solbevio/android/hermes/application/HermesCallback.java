package com.solbevio.android.hermes.application;

import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.UserMessageException;

import java.util.List;

/**
 * Result of one Hermes operation or connection step. It may be answered on any thread.
 */
public interface HermesCallback {

	/**
	 * Connections pass an empty list. Hermes passes the live device list of its basic services.
	 */
	void handleSuccess(List<HermesDevice> devices);

	void handleFail(UserMessageException e);
}
