/*
 * Runs detection, flashing and EEPROM read and write operations by building a BasicServicesQueue
 * of steps for each operation and starting it with executeNext. Each public method stores the
 * connection, the callback and, for flashes, the progress dialog in fields. A private builder then
 * creates a services object (UsbBasicServices, or DemoBasicServices in the demo builders) and
 * queues session, transfer and teardown steps. Inner QueueCall classes close the queues: the
 * Finish variants pass a device list to HermesCallback.handleSuccess, HermesError closes the
 * session and calls handleFail, and the two verify classes inspect the first reported device and
 * then either start follow-up queues or report errors. These inner calls read mCallback and
 * mBasicServices when they run, so starting a new operation before the previous one ends redirects
 * the earlier one's results.
 */
package com.solbevio.android.hermes.application;

import android.app.ProgressDialog;

import com.solbevio.android.R;
import com.solbevio.android.common.AdsLogger;
import com.solbevio.android.hermes.basicservices.BasicServices;
import com.solbevio.android.hermes.basicservices.BasicServicesQueue;
import com.solbevio.android.hermes.basicservices.DemoBasicServices;
import com.solbevio.android.hermes.basicservices.QueueCall;
import com.solbevio.android.hermes.basicservices.UsbBasicServices;
import com.solbevio.android.hermes.connection.Connection;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.CableUpdateUserMessageException;
import com.solbevio.android.hermes.resources.DiagUserMessageException;
import com.solbevio.android.hermes.resources.FlashUtils;
import com.solbevio.android.hermes.resources.UserMessageException;

import java.util.ArrayList;
import java.util.HashMap;

public class Hermes {

	//region private properties

	private HermesCallback mCallback = null;
	/**
	 * Stored by every public entry point and passed to each new services object a builder creates;
	 * no method here opens or closes it directly.
	 */
	private Connection mConnection = null;
	/**
	 * Only the four flash entry points set this, and other entry points leave the dialog an
	 * earlier flash stored. The builders pass it into the flash step while the queue is built, so
	 * it has to be set before the builder runs, which each flash entry point does.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Most builders replace this with a new services object. detectDeviceIn_BootloaderModeUsb,
	 * finishBootloaderModeDetection, detectExtension and detectDeviceIn_DiagnosticsModeUsb reuse
	 * the current one, so they continue with the session and device list of whatever ran before
	 * them.
	 */
	private BasicServices mBasicServices = null;

	//endregion
	
	//region init
	
	public void detectDevice(Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		// The queue built here ends in VerifyIfExtension, which looks at the first reported device
		// and either continues into detectExtension or reports an error.
		detectDeviceUsb();
	}

	public void detectCompuThroughBlade(Integer commandDelay, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		detectCompuThroughBladeUsb(commandDelay);
	}

	public void getCableSerialAndBootloaderVersion(Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		getCableSerialAndBootloaderVersionUsb();
	}

	public void detectDeviceIn_BootloaderMode(Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		// detectDeviceIn_BootloaderModeUsb creates no services object, so this entry point depends
		// on an mBasicServices left by an earlier operation on the same Hermes instance; the
		// connection passed here is only stored.
		detectDeviceIn_BootloaderModeUsb();
	}

	/**
	 * speed goes to changeSpeed and blockSize goes to FlashUtils.extractFlashPages. A null Integer
	 * in either throws while the queue is being built.
	 */
	public void flashDevice(byte[] patchData, Integer speed, Integer blockSize, HashMap<Integer, byte[]> eepromPages, ProgressDialog progressDialog, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		mProgressDialog = progressDialog;
		// FlashUtils extracts the Ctr, the pages and the Mac from patchData inside flashDeviceUsb
		// while the queue is being built, before any queued step runs.
		flashDeviceUsb(patchData, speed, blockSize, eepromPages);
	}

	public void flashExtension(byte[] patchData, Integer speed, Integer blockSize, ProgressDialog progressDialog, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		mProgressDialog = progressDialog;
		flashExtensionUsb(patchData, speed, blockSize);
	}

	public void flashCableWithFirmware(byte[] patchData, Integer blockSize, ProgressDialog progressDialog, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		mProgressDialog = progressDialog;
		// blockSize only sizes the flash pages; this flow takes no speed and changes no packet
		// size.
		flashWeblinkCableUsb(patchData, blockSize);
	}

