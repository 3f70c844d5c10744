package com.solbevio.android.hermes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solbevio.android.hermes.application.HermesQueue;
import com.solbevio.android.hermes.basicservices.frame.Frame;
import com.solbevio.android.hermes.basicservices.frame.FullFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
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
}
