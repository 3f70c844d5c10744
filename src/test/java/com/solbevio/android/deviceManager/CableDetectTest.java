package com.solbevio.android.deviceManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;

import com.solbevio.android.hermes.application.Hermes;
import com.solbevio.android.hermes.application.HermesCallback;
import com.solbevio.android.hermes.connection.UsbConnection;
import com.solbevio.android.hermes.model.HermesDevice;
import com.solbevio.android.hermes.resources.UserMessageException;
import com.solbevio.android.mainpackage.StringUtils;
import com.solbevio.android.objects.Callback;
import com.solbevio.android.objects.Device;
import com.solbevio.android.objects.Download;
import com.solbevio.stubs.cable.AccessoryUsbManager;
import com.solbevio.stubs.cable.StandInCable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryUsbManager.class)
public class CableDetectTest {

    @After
    public void unplug() {
        StandInCable.detach();
    }

    @Test
    public void detectsModuleOverUsbAndFlashesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInCable cable = StandInCable.attach("single");
        DeviceManager manager = DeviceManager.getShared();
        manager.setContext(app);

        final List<Object> detected = Collections.synchronizedList(new ArrayList<>());
        new Hermes().detectDevice(new UsbConnection(app), new HermesCallback() {
            @Override public void handleSuccess(List<HermesDevice> devices) {
                detected.add(new ArrayList<>(devices));
            }

            @Override public void handleFail(UserMessageException e) {
                detected.add(e);
            }
        });
        await(detected);
        @SuppressWarnings("unchecked")
        HermesDevice module = ((List<HermesDevice>) detected.get(0)).get(0);
        assertEquals("0A1B2C3D4E", StringUtils.getHexStringFromData(module.getSerialNumber()));
        assertEquals(26, module.getBootloaderVersion());
        assertEquals("8209", module.getCableVersion());

        // The device as the server describes its bootloader, then a download of CTR, MAC and three
        // blocks, the MAC made as the stub server makes it.
        Device device = new Device();
        device.setBootloaderFromJSON(new JSONObject("{\"bootloader\": {\"moduleType\": \"1\", \"blockSize\": \"256\", \"isHighspeed\": \"true\", \"customSpeed\": \"0\"}}"));
        manager.getDevices().add(device);
        byte[] code = new byte[30 + 3 * 256];
        for (int i = 0; i < code.length; i++) {
            code[i] = (byte) (i * 7);
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(code, 0, 14);
        sha256.update(code, 30, code.length - 30);
        System.arraycopy(sha256.digest(), 0, code, 14, 16);
        Download download = new Download().completeDownloadFromJson(new JSONObject().put("code", StringUtils.getHexStringFromData(code)));

        final List<Object> flashed = Collections.synchronizedList(new ArrayList<>());
        manager.flash(download, 0, new ProgressDialog(app), new Callback() {
            @Override public void handleSuccess(Object... payload) {
                flashed.add("ok");
            }

            @Override public void handleFail(Object... payload) {
                flashed.add("fail");
            }
        });
        await(flashed);
        assertEquals("ok", flashed.get(0));
        assertTrue(manager.isFlashWMSuccess());
        assertArrayEquals(Arrays.copyOfRange(code, 30, code.length), cable.firmware("0A1B2C3D4E"));
    }

    private static void await(List<Object> outcome) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (outcome.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, outcome.size());
    }
}
