package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.StackFrame;

/**
 * Base of the Java frames that the dump viewer displays.
 */
public abstract class DvJavaFrame implements StackFrame {

  /** One of StackFrame's FRAME_TYPE_ values. */
  protected int frameType;
}
