/*
 * Reads one save area and follows its back chain to classify the routine that owns it. The entry
 * point comes from R15 in the caller's save area, and the word after it tells interpreter from
 * compiled code. The interpreter keeps its JavaFrame, method and pc at fixed slots of its own
 * area.
 */
package com.ibm.jvm.svcdump;

/**
 * A DSA, the standard save area: +4 the back chain to the caller's DSA, +12 R14, +16 R15 and
 * +20 + 4n Rn for n = 0 to 12. The routine that owns it is marked at its entry point + 4: "MMI "
 * for the interpreter, "JIT " for compiled code.
 */
public class Dsa {

  static final int MMI_MARK = 0x4d4d4920; // "MMI "
  static final int JIT_MARK = 0x4a495420; // "JIT "

  Tcb          tcb;
  AddressSpace space;
  int          address;

  public Dsa(Tcb tcb, int address) {
    this.tcb = tcb;
    this.space = tcb.space;
    this.address = address;
  }

  int reg(int n) throws Exception {
    if (n == 14)
      return space.readInt(address + 12);
    if (n == 15)
      return space.readInt(address + 16);
    // R0 is at +20 and R12 at +68.
    return space.readInt(address + 20 + (n << 2));
  }

  /**
   * The caller's DSA, from the back chain.
   */
  Dsa jitFramePrevious() throws Exception {
    return new Dsa(tcb, space.readInt(address + 4));
  }

  /**
   * The routine's entry point: R15 as saved in the caller's DSA, masked to 31 bits.
   */
  int entryPoint() throws Exception {
    // Clearing the top bit drops the addressing-mode bit, so a saved 0x80040000 gives 0x00040000.
    return jitFramePrevious().reg(15) & 0x7fffffff;
  }

  boolean isMmiFrame() throws Exception {
    // Each of these reads the back chain again; a DSA whose entry point is not in the dump throws.
    return space.readInt(entryPoint() + 4) == MMI_MARK;
  }

  boolean isJitFrame() throws Exception {
    return space.readInt(entryPoint() + 4) == JIT_MARK;
  }

  /**
   * Compiled code's method data, whose address follows the mark.
   */
  int getMdata() throws Exception {
    return space.readInt(entryPoint() + 8);
  }

  /**
   * The JavaFrame that the interpreter runs, 0 if none.
   */
  int prevJavaFrame() throws Exception {
    return space.readInt(address + 76);
  }

  /**
   * The interpreter's method, or null.
   */
  HeapMethod mb() throws Exception {
    int mb = space.readInt(address + 80);
    return (mb == 0) ? null : new HeapMethod(tcb.jvm, mb);
  }

  int last_pc() throws Exception {
    return space.readInt(address + 84);
  }
}
