package com.solbevio.android.hermes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solbevio.android.hermes.application.HermesQueue;
import com.solbevio.android.hermes.basicservices.BasicServicesQueue;
import com.solbevio.android.hermes.basicservices.QueueCall;
import com.solbevio.android.hermes.basicservices.UsbBasicServices;
import com.solbevio.android.hermes.basicservices.frame.Frame;
import com.solbevio.android.hermes.basicservices.frame.FullFrame;
import com.solbevio.android.hermes.connection.DemoConnection;
import com.solbevio.android.hermes.diagnostics.structs.DiagCommand;
import com.solbevio.android.hermes.diagnostics.structs.SupportedCommand;
import com.solbevio.android.hermes.resources.CrcUtils;
import com.solbevio.android.hermes.resources.UserMessageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules that every USB exchange rests on: frame encoding, the frame queue. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void fullFrameCarriesXmodemCrcAndRejectsACorruptOne() {
        byte[] bytes = new FullFrame(1, 0xFF, 0x29, new byte[] {0x02, 0x5C}).toByteArray();
        assertArrayEquals(new byte[] {1, 0, 4, (byte) 0xFF, 0x29, 0x02, 0x5C}, Arrays.copyOf(bytes, 7));
        FullFrame read = new FullFrame(bytes);
        assertTrue(read.isValid((byte) 0xFF, (byte) 0x29, 2));
        bytes[bytes.length - 1] ^= 1;
        assertFalse(new FullFrame(bytes).isValid());
    }

    @Test
    public void queueStartsClosedAndAListenerReaddedDuringDispatchWaitsForTheNextFrame() {
        HermesQueue queue = HermesQueue.getSharedInstance();
        assertTrue(queue.isClosed());
        assertNull(queue.popToSend());
        final List<Frame> seen = new ArrayList<>();
        final HermesQueue.OnReceivedListener[] listener = new HermesQueue.OnReceivedListener[1];
        listener[0] = new HermesQueue.OnReceivedListener() {
            @Override
            public void onReceived(Frame frame) {
                seen.add(frame);
                queue.removeOnReceivedListener(7);
                queue.addOnReceivedListener(7, listener[0]);
            }
        };
        queue.addOnReceivedListener(7, listener[0]);
        Frame first = new FullFrame(0, 0xFF, 0x81);
        queue.pushReceived(first);
        assertEquals(1, seen.size());
        queue.pushReceived(new FullFrame(0, 0xFF, 0x81));
        assertEquals(2, seen.size());
    }

    @Test
    public void crcOfHighBytesStaysSixteenBitsAndBootloaderGroupResolvesFromItsByte() {
        // 0x91 is the high byte of the CRC after 0x80, so no shift of the second byte reduces it.
        assertEquals(0x8800, CrcUtils.crc16(new byte[] {(byte) 0x80, (byte) 0x91}, 2));
        assertEquals(DiagCommand.Group.BOOTLOADER, new SupportedCommand(new byte[] {(byte) 0xFF, 0}).getGroup());
        assertNull(new SupportedCommand(new byte[] {8, 0}).getGroup());
    }

    @Test
    public void diagnosticsEepromWriteEndsOnceAndGivesUpAfterOneResend() throws Exception {
        HermesQueue queue = HermesQueue.getSharedInstance();
        while (queue.popToSend() != null) { }
        List<Object> ends = new ArrayList<>();
        UsbBasicServices services = new UsbBasicServices(new DemoConnection());
        queueEnding(services, services.writeEepromPagesDiag(new HashMap<Integer, byte[]>()), ends).executeNext();
        assertEquals(Arrays.asList((Object) "done"), ends);

        // A late acknowledgement ends the write without a resend.
        ends.clear();
        HashMap<Integer, byte[]> pages = new HashMap<>();
        pages.put(129, new byte[16]);
        queueEnding(services, services.writeEepromPagesDiag(pages), ends).executeNext();
        assertNotNull(queue.popToSend());
        Thread.sleep(150);
        queue.pushReceived(new FullFrame(0, 0xFF, 0x87, new byte[] {8, 16, 0, 85}));
        assertEquals(Arrays.asList((Object) "done"), ends);
        assertNull(queue.popToSend());

        // With no acknowledgement, polling frames bring one resend, then the error.
        ends.clear();
        queueEnding(services, services.writeEepromPagesDiag(pages), ends).executeNext();
        assertNotNull(queue.popToSend());
        assertResentOnceThenFailed(queue, ends);
    }

    @Test
    public void diagnosticsPageReadAsksForTheNextPageOnceAndGivesUpAfterOneResend() throws Exception {
        HermesQueue queue = HermesQueue.getSharedInstance();
        while (queue.popToSend() != null) { }
        List<Object> ends = new ArrayList<>();
        UsbBasicServices services = new UsbBasicServices(new DemoConnection());
        queueEnding(services, services.readEepromPagesDiag(new byte[] {18, (byte) 0x81}), ends).executeNext();
        assertNotNull(queue.popToSend());
        Thread.sleep(150);
        byte[] page18 = new byte[19];
        page18[0] = 1;
        page18[1] = 32;
        page18[18] = 85;
        queue.pushReceived(new FullFrame(0, 0xFF, 0x81, page18));
        // Page 0x81 is asked for once, at byte address 0x0810.
        byte[] request = queue.popToSend().toByteArray();
        assertArrayEquals(new byte[] {8, 16, 0, 16}, Arrays.copyOfRange(request, request.length - 6, request.length - 2));
        assertNull(queue.popToSend());
        assertResentOnceThenFailed(queue, ends);
    }

    private static BasicServicesQueue queueEnding(UsbBasicServices services, QueueCall call, final List<Object> ends) {
        BasicServicesQueue calls = services.createQueue();
        calls.add(call);
        calls.add(new QueueCall() {
            @Override public void execute(Object... params) {
                ends.add("done");
            }
        });
        calls.add(new QueueCall() {
            @Override public void execute(Object... params) {
                ends.add(params[0]);
            }
        });
        return calls;
    }

    private static void assertResentOnceThenFailed(HermesQueue queue, List<Object> ends) throws Exception {
        Frame polling = new FullFrame(0, DiagCommand.Group.CONTINUOUS.getValue(), 0);
        Thread.sleep(150);
        queue.pushReceived(polling);
        assertNotNull(queue.popToSend());
        Thread.sleep(150);
        queue.pushReceived(polling);
        assertNull(queue.popToSend());
        assertEquals(1, ends.size());
        assertTrue(ends.get(0) instanceof UserMessageException);
    }
}
