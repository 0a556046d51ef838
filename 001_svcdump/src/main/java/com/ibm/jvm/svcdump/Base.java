/*
 * Gives the model classes a check that throws Error on a false condition, and a verbose switch
 * read from a system property on each call.
 */
package com.ibm.jvm.svcdump;

/**
 * Common base of the dump model classes.
 */
public class Base {

  /**
   * Throws Error unconditionally, so these checks run whether or not JVM assertions are enabled.
   */
  static void Assert(boolean c) {
    if (!c)
      throw new Error("assert failed!");
  }

  /**
   * True when the system property svcdump.verbose is true.
   */
  static boolean verbose() {
    return Boolean.getBoolean("svcdump.verbose");
  }
}