	public void flashCompuThroughBlade(byte[] patchData, Integer delayBeforeFlash, Integer delayAfterFlash, Integer delayToReconnect, Integer waitingDelayAfterROdataBlock, ProgressDialog progressDialog, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		mProgressDialog = progressDialog;
		flashCompuThroughBladeUsb(patchData, delayBeforeFlash, delayAfterFlash, delayToReconnect, waitingDelayAfterROdataBlock);
	}

	public void writeEepromPagesDevice(Integer speed, HashMap<Integer, byte[]> pages, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		// Whether a full session is opened around the write depends on the shared HermesQueue
		// state, as checked in writeEepromPagesDeviceUsb.
		writeEepromPagesDeviceUsb(speed, pages);
	}

	public void writeEepromPagesCompuThroughBlade(ArrayList<byte[]> pages, Integer delayBeforeCommand, Integer delayAfterCommand, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		writeEepromPagesCompuThroughBladeUsb(pages, delayBeforeCommand, delayAfterCommand);
	}

	public void readEepromPagesDevice(byte[] pages, Connection connection, HermesCallback callback) {
		mConnection = connection;
		mCallback = callback;
		readEepromPagesDeviceUsb(pages);
	}
	
	//endregion

	//region USB

	private void detectDeviceUsb() {
		AdsLogger.i("detectDeviceUsb");

		// Each detection starts from a new services object instead of reusing the one from an
		// earlier operation.
		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		// openSession, jumpToFirmware, closeSessionIfJumping and a second openSession form the
		// opening that most flows share, so connect and later steps run in the session opened
		// after the jump step.
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		// VerifyIfExtension reads mBasicServices.getDevices() and uses the first entry's cable
		// version and status to choose the next step.
		queue.add(new VerifyIfExtension());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void detectDeviceDemo() {
		AdsLogger.i("detectDeviceDemo");

		// Unlike the USB detection, this queues diagnostics and startDiagnostics in place of jump
		// and connect. It uses HermesDemoError, which reports a failure without closing the
		// session.
		mBasicServices = new DemoBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.diagnostics());
		queue.add(mBasicServices.startDiagnostics());
		queue.add(new FinishDemoModeDetection());
		queue.add(new HermesDemoError());
		queue.executeNext();
	}

	private void detectCompuThroughBladeUsb(Integer commandDelay) {
		AdsLogger.i("detectCompuThroughBladeUsb");

		byte[] buffer = new byte[256];
		// buffer holds each value from 0 through 255 once, in order, and is passed to
		// readEepromPagesCompu.
		for (int i=0;i<256;i++) buffer[i] = (byte)i;

		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		// BYTE_DELAY_FOR_COMPU takes the place of the fixed 20 that flashDeviceUsb sets.
		queue.add(mBasicServices.setByteDelay(HermesDevice.BYTE_DELAY_FOR_COMPU));
		// The reset opcode goes out at packet size 1, then size 0 is set for the keep-alive and
		// delay steps; flashCompuThroughBladeUsb follows the same pattern.
		queue.add(mBasicServices.changePacketSize(1));
		queue.add(mBasicServices.send(BasicServices.OPCODE_RESET_COMPU));
		queue.add(mBasicServices.changePacketSize(0));
		queue.add(mBasicServices.keepWmAlive());
		// commandDelay is split into two waits, with keepWmAlive before, between and after them.
		// For 3000 each wait is 1500; for 3001 each wait is still 1500 because integer division
		// drops the remainder. A null commandDelay throws while the queue is being built.
		queue.add(mBasicServices.delay(commandDelay / 2));
		queue.add(mBasicServices.keepWmAlive());
		queue.add(mBasicServices.delay(commandDelay / 2));
		queue.add(mBasicServices.keepWmAlive());
		// Packet size 2 is set before the read, and FinishReadEepromPages passes
		// mBasicServices.getDevices() to the callback.
		queue.add(mBasicServices.changePacketSize(2));
		queue.add(mBasicServices.readEepromPagesCompu(buffer));
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());

		queue.add(new FinishReadEepromPages());
		queue.add(new HermesError());

