package com.solbevio.android.flashFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solbevio.android.UserSession;
import com.solbevio.android.deviceManager.DeviceManager;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** A short VIN is refused, an unreadable one finds no vehicle, a scanned VIN picks make, year and model; the rest is picked, configured and flashed. */
public class FlashByVehicleTest extends UserSession {

    @Test
    public void scanVinThenFlashByVehicle() throws Exception {
        startLoggedIn("single");
        PackageManager pm = host.app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        host.drawer();
        host.tap("Flash by vehicle");
        host.waitFor("Select vehicle make", LONG);
        scannerSees("2HGFC2F5");
        host.menu("Scan VIN");
        host.waitFor("Invalid VIN", LONG);
        host.tap("OK");
        scannerSees("2HGFC2F5-9FH-1234");
        host.menu("Scan VIN");
        host.waitFor("No matching vehicle found", LONG);
        host.tap("OK");
        scannerSees("2HGFC2F59FH123456");
        host.menu("Scan VIN");
        host.waitFor("Select vehicle trim", LONG);
        host.tap("LX 2.0L Auto");
        host.waitFor("Select install method", LONG);
        host.tap("CAN bus");
        host.waitFor("Select firmware family", LONG);
        host.tap("RS remote start");
        host.waitFor("Select firmware version", LONG);
        host.tap("RS remote start(2.12)");
        host.waitFor("Flash module", LONG);
        host.select("15 min");
        host.tap("Flash module");
        host.waitFor("Flash successful", LONG);
        assertNotNull(cable.firmware("0A1B2C3D4E"));
        assertEquals("5002", DeviceManager.getShared().getDevices().get(0).getFirmwareId());
    }

    /** Points the scanner stand-in at a picture of a Code 39 bar code holding {@code text}. */
    private static void scannerSees(String text) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_39, 900, 120);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("vin", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("scanner.image", file.getPath());
    }
}
