/*
 * Holds the process-wide demo mode state: whether demo mode is on, and the Device built for the
 * chosen demo entry. setCurrentDevice replaces that Device with a newly built one and then
 * switches demo mode on. Other code reads it back through getShared().getCurrentDevice() and
 * getIsDemoModeOn(). Within this class, only setIsDemoModeOn can switch demo mode off again.
 */
package com.solbevio.android.demoMode;

import com.solbevio.android.objects.Bootloader;
import com.solbevio.android.objects.Device;

public class DemoModeManager {
    /**
     * Four plain entries and four Start_ entries. The picker fragment uses the Start_ entries when
     * the locale language is "ru".
     */
    public enum DEMO_DEVICE {DemoAlCA, DemoFLCAN, DemoOLMDB,DemoBLADE, DemoStart_CAN, DemoStart_IB, DemoStart_Blade, DemoStart_BM1}

    /**
     * Created lazily in getShared. The private constructor makes that the only place an instance
     * comes from.
     */
    private static DemoModeManager ref;
    private DemoModeManager() {}

    /**
     * A boxed Boolean that starts at false. The setter accepts null, and unboxing a null result of
     * getIsDemoModeOn would throw NullPointerException.
     */
    private Boolean isDemoModeOn    = false;
    /**
     * Stays null until the first setCurrentDevice call.
     */
    private Device currentDevice    = null;

    /**
     * synchronized so that two threads calling this for the first time still get a single
     * instance. The getters and setters themselves are not synchronized.
     */
    public static synchronized DemoModeManager getShared() {
        if (null == ref)
        {
            ref = new DemoModeManager();
        }
        return ref;
    }

    public Device getCurrentDevice() {
        return currentDevice;
    }

    //make sure not to create another object, so overide clone and throw Exception
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void setCurrentDevice(DEMO_DEVICE demoDevice) {
        // A null argument throws NullPointerException at the switch, before demo mode is switched
        // on. Every case builds a new Device, so a Device a caller already holds is not changed by
        // a later choice.
        switch (demoDevice)
        {
            case DemoAlCA:
                // Each case sets the same three fields with fixed values. The bootloader version
                // is "22" for DemoAlCA and DemoStart_CAN and "51" for the other six. The module
                // type is BLADE for DemoBLADE and DemoStart_Blade and BYPASS for the rest.
                Device alcaDevice = new Device();
                alcaDevice.setBootloaderVersion("22");
                alcaDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                alcaDevice.setSerial("B56A4F3E96");
                this.currentDevice = alcaDevice;
                break;

            case DemoBLADE:
                Device bladeDevice = new Device();
                bladeDevice.setBootloaderVersion("51");
                bladeDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBLADE));
                bladeDevice.setSerial("5DB81575CC");
                this.currentDevice = bladeDevice;
                break;

            case DemoFLCAN:
                Device flcanDevice = new Device();
                flcanDevice.setBootloaderVersion("51");
                flcanDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                flcanDevice.setSerial("116A08C753");
                this.currentDevice = flcanDevice;
                break;

            case DemoOLMDB:
                Device olmdbDevice = new Device();
                olmdbDevice.setBootloaderVersion("51");
                olmdbDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                olmdbDevice.setSerial("F6086C6887");
                this.currentDevice = olmdbDevice;
                break;

            case DemoStart_CAN:
                Device startCanDevice = new Device();
                startCanDevice.setBootloaderVersion("22");
                startCanDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                startCanDevice.setSerial("7073C64126");
                this.currentDevice = startCanDevice;
                break;

            case DemoStart_IB:
                Device startIbDevice = new Device();
                startIbDevice.setBootloaderVersion("51");
                startIbDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                startIbDevice.setSerial("EC1C824097");
                this.currentDevice = startIbDevice;
                break;

            case DemoStart_Blade:
                Device startBladeDevice = new Device();
                startBladeDevice.setBootloaderVersion("51");
                startBladeDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBLADE));
                startBladeDevice.setSerial("A7A95FA883");
                this.currentDevice = startBladeDevice;
                break;

            case DemoStart_BM1:
                Device startBm1Device = new Device();
                startBm1Device.setBootloaderVersion("51");
                startBm1Device.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                startBm1Device.setSerial("64E26EC80A");
                this.currentDevice = startBm1Device;
                break;
        }

        // Runs after the switch for every enum value, so choosing any demo device is what switches
        // demo mode on.
        setIsDemoModeOn(true);
    }

    public Boolean getIsDemoModeOn() {
        return isDemoModeOn;
    }

    public void setIsDemoModeOn(Boolean demoModeOn) {
        isDemoModeOn = demoModeOn;
    }
}
