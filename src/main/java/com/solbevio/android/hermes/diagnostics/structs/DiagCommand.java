/*
 * Defines the byte ids of the diagnostics protocol: Group names the command group, and one enum
 * per group names the commands or items within it. getValue gives the id to send as a byte,
 * getResponseValue (where present) gives the same id with the high bit set, and fromValue (where
 * present) turns a received byte back into a constant, or returns null when it cannot. Each enum
 * keeps its id in an int field and narrows it to a byte only on output.
 */
package com.solbevio.android.hermes.diagnostics.structs;

/**
 * Protocol ids for each command group. In every enum with fromValue other than Group, constants
 * are declared in value order, because fromValue indexes values() by position instead of
 * searching by value.
 */
public class DiagCommand
{

    // Commands
    public enum Group {
        GENERAL_ACK(0x00),
        LOGS(0x01),
        INFO(0x02),
        DISCRETE(0x03),
        TEST(0x04),
        SPECIAL(0x05),
        CONTINUOUS(0x06),
        LEARN(0x07),
        BOOTLOADER(0xFF);

        private int value;

        Group(int group)
        {
            value = group;
        }

        public byte getValue()
        {
            // The narrowing cast keeps the low eight bits, so BOOTLOADER's 0xFF comes back as -1.
            return (byte)value;
        }

        /**
         * Looks up by value, compared as a byte, so BOOTLOADER is found from 0xFF or -1. An
         * unknown value returns null.
         */
        public static Group fromValue(int value)
        {
            for (Group group : values()) {
                // Both sides are narrowed to a byte, so only the low eight bits of the argument
                // matter: 0x107 matches LEARN and 0x1FF matches BOOTLOADER.
                if (group.getValue() == (byte) value) return group;
            }

            return null;
        }
    }

    // Bootloader Group
    public enum Bootloader {
        READ_EEPROM(0x00),
        CUSTOM_READ_EEPROM(0x01),
        GET_CHAIN(0x02),
        __(0x03),
        KEEP_ALIVE(0x04),
        QUIT(0x05),
        WRITE_EEPROM(0x06),
        CUSTOM_WRITE_EEPROM(0x07),
        CUSTOM_SPEED(0x08);

        private int value;

        Bootloader(int commandId)
        {
            value = commandId;
        }

        public byte getValue()
        {
            return (byte)value;
        }

        public byte getResponseValue()
        {
            // Sets the high bit to form the response id: READ_EEPROM 0x00 gives (byte)0x80, which
            // is -128, and CUSTOM_SPEED 0x08 gives (byte)0x88, which is -120.
            return (byte) (value + 0x80);
        }
    }

    // Discrete Group
    public enum Discrete {
        /**
         * These ids run without gaps from 0x00 to 0x32, so each of the 51 constants sits at the
         * index equal to its id in values().
         */
        DOOR(0x00),
        TRUNK(0x01),
        HOOD(0x02),
        E_BRAKE(0x03),
        BRAKE(0x04),
        RS(0x05),
        GWR(0x06),
        VALET(0x07),
        PK_LIGHTS(0x08),
        STARTER_KILL(0x09),
        RS_START(0x0A),
        RS_IGN(0x0B),
        RS_ACC(0x0C),
        GLOW_PLUG(0x0D),
        VSS_ACTIVITY(0x0E),
        TACH_OVER_LEARNED(0x0F),
        TACH_ACTIVITY(0x10),
        X_TRIGGER(0x11),
        OEM_ALARM_ARMED(0x12),
        OEM_RS_START(0x13),
        OEM_UNLOCK(0x14),
        OEM_LOCK(0x15),
        J1850_ACTIVITY(0x16),
        BEAN_ACTIVITY(0x17),
        SWC_ACTIVITY(0x18),
        CAN1_ACTIVITY(0x19),
        CAN2_ACTIVITY(0x1A),
        AFTERMARKET_ALARM_ENABLED(0x1B),
        WARN_TRIGGERED(0x1C),
        SHOCK_TRIGGERED(0x1D),
        ZONE2_ARMED(0x1E),
        ZONE2_TRIGGERED(0x1F),
        CAR_FINDER(0x20),
        PANIC(0x21),
        SENSOR_IN(0x22),
        VEHICLE_START(0x23),
        VEHICLE_IGN(0x24),
        VEHICLE_ACC(0x25),
        MANUAL_LOOP(0x26),
        FTCAN_ACTIVITY(0x27),
        AFTERMARKET_LOCK(0x28),
        AFTERMARKET_UNLOCK(0x29),
        AFTERMARKET_TRUNK(0x2A),
        AFTERMARKET_AUX1(0x2B),
        AFTERMARKET_AUX2(0x2C),
        AFTERMARKET_AUX3(0x2D),
        AFTERMARKET_AUX4(0x2E),
        AFTERMARKET_AUX5(0x2F),
        AFTERMARKET_START_STOP(0x30),
        DOOR_LOCKED(0x31),
        TACH_OVER_REV(0x32);

        private int value;

        Discrete(int discreteId)
        {
            value = discreteId;
        }

        public byte getValue()
        {
            return (byte)value;
        }

        public byte getResponseValue()
        {
            return (byte)(value + 0x80);
        }

        public static Discrete fromValue(int value)
        {
            try {
                // A response id arrives as a negative byte, and adding 0x80 recovers the command
                // id: (byte)0x85 is -123, plus 128 gives 5, which is RS. The same id passed as a
                // positive int 0x85 falls outside the array instead.
                return values()[value < 0 ? value + 0x80 : value];
            } catch (IndexOutOfBoundsException ioob) {
            }

            // Reached on an out-of-range index, as for 0x33 or for -200, which becomes -72;
            // ArrayIndexOutOfBoundsException is a subclass of the caught type.
            return null;
        }
    }

