package com.solbevio.android.hermes.basicservices.frame;

/**
 * Base of every frame written to the cable. Subclasses encode themselves with toByteArray().
 */
public abstract class Frame {

    /**
     * Data of the bootloader unlock command (0x24). The key's value is not part of this source, so
     * it is left empty here and no key is made up; a real bootloader needs the real key.
     */
    public static final byte[] UNLOCK_KEY = new byte[0];

    public abstract byte[] toByteArray();
}
