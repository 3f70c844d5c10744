package com.solbevio.android.demoMode;

import com.solbevio.android.objects.Bootloader;
import com.solbevio.android.objects.Device;

/**
 * Process-wide singleton. It holds the made-up device chosen for demo mode and the demo-mode flag.
 */
public class DemoModeManager {
    /**
     * The fragment picks the Start_* values when the default language is "ru", and the others
     * otherwise.
     */
    public enum DEMO_DEVICE {DemoAlCA, DemoFLCAN, DemoOLMDB,DemoBLADE, DemoStart_CAN, DemoStart_IB, DemoStart_Blade, DemoStart_BM1}

    private static DemoModeManager ref;
    private DemoModeManager() {}

    /**
     * This is a boxed Boolean. setIsDemoModeOn(null) makes getIsDemoModeOn return null, and
     * unboxing that result throws.
     */
    private Boolean isDemoModeOn    = false;
    private Device currentDevice    = null;

    /**
     * synchronized so that concurrent first calls create only one instance. The fields themselves
     * have no lock.
     */
    public static synchronized DemoModeManager getShared() {
        if (null == ref)
        {
            ref = new DemoModeManager();
        }
        return ref;
    }

    public Device getCurrentDevice() {
        // Null until setCurrentDevice is first called.
        return currentDevice;
    }

    //make sure not to create another object, so overide clone and throw Exception
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Every call builds a new Device and replaces the previous one. Each case has a fixed
     * bootloader version, module type and serial. Only DemoBLADE and DemoStart_Blade use the BLADE
     * module type. A null argument throws from the switch before anything changes.
     */
    public void setCurrentDevice(DEMO_DEVICE demoDevice) {
        switch (demoDevice)
        {
            case DemoAlCA:
                Device newDevice = new Device();
                newDevice.setBootloaderVersion("22");
                newDevice.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                newDevice.setSerial("B56A4F3E96");
                this.currentDevice = newDevice;
                break;

            case DemoBLADE:
                Device newDevice2 = new Device();
                newDevice2.setBootloaderVersion("51");
                newDevice2.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBLADE));
                newDevice2.setSerial("5DB81575CC");
                this.currentDevice = newDevice2;
                break;

            case DemoFLCAN:
                Device newDevice3 = new Device();
                newDevice3.setBootloaderVersion("51");
                newDevice3.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                newDevice3.setSerial("116A08C753");
                this.currentDevice = newDevice3;
                break;

            case DemoOLMDB:
                Device newDevice4 = new Device();
                newDevice4.setBootloaderVersion("51");
                newDevice4.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                newDevice4.setSerial("F6086C6887");
                this.currentDevice = newDevice4;
                break;

            case DemoStart_CAN:
                Device newDevice5 = new Device();
                newDevice5.setBootloaderVersion("22");
                newDevice5.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                newDevice5.setSerial("7073C64126");
                this.currentDevice = newDevice5;
                break;

            case DemoStart_IB:
                Device newDevice6 = new Device();
                newDevice6.setBootloaderVersion("51");
                newDevice6.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                newDevice6.setSerial("EC1C824097");
                this.currentDevice = newDevice6;
                break;

            case DemoStart_Blade:
                Device newDevice7 = new Device();
                newDevice7.setBootloaderVersion("51");
                newDevice7.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBLADE));
                newDevice7.setSerial("A7A95FA883");
                this.currentDevice = newDevice7;
                break;

            case DemoStart_BM1:
                Device newDevice8 = new Device();
                newDevice8.setBootloaderVersion("51");
                newDevice8.setBootloader(new Bootloader(Bootloader.bootloaderModuleType.bootloaderModuleTypeBYPASS));
                newDevice8.setSerial("64E26EC80A");
                this.currentDevice = newDevice8;
                break;
        }

        // Runs for every value. Only setIsDemoModeOn(false) turns demo mode off.
        setIsDemoModeOn(true);
    }

    public Boolean getIsDemoModeOn() {
        return isDemoModeOn;
    }

    public void setIsDemoModeOn(Boolean demoModeOn) {
        isDemoModeOn = demoModeOn;
    }
}
