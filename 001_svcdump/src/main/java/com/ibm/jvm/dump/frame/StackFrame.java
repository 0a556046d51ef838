package com.ibm.jvm.dump.frame;

/**
 * One frame of a thread's stack, in the common format that the dump viewer displays.
 */
public interface StackFrame {

  /** A frame read from a JavaFrame struct. */
  int FRAME_TYPE_JAVA = 1;
  /** A frame of compiled code, backed by a DSA. */
  int FRAME_TYPE_JIT = 2;
  /** A frame of the interpreter, backed by a DSA. */
  int FRAME_TYPE_MMI = 3;

  /** True for a frame that stands for no real frame. */
  boolean isPseudo();

  /** The calling frame, or null at the end of the stack. */
  StackFrame previous() throws Exception;

  /** The frame's source file and line, or the kind of code it runs. */
  String description();

  /** The full name of the frame's method. */
  String fullname();
}
