/*
 * Supplies the ORB's fixed major and minor version numbers. It also decides whether a partner's
 * version counts as 1.4 or later.
 */
package com.ibm.rmi.util;

/**
 * The ORB's partner version: major 0x14 and minor 1, for build ca1411 (release 1.4, level 1).
 * Version's static fields call this during their initialization, so it needs nothing from Version.
 */
public class PartnerVersionUtil
{
    private static final short ORB_MAJOR = 0x14;
    private static final short ORB_MINOR = 1;

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /**
     * A 1.4 or later ORB has major 0x14 or more, whatever its minor.
     */
    public static boolean isORB14OrGreater(short major, short minor) {
        // For example, major 0x13 with minor 9 gives false, and major 0x14 with minor 0 gives
        // true.
        return major >= 0x14;
    }
}
