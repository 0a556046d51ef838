/*
 * Links a thread to its JVM and keeps that JVM's address space for frame reads.
 */
package com.ibm.jvm.svcdump;

/**
 * A thread of the JVM, whose stack frames are read from the JVM's address space.
 */
public class Tcb {

  Jvm          jvm;
  AddressSpace space;

  public Tcb(Jvm jvm) {
    this.jvm = jvm;
    this.space = jvm.space;
  }
}
