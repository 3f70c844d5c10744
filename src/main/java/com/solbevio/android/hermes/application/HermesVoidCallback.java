package com.solbevio.android.hermes.application;

/**
 * Outcome of a step that carries no data, such as one diagnostics EEPROM page read.
 */
public interface HermesVoidCallback {

	void handleSuccess();

	void handleFail();
}