    // Continuous Group
    public enum Continuous {
        /**
         * Eight ids without gaps, 0x00 to 0x07, matching positions 0 to 7.
         */
        RUNNING_TIME(0x00),
        TEMP_SENSOR(0x01),
        BATT_VOLTAGE(0x02),
        RELAY_TEMP(0x03),
        TACH(0x04),
        VSS(0x05),
        ODO(0x06),
        TACH_LEARNED(0x07);

        private int value;

        Continuous(int contId)
        {
            value = contId;
        }

        public byte getValue()
        {
            return (byte)value;
        }

        public byte getResponseValue()
        {
            return (byte) (value + 0x80);
        }

        public static Continuous fromValue(int value)
        {
            try {
                // Works the same way as Discrete.fromValue: (byte)0x81, which is -127, becomes 1,
                // TEMP_SENSOR, while an index of 8 or more returns null.
                return values()[value < 0 ? value + 0x80 : value];
            } catch (IndexOutOfBoundsException ioob) {
            }

            return null;
        }
    }

    // Special Group
    public enum Special {
        ERASE_DTC(0x00),
        RESET_OPTIONS(0x01);

        private int value;

        Special(int specialId)
        {
            value = specialId;
        }

        public byte getValue()
        {
            return (byte)value;
        }

        public byte getResponseValue()
        {
            // ERASE_DTC answers with (byte)0x80 and RESET_OPTIONS with (byte)0x81.
            return (byte) (value + 0x80);
        }
    }

    // Tests Group
    public enum Test {
        /**
         * Test ids run from 0x00 to 0x24 and are converted outward only, through getValue.
         */
        START(0x00),
        STOP(0x01),
        ARM(0x02),
        DISARM(0x03),
        LOCK(0x04),
        UNLOCK_DRIVER_DOOR(0x05),
        UNLOCK_ALL(0x06),
        TRUNK(0x07),
        PANIC(0x08),
        HORN(0x09),
        SIREN(0x0A),
        CAR_FINDER(0x0B),
        LEFT_SLIDING_DOOR(0x0C),
        RIGHT_SLIDING_DOOR(0x0D),
        PARKING_LIGHTS(0x0E),
        RAP_SHUTDOWN(0x0F),
        DEFROST(0x10),
        IGNITION_CYCLE(0x11),
        SILENT_LOCK(0x12),
        SILENT_UNLOCK(0x13),
        AUX1(0x14),
        AUX2(0x15),
        AUX3(0x16),
        AUX4(0x17),
        AUX5(0x18),
        POC1(0x19),
        POC2(0x1A),
        POC3(0x1B),
        POC4(0x1C),
        HEATED_SEATS(0x1D),
        COOLED_SEATS(0x1E),
        EPOC1(0x1F),
        EPOC2(0x20),
        EPOC3(0x21),
        EPOC4(0x22),
        EPOC5(0x23),
        VALET(0x24);

        private int value;

        Test(int testId)
        {
            value = testId;
        }

        public byte getValue()
        {
            return (byte)value;
        }
    }

    // Logs Group
    public enum ErrorLogs {
        LAST_RS_ERRORS(0x00),
        LAST_ALARM_SOURCES(0x01),
        LAST_VALET_SOURCE_ON_OFF(0x02),
        LAST_BYPASS_ERRORS(0x03),
        LAST_LEARN_ERRORS(0x04);

        private int value;

        ErrorLogs(int errId)
        {
            value = errId;
        }

        public byte getValue()
        {
            return (byte)value;
        }

        public byte getResponseValue()
        {
            return (byte) (value + 0x80);
        }

        public static ErrorLogs fromValue(int value)
        {
            try {
                // (byte)0x84, which is -124, maps to 4, LAST_LEARN_ERRORS; an index of 5 or more
                // returns null.
                return values()[value < 0 ? value + 0x80 : value];
            } catch (IndexOutOfBoundsException ioob) {
            }

            return null;
        }
    }

    // Info Group
    public enum Info {
        MENU_VERSION(0x00),
        IGN_AND_ACC_SOURCE(0x01),
        SUPPORTED_COMMANDS(0x02),
        PLATFORM(0x03),
        VEHICLE_BREAKDOWN(0x04),
        PLUGGED_PORT(0x05),
        VIN(0x06);

        private int value;

        Info(int infoId)
        {
            value = infoId;
        }

        public byte getValue()
        {
            return (byte)value;
        }

        public byte getResponseValue()
        {
            return (byte) (value + 0x80);
        }

        public static Info fromValue(int value)
        {
            try {
                // (byte)0x86, which is -122, maps to 6, VIN; the lookup holds only while the seven
                // ids stay contiguous from 0x00.
                return values()[value < 0 ? value + 0x80 : value];
            } catch (IndexOutOfBoundsException ioob) {
            }

            return null;
        }
    }

    // Learn Group
    public enum Learn {
        REMOTE(0x00),
        TACH(0x01),
        FORCE_PLATFORM(0x02);

        private int value;

        Learn(int learnId)
        {
            value = learnId;
        }

        public byte getValue()
        {
            return (byte)value;
        }

        public byte getResponseValue()
        {
            // REMOTE answers with (byte)0x80 and FORCE_PLATFORM with (byte)0x82.
            return (byte) (value + 0x80);
        }
    }
}
