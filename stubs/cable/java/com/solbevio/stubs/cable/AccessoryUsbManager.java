package com.solbevio.stubs.cable;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Stands in for the system's USB accessory service: the permission request is granted at once,
 * and opening the accessory gives a descriptor on a loopback connection to the StandInCable.
 * The descriptor is taken from the socket channel, which needs
 * --add-opens java.base/sun.nio.ch=ALL-UNNAMED; the app closing it through Robolectric's
 * ParcelFileDescriptor needs --add-opens java.base/java.io=ALL-UNNAMED.
 */
@Implements(UsbManager.class)
public class AccessoryUsbManager extends ShadowUsbManager {

    private static SocketChannel sAppEnd = null;

    @Implementation
    protected void requestPermission(UsbAccessory accessory, PendingIntent pendingIntent) {
        Intent intent = new Intent();
        intent.putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, intent);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each call connects anew. The previous app end is closed here, since closing the app's
     * ParcelFileDescriptor does not close the socket under Robolectric.
     */
    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        closeAppEnd();
        int port = StandInCable.port();
        if (port < 0) {
            return null;
        }
        try {
            sAppEnd = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            return null;
        }
        FileDescriptor fd = ReflectionHelpers.getField(sAppEnd, "fd");
        return ReflectionHelpers.callConstructor(ParcelFileDescriptor.class, ClassParameter.from(FileDescriptor.class, fd));
    }

    static synchronized void closeAppEnd() {
        if (sAppEnd != null) {
            try {
                sAppEnd.close();
            } catch (IOException e) {
                // already closed
            }
            sAppEnd = null;
        }
    }
}
