package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * This class contains the Java IDL product version
 * related information.
 */
public class Version
{
    //
    // String representation of Version
    //
    public final static String PROJECT_NAME = "IBM Java ORB";
    public final static String BUILD = "ca1411-20040301";
    public final static String FULL = PROJECT_NAME+" build "+BUILD;
    /**
     * Major is shown in hex and minor in decimal, so major 0x12 with minor 3 gives "12:3". This
     * runs during class initialization, so PartnerVersionUtil must be usable by then.
     */
    public final static String PARTNER_VERSION =
                Integer.toHexString(getVersionMajor()) + ":" +
                getVersionMinor();
    public final static String MAIN =
    FULL + " version " + PARTNER_VERSION;


    private static final String thisClassName = "com.ibm.rmi.util.Version";

    public Version() {}



    /**
     * Returns text describing the version of the ORB.
     * 
     * @return Text describing the version of the ORB.
     */
    public static String asString() {
        return FULL;
    }


    /**
     * Returns the build level of the ORB as a string.
     * 
     * @return The build level of the ORB, a string.
     */
    public static String getBuildLevel() {
        return BUILD;
    }


    /**
     * Returns the ORB version major release number as a 2-byte number.
     * 
     * @return ORB version major release identifier.
     * @see PartnerVersionUtil
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    
    /**
     * Returns the ORB version minor release number as a 2-byte number.
     * 
     * @return ORB version minor release identifier.
     * @see PartnerVersionUtil
     */
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    /**
    * Get the base level version e.g. 1.3 or 1.4.
    */
    private static String getBaseversion() {

       // doPrivileged lets the property read succeed under a security manager even when callers
       // lack property permission.
       String  str = (String)java.security.AccessController.doPrivileged(
                        new java.security.PrivilegedAction() {
                            public Object run() {
                                return System.getProperty("java.version");
                            }
                        } );

       // Keeps text up to the second dot, so "1.4.2_05" gives "1.4" and "1.3.1" gives "1.3";
       // with fewer than two dots the whole text is kept, so "17" gives "17".
       int end = str.indexOf('.',str.indexOf('.')+1);
       return (end < 0) ? str : str.substring(0, end);
    }

    private static String fullversion = null ;

    /**
    * Do a system property get for java.fullversion.
    */
    private static String getFullversion() {

       return (String)java.security.AccessController.doPrivileged(
                        new java.security.PrivilegedAction() {
                            public Object run() {
                                return System.getProperty("java.fullversion");
                            }
                        } );
    }

    //
    // Log ORB and J2SE versions.
    //
    public static void logVersions() {
        // The full version is fetched and cached only when trace logging is on. A null property
        // result is not cached, so it is fetched again on later calls.
        if (ORBRas.isTrcLogging) {
            // Fetch once and cache.
            if (fullversion == null)
                fullversion = getFullversion();
            ORBRas.orbTrcLogger.trace (
                8208L, thisClassName, "logVersions:110", FULL) ;
             ORBRas.orbTrcLogger.trace (
                8208L, thisClassName, "logVersions:114", fullversion) ;
        }
    }

    /**
     * Verify that the ORB version and the JDK version matches or not
     */
    public static void checkVersions() 
    {
        short versionMajor = getVersionMajor();
        short versionMinor = getVersionMinor();
        // Compared as a number below, so "1.4" becomes 1.4 and "1.3" becomes 1.3.
        double numbase = Double.valueOf(getBaseversion()).doubleValue();
        boolean check_double = false ;

        // Both mismatch messages go to System.err, and the catch turns them into INITIALIZE with
        // COMPLETED_NO. A failure in Double.valueOf above happens outside this try and is not
        // converted.
        try {
            check_double = !PartnerVersionUtil.isORB14OrGreater(versionMajor, versionMinor) && 
                           (numbase >= 1.4) ;
            if (check_double) {
                String msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK" ; 
                System.err.println(msg) ;
                throw new Exception(msg) ;
            }

            boolean check_other_double = PartnerVersionUtil.isORB14OrGreater(versionMajor, versionMinor) && 
                           (numbase < 1.4) ;

            if (check_other_double) {
                String msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK" ; 
                System.err.println(msg) ;
                throw new Exception(msg) ;
            }
        } catch (Exception ex) {
            // The exception is logged here whether or not trace logging is on.
            ORBRas.orbTrcLogger.exception(
                    4104L, thisClassName, "checkVersions:149", ex) ;
            throw new INITIALIZE(ex.toString(),
                    0x4942F000 | 5,
                    CompletionStatus.COMPLETED_NO);
        } 

    }


    //
    // main.  Execute the java command with this class to get version info:
    //
    // java com.ibm.rmi.util.Version
    //
    public static void main (String[] args)
    {
        System.out.println (MAIN);
    }
}