		queue.executeNext();
	}

	private void getCableSerialAndBootloaderVersionUsb() {
		AdsLogger.i("getCableSerialAndBootloaderVersionUsb");

		// The pages array has a single entry of 0.
		byte[] buffer = new byte[1];
		buffer[0] = 0;

		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		// Unlike the firmware flows, this one jumps to the bootloader and then reads the
		// bootloader version and unlocks before the EEPROM read; no connect step is queued.
		queue.add(mBasicServices.jumpToBootloader());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());

		queue.add(mBasicServices.getBootloaderVersion());
		queue.add(mBasicServices.unlock());
		queue.add(mBasicServices.readEepromPages(buffer));
		queue.add(mBasicServices.closeSession());

		queue.add(new FinishGetCableSerialAndBootloaderVersion());
		queue.add(new HermesError());
		queue.executeNext();
	}

	/**
	 * Works only on the current services object: it disconnects and closes the session left by the
	 * preceding flow, then reports the device list.
	 */
	private void finishBootloaderModeDetection() {
		AdsLogger.i("detectDeviceIn_BootloaderModeUsb");

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());
		queue.add(new FinishBootloaderModeDetection());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void detectDeviceIn_BootloaderModeUsb() {
		AdsLogger.i("detectDeviceIn_BootloaderModeUsb");

		// VerifyDiagStatusAndCableVersion calls this to retry. Because the queue ends in
		// VerifyIfExtension rather than the diagnostics check, a retry is judged by the extension
		// check's status table.
		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.connect());
		queue.add(new VerifyIfExtension());
		queue.add(new HermesError());
		queue.executeNext();
	}

	/**
	 * Reached from VerifyIfExtension on status 0, and it continues on the same services object and
	 * session without opening a new one.
	 */
	private void detectExtension(HermesDevice hermesDevice) {

		AdsLogger.i("detectExtension");

		BasicServicesQueue queue = mBasicServices.createQueue();

		// With no extensions only the teardown is queued, and the caller still gets the device
		// list through FinishBootloaderModeDetection.
		if (hermesDevice.getNumberOfExtensions() > 0) {

			// Framed mode is enabled at packet size 1, then the packet size is changed before each
			// extension request: 9 for the bootloader version and 24 for the serial number. Only
			// extension number 1 is queried, whatever getNumberOfExtensions returns.
			queue.add(mBasicServices.changePacketSize(1));
			queue.add(mBasicServices.enableFramedMode());
			queue.add(mBasicServices.changePacketSize(9));
			queue.add(mBasicServices.getExtensionBootloaderVersion(1));
			queue.add(mBasicServices.changePacketSize(24));
			queue.add(mBasicServices.readExtensionSerialNumber(1));
		}

		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());

		queue.add(new FinishBootloaderModeDetection());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void detectDeviceIn_BootloaderModeDemo() {
		AdsLogger.i("detectDeviceIn_BootloaderModeDemo");

		// Unlike detectDeviceIn_BootloaderModeUsb, this demo version creates its own services
		// object and runs the full opening, then tears down without any status check.
		mBasicServices = new DemoBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());
		queue.add(new FinishBootloaderModeDetection());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void detectDeviceIn_DiagnosticsModeUsb() {
		AdsLogger.i("detectDeviceIn_DiagnosticsModeUsb");

		BasicServicesQueue queue = mBasicServices.createQueue();
		// No session is opened here, so startDiagnostics runs at packet size 255 on whatever
		// session the current mBasicServices holds.
		queue.add(mBasicServices.changePacketSize(255));
		queue.add(mBasicServices.startDiagnostics());
		queue.add(new FinishDiagnosticsModeDetection());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void flashDeviceUsb(byte[] hexData, Integer speed, Integer blockSize, HashMap<Integer, byte[]> eepromPages) {

		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		// Byte delay 20 and the requested speed are set before the EEPROM pages are written at
		// packet size 1, so eepromPages reaches the device before the new firmware does.
		queue.add(mBasicServices.setByteDelay(20));
		queue.add(mBasicServices.changeSpeed(speed));
		queue.add(mBasicServices.changePacketSize(1));
		queue.add(mBasicServices.writeEepromPages(eepromPages));
		// sendCtr is sent at packet size 1 and the pages at size 2, and sendMac follows the pages
		// with no further size change.
		queue.add(mBasicServices.sendCtr(FlashUtils.extractCtr(hexData)));
		queue.add(mBasicServices.changePacketSize(2));
		queue.add(mBasicServices.flashFirmware(FlashUtils.extractFlashPages(hexData, blockSize), mProgressDialog));
		queue.add(mBasicServices.sendMac(FlashUtils.extractMac(hexData)));
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());
		// Finish passes an empty list to handleSuccess instead of mBasicServices.getDevices().
		queue.add(new Finish());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void flashExtensionUsb(byte[] hexData, Integer speed, Integer blockSize) {

		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		// This flow sets a byte delay of 2, where the device and blade flows use 20.
		// changeSpeed(speed) follows it either way.
		queue.add(mBasicServices.setByteDelay(2));
		queue.add(mBasicServices.changeSpeed(speed));
		queue.add(mBasicServices.changePacketSize(1));
		// Framed mode is enabled at size 1, then size 8 is used for sendExtensionCtr and size 9
		// for the pages, the same size detectExtension uses for the extension bootloader version.
		queue.add(mBasicServices.enableFramedMode());
		queue.add(mBasicServices.changePacketSize(8));
		queue.add(mBasicServices.sendExtensionCtr(FlashUtils.extractCtr(hexData)));
		queue.add(mBasicServices.changePacketSize(9));
		queue.add(mBasicServices.flashExtensionFirmware(FlashUtils.extractFlashPages(hexData, blockSize), mProgressDialog));
		queue.add(mBasicServices.sendExtensionMac(FlashUtils.extractMac(hexData)));
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());
		queue.add(new Finish());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void flashDeviceDemo(byte[] hexData, Integer speed, Integer blockSize, HashMap<Integer, byte[]> eepromPages) {
		
		// Differs from flashDeviceUsb in having no setByteDelay step and no EEPROM write step
		// before sendCtr.
		mBasicServices = new DemoBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		queue.add(mBasicServices.changeSpeed(speed));
		queue.add(mBasicServices.changePacketSize(1));
		queue.add(mBasicServices.sendCtr(FlashUtils.extractCtr(hexData)));
		queue.add(mBasicServices.changePacketSize(2));
		queue.add(mBasicServices.flashFirmware(FlashUtils.extractFlashPages(hexData, blockSize), mProgressDialog));
		queue.add(mBasicServices.sendMac(FlashUtils.extractMac(hexData)));
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());
		queue.add(new Finish());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void flashWeblinkCableUsb(byte[] hexData, Integer blockSize) {

		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		// After jumpToBootloader, the version read and unlock come before the Ctr, the pages and
		// the Mac. The flow ends with jumpToFirmware ahead of closeSession, and it sets no byte
		// delay, speed or packet size.
		queue.add(mBasicServices.jumpToBootloader());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());

		queue.add(mBasicServices.getBootloaderVersion());
		queue.add(mBasicServices.unlock());

		queue.add(mBasicServices.sendCtr(FlashUtils.extractCtr(hexData)));
		queue.add(mBasicServices.flashFirmware(FlashUtils.extractFlashPages(hexData, blockSize), mProgressDialog));
		queue.add(mBasicServices.sendMac(FlashUtils.extractMac(hexData)));

		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSession());
		queue.add(new Finish());
		queue.add(new HermesError());
		queue.executeNext();
	}

	/**
	 * Flashes through the blade. 0x0B is sent at packet size 1, then delayBeforeFlash is waited
	 * out, then 0x0D and a wait of 20 come before the compu pages. After flashing, four waits of
	 * 1000, each followed by keepWmAlive, hold the link for 4000 before delayAfterFlash, the
	 * disconnect and a fixed 500 wait. For example, with delayAfterFlash 2000,
	 * delayToReconnect 3000 and waitingDelayAfterROdataBlock 1000, the queued waits after the
	 * pages add up to 4000 + 2000 + 500 + 3000 + 1000 = 10500.
	 */
	private void flashCompuThroughBladeUsb(byte[] hexData, Integer delayBeforeFlash, Integer delayAfterFlash, Integer delayToReconnect, Integer waitingDelayAfterROdataBlock) {

		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		queue.add(mBasicServices.setByteDelay(HermesDevice.BYTE_DELAY_FOR_COMPU));
		queue.add(mBasicServices.changePacketSize(1));
		queue.add(mBasicServices.send(BasicServices.OPCODE_RESET_COMPU));
		queue.add(mBasicServices.changePacketSize(0));
		// delayBeforeFlash separates the reset opcode from OPCODE_COMPU_0D. The packet size is 0
		// during the wait and goes back to 1 for the second opcode.
		queue.add(mBasicServices.delay(delayBeforeFlash));
		queue.add(mBasicServices.changePacketSize(1));
		queue.add(mBasicServices.send(BasicServices.OPCODE_COMPU_0D));
		queue.add(mBasicServices.delay(20));

		// The compu pages come from extractCompuFlashPages, which takes no block size, unlike
		// extractFlashPages in the other flash flows.
		queue.add(mBasicServices.flashCompu(FlashUtils.extractCompuFlashPages(hexData), mProgressDialog));
		queue.add(mBasicServices.changePacketSize(0));
		queue.add(mBasicServices.delay(1000));
		queue.add(mBasicServices.keepWmAlive());
		queue.add(mBasicServices.delay(1000));
		queue.add(mBasicServices.keepWmAlive());
		queue.add(mBasicServices.delay(1000));
		queue.add(mBasicServices.keepWmAlive());
		queue.add(mBasicServices.delay(1000));
		queue.add(mBasicServices.keepWmAlive());
		queue.add(mBasicServices.delay(delayAfterFlash));
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());
		queue.add(mBasicServices.delay(500));
		// A delayToReconnect of 0 or less skips the whole reconnect block,
		// waitingDelayAfterROdataBlock included. With 0 in place of 3000 in the javadoc example,
		// the waits after the pages total 4000 + 2000 + 500 = 6500. A null value throws while the
		// queue is being built.
		if (delayToReconnect > 0) {
			queue.add(mBasicServices.delay(delayToReconnect));
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.connect());
			queue.add(mBasicServices.delay(waitingDelayAfterROdataBlock));
			queue.add(mBasicServices.disconnect());
			queue.add(mBasicServices.closeSession());
		}
		queue.add(new Finish());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void writeEepromPagesCompuThroughBladeUsb(ArrayList<byte[]> pages, Integer delayBeforeCommand, Integer delayAfterCommand) {

		mBasicServices = new UsbBasicServices(mConnection);

		BasicServicesQueue queue = mBasicServices.createQueue();
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.jumpToFirmware());
		queue.add(mBasicServices.closeSessionIfJumping());
		queue.add(mBasicServices.openSession());
		queue.add(mBasicServices.connect());
		// Here packet size 1 is set before delayBeforeCommand, and BYTE_DELAY_FOR_COMPU is set
		// only after the reset opcode has been sent. The compu detection and flash flows set the
		// byte delay first.
		queue.add(mBasicServices.changePacketSize(1));
		queue.add(mBasicServices.delay(delayBeforeCommand));
		queue.add(mBasicServices.send(BasicServices.OPCODE_RESET_COMPU));
		queue.add(mBasicServices.setByteDelay(HermesDevice.BYTE_DELAY_FOR_COMPU));
		queue.add(mBasicServices.writeEepromPagesCompu(pages));
		queue.add(mBasicServices.delay(delayAfterCommand));
		queue.add(mBasicServices.disconnect());
		queue.add(mBasicServices.closeSession());
		queue.add(new Finish());
		queue.add(new HermesError());
		queue.executeNext();
	}

	private void writeEepromPagesDeviceUsb(Integer speed, HashMap<Integer, byte[]> eepromPages) {

		mBasicServices = new UsbBasicServices(mConnection);
		BasicServicesQueue queue = mBasicServices.createQueue();

		// The shared HermesQueue state chooses the path. When it reports closed, a full session is
		// opened and closed around writeEepromPages; otherwise only writeEepromPagesDiag is
		// queued, with no session, connect or speed steps. A new UsbBasicServices replaces
		// mBasicServices in both branches.
		if (HermesQueue.getSharedInstance().isClosed()) {
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.jumpToFirmware());
			queue.add(mBasicServices.closeSessionIfJumping());
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.connect());
			queue.add(mBasicServices.changeSpeed(speed));
			queue.add(mBasicServices.changePacketSize(1));
			queue.add(mBasicServices.writeEepromPages(eepromPages));
			queue.add(mBasicServices.disconnect());
			queue.add(mBasicServices.closeSession());
			queue.add(new Finish());
			queue.add(new HermesError());
		}
		else {
			queue.add(mBasicServices.writeEepromPagesDiag(eepromPages));
			queue.add(new Finish());
			queue.add(new HermesError());
		}
		queue.executeNext();
	}

	private void readEepromPagesDeviceUsb(byte[] pages) {

		mBasicServices = new UsbBasicServices(mConnection);
		BasicServicesQueue queue = mBasicServices.createQueue();

		if (HermesQueue.getSharedInstance().isClosed()) {
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.jumpToFirmware());
			queue.add(mBasicServices.closeSessionIfJumping());
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.connect());
			// Packet size 17 is set before the read, and in both branches FinishReadEepromPages
			// passes the new services object's device list to the callback.
			queue.add(mBasicServices.changePacketSize(17));
			queue.add(mBasicServices.readEepromPages(pages));
			queue.add(mBasicServices.disconnect());
			queue.add(mBasicServices.closeSession());
			queue.add(new FinishReadEepromPages());
			queue.add(new HermesError());
		}
		else {
			queue.add(mBasicServices.readEepromPagesDiag(pages));
			queue.add(new FinishReadEepromPages());
			queue.add(new HermesError());
		}
		queue.executeNext();
	}

	private void writeEepromPagesDeviceDemo(Integer speed, HashMap<Integer, byte[]> eepromPages) {

		// Mirrors writeEepromPagesDeviceUsb step for step, on DemoBasicServices.
		mBasicServices = new DemoBasicServices(mConnection);
		BasicServicesQueue queue = mBasicServices.createQueue();

		if (HermesQueue.getSharedInstance().isClosed()) {
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.jumpToFirmware());
			queue.add(mBasicServices.closeSessionIfJumping());
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.connect());
			queue.add(mBasicServices.changeSpeed(speed));
			queue.add(mBasicServices.changePacketSize(1));
			queue.add(mBasicServices.writeEepromPages(eepromPages));
			queue.add(mBasicServices.disconnect());
			queue.add(mBasicServices.closeSession());
			queue.add(new Finish());
			queue.add(new HermesError());
		}
		else {
			queue.add(mBasicServices.writeEepromPagesDiag(eepromPages));
			queue.add(new Finish());
			queue.add(new HermesError());
		}
		queue.executeNext();
	}

	private void readEepromPagesDeviceDemo(byte[] pages) {

		// Mirrors readEepromPagesDeviceUsb step for step, on DemoBasicServices.
		mBasicServices = new DemoBasicServices(mConnection);
		BasicServicesQueue queue = mBasicServices.createQueue();

		if (HermesQueue.getSharedInstance().isClosed()) {
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.jumpToFirmware());
			queue.add(mBasicServices.closeSessionIfJumping());
			queue.add(mBasicServices.openSession());
			queue.add(mBasicServices.connect());
			queue.add(mBasicServices.changePacketSize(17));
			queue.add(mBasicServices.readEepromPages(pages));
			queue.add(mBasicServices.disconnect());
			queue.add(mBasicServices.closeSession());
			queue.add(new FinishReadEepromPages());
			queue.add(new HermesError());
		}
		else {
			queue.add(mBasicServices.readEepromPagesDiag(pages));
			queue.add(new FinishReadEepromPages());
			queue.add(new HermesError());
		}
		queue.executeNext();
	}

	//endregion

	//region callbacks

	private class VerifyIfExtension extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("VerifyIfExtension");

			// An empty device list falls to the else branch below and is reported as no starter
			// detected.
			if (mBasicServices.getDevices().size() > 0) {

				AdsLogger.i("mBasicServices.getDevices().size()>0");

				// Only the first device is checked, and any further entries do not affect the
				// outcome.
				HermesDevice hermesDevice = mBasicServices.getDevices().get(0);

				// The cable version has to equal the string "8209" exactly. Any other value is
				// reported as a CableUpdateUserMessageException carrying the version read, and the
				// status is not looked at.
				if (hermesDevice.getCableVersion().equals("8209")) {
					AdsLogger.i("cable version good : " + hermesDevice.getStatus());
					switch (hermesDevice.getStatus()) {
						case 0:
							// Status 0 is the only case that continues; detectExtension builds and
							// starts a new queue on the same services object.
							detectExtension(hermesDevice);
							break;
						case 1:		//Starter not detected
							// Each remaining case calls HermesError directly with a message, so
							// the session is closed and handleFail is called from inside this
							// call.
							new HermesError().execute(new UserMessageException(R.string.error_no_starter_detected));
							break;
						case 2:		//Starter not compatible
							new HermesError().execute(new UserMessageException(R.string.error_starter_incompatible));
							break;
						case 3:		//Serial not working
							new HermesError().execute(new UserMessageException(R.string.error_usb_communication));
							break;
						case 4:		//Starter busy
							new HermesError().execute(new UserMessageException(R.string.error_starter_busy));
							break;
						case 5:		//Cable version not handled
							// The version passed here is always "8209", because this switch is
							// reached only after the outer check succeeds.
							new HermesError().execute(new CableUpdateUserMessageException(R.string.error_cable_version, hermesDevice.getCableVersion()));
							break;
						case 6:		//Serial invalid or wrong dongle
							new HermesError().execute(new UserMessageException(R.string.error_wrong_serial_connection));
							break;
						default:
							new HermesError().execute(new UserMessageException(R.string.error_usb_communication));
							break;
					}
				} else {
					AdsLogger.e("Wrong cable version. Read : " + hermesDevice.getCableVersion() + ", should be : 8209" );
					new HermesError().execute(new CableUpdateUserMessageException(R.string.error_cable_version, hermesDevice.getCableVersion()));

				}

			} else {
				AdsLogger.e("mBasicServices.getDevices().size()==0");
				new HermesError().execute(new UserMessageException(R.string.error_no_starter_detected));
			}
		}
	}

	private class VerifyDiagStatusAndCableVersion extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("VerifyDiagStatusAndCableVersion");

			if (mBasicServices.getDevices().size() > 0) {

				HermesDevice hermesDevice = mBasicServices.getDevices().get(0);

				// Status 5 lets a device through even when its cable version is not "8209". Such a
				// device reaches case 5 below instead of the wrong-version branch, and case 5
				// passes an empty version string.
				if (hermesDevice.getCableVersion().equals("8209") || hermesDevice.getStatus() == 5) {

					switch (hermesDevice.getStatus()) {
						case 0:		//Device ready: start diagnostics
							// Status 0 moves on to diagnostics on the same services object.
							detectDeviceIn_DiagnosticsModeUsb();
							break;
						case 1:		//Starter not detected
							new HermesError().execute(new UserMessageException(R.string.error_no_starter_detected));
							break;
						case 2:		//Starter not compatible
							new HermesError().execute(new UserMessageException(R.string.error_starter_incompatible));
							break;
						case 3:
							new HermesError().execute(new UserMessageException(R.string.error_usb_communication));
							break;
						case 4:		//Starter busy
							new HermesError().execute(new UserMessageException(R.string.error_starter_busy));
							break;
						case 5:		//Cable version not handled
							AdsLogger.e("device.getStatus() is 5!!!");
							new HermesError().execute(new CableUpdateUserMessageException(R.string.error_cable_version, ""));
							break;
						case 6:		//Serial invalid or wrong dongle
							new HermesError().execute(new UserMessageException(R.string.error_wrong_serial_connection));
							break;

						//Retry the detection
						case 7:
							// Statuses 7 and 8, like an empty device list below, restart through
							// detectDeviceIn_BootloaderModeUsb.
							detectDeviceIn_BootloaderModeUsb();
							break;
						case 8:
							detectDeviceIn_BootloaderModeUsb();
							break;

						//Remote starter activated
						case 9:
							// Statuses 9 to 13 pass a DiagUserMessageException. HermesError
							// forwards it to handleFail if it is a non-empty UserMessageException
							// and otherwise falls back to error_usb_communication.
							new HermesError().execute(new DiagUserMessageException(R.string.error_diagnostic_remote_started));
							break;

						//Alarm enabled
						case 10:
							new HermesError().execute(new DiagUserMessageException(R.string.error_diagnostic_alarm_enabled));
							break;

						//Valet mode
						case 11:
							new HermesError().execute(new DiagUserMessageException(R.string.error_diagnostic_valet_on));
							break;

						//Doors locked
						case 12:
							new HermesError().execute(new DiagUserMessageException(R.string.error_diagnostic_doors_locked));
							break;

						//Other diagnostic error
						case 13:
							new HermesError().execute(new DiagUserMessageException(R.string.error_diagnostic_other));
							break;
						default:
							new HermesError().execute(new UserMessageException(R.string.error_usb_communication));
							break;
					}

				} else {
					AdsLogger.e("Wrong cable version. Read : " + hermesDevice.getCableVersion() + ", should be : 8209" );
					new HermesError().execute(new CableUpdateUserMessageException(R.string.error_cable_version, hermesDevice.getCableVersion()));
				}

			} else {
				//No device reported: retry the detection
				detectDeviceIn_BootloaderModeUsb();
			}
		}
	}

	/**
	 * Ends the compu detection and the EEPROM read queues. A null callback makes it do nothing
	 * beyond logging.
	 */
	private class FinishReadEepromPages extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("FinishReadEepromPages");

			if (mCallback != null) {
				mCallback.handleSuccess(mBasicServices.getDevices());
			}
		}
	}

	/**
	 * Ends the queue built by detectDeviceIn_DiagnosticsModeUsb, passing the devices of the reused
	 * services object.
	 */
	private class FinishDiagnosticsModeDetection extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("FinishDiagnosticsModeDetection");

			if (mCallback != null) {
				mCallback.handleSuccess(mBasicServices.getDevices());
			}
		}
	}

	/**
	 * Ends the cable serial and bootloader version queue with the device list that its read steps
	 * ran against.
	 */
	private class FinishGetCableSerialAndBootloaderVersion extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("FinishGetCableSerialAndBootloaderVersion");

			if (mCallback != null) {
				mCallback.handleSuccess(mBasicServices.getDevices());
			}
		}
	}

	/**
	 * Shared ending of the bootloader-mode teardown, the extension detection and the demo
	 * bootloader detection.
	 */
	private class FinishBootloaderModeDetection extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("FinishBootloaderModeDetection");

			if (mCallback != null) {
				mCallback.handleSuccess(mBasicServices.getDevices());
			}
		}
	}

	/**
	 * Ends the demo detection queue with the demo services object's device list.
	 */
	private class FinishDemoModeDetection extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("Finish");

			if (mCallback != null) {
				mCallback.handleSuccess(mBasicServices.getDevices());
			}
		}
	}

	/**
	 * Used by every flash and EEPROM write flow, so callers of these flows receive an empty list
	 * on success, never device data.
	 */
	private class Finish extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.i("Finish");

			if (mCallback != null) {
				mCallback.handleSuccess(new ArrayList<HermesDevice>());
			}
		}
	}

	private class HermesError extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.e("HermesError");

			// A new closeSession call is executed directly, not queued, so the session is closed
			// before the callback hears of the failure.
			mBasicServices.closeSession().execute();

			// args[0] is used only when it is a UserMessageException whose isEmpty returns false.
			// Missing arguments, an empty message or any other type all become
			// error_usb_communication.
			if (args != null && args.length > 0 && args[0] instanceof UserMessageException) {

				UserMessageException userMessageException = (UserMessageException)args[0];

				if (!userMessageException.isEmpty()) {
					mCallback.handleFail(userMessageException);
				} else {
					mCallback.handleFail(new UserMessageException(R.string.error_usb_communication));
				}
			} else {
				mCallback.handleFail(new UserMessageException(R.string.error_usb_communication));
			}
		}
	}

	private class HermesDemoError extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.e("HermesDemoError");
			
			// Always reports error_usb_communication whatever arguments arrive, and closes no
			// session.
			mCallback.handleFail(new UserMessageException(R.string.error_usb_communication));
		}
	}

	private class HermesDebugError extends QueueCall {

		@Override
		public void execute(Object... args) {

			AdsLogger.e("HermesDebugError");

			// Builds a new queue on the current services object with sendDebug followed by two
			// HermesError calls, then starts it.
			BasicServicesQueue queue = mBasicServices.createQueue();
			queue.add(mBasicServices.sendDebug());
			queue.add(new HermesError());
			queue.add(new HermesError());
			queue.executeNext();
		}
	}

	//endregion
}
