/*
 * Holds the ORB-wide trace flag and one shared logger. Both of its methods format an entry as
 * class.method followed by the text or exception.
 */
package com.ibm.CORBA.ras;

/**
 * The ORB's trace switch and trace logger. Trace is on when the system property
 * com.ibm.CORBA.Debug is true.
 */
public class ORBRas
{
    /**
     * Read once when the class loads, but not final. Code and tests can switch trace at run time
     * without setting the property.
     */
    public static boolean isTrcLogging = Boolean.getBoolean("com.ibm.CORBA.Debug");

    /**
     * TrcLogger keeps no state, so every caller can share this one instance.
     */
    public static final TrcLogger orbTrcLogger = new TrcLogger();

    /**
     * Writes each entry as one line to System.err. Callers test isTrcLogging before trace;
     * exception writes whether trace is on or not.
     */
    public static class TrcLogger
    {
        /**
         * The type argument never appears in the output. Only the names and the text are printed.
         */
        public void trace(long type, String className, String methodName, String text) {
            System.err.println(className + "." + methodName + ": " + text);
        }

        public void exception(long type, String className, String methodName, Exception e) {
            System.err.println(className + "." + methodName + ": " + e);
        }
    }
}
