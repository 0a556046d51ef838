/*
 * Wraps one methodblock address in the dump and reads its name, signature, access flags, bytecode
 * start and line number table. Offsets come either from constants or from CType lookups.
 * pc2LineNumber combines the bytecode start with the line number table to map an absolute pc to a
 * source line. The two full-name strings are built once and cached.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;

import java.lang.reflect.Modifier;

public class HeapMethod extends Base {

  Jvm         jvm;
  int         mb;
  AddressSpace space;
  HeapClass   classclass;

  // Cached full names
  String      fullname;
  String      fullnameNoSig;

  HeapMethod(HeapClass cb, int mb) {
    this.jvm = cb.jvm;
    this.mb = mb;
    this.classclass = cb;
    this.space = jvm.space;
  }

  HeapMethod(Jvm jvm, int mb) throws Exception {
    this.space = jvm.space;
    // The methodblock's first word holds its classblock address, which jvm.getClass resolves.
    int cb = space.readInt(mb);
    this.classclass = jvm.getClass(cb);
    this.jvm = jvm;
    this.mb = mb;
  }

  String fullname() throws Exception {
    // The class name and this method's "name signature" text are joined with a dot, for example
    // "java/lang/String.length ()I".
    if (fullname == null)
      fullname = classclass + "." + this;
    return fullname;
  }

  String fullnameNoSig() throws Exception {
    if (fullnameNoSig == null)
      fullnameNoSig = classclass + "." + mbName();
    return fullnameNoSig;
  }

  String mbName() throws Exception {

    int sn = space.readInt(mb + /* offsetof(mb, name) */8);
    return space.readString(sn);
  }

  String mbSignature() throws Exception {

    int sn = space.readInt(mb + /* offsetof(mb, signature) */4);
    return space.readString(sn);
  }

  public String toString() {
    try {
      return mbName() + " " + mbSignature();
    } catch (Exception e) {
      throw new Error("error getting mbName: " + e);
    }
  }

  public int mbLocalVariableCount() throws Exception {

    return space.readShort(mb + /* offsetof(mb, localVars_defined) */68);
  }

  int mbByteCode() throws Exception {

    return space.readInt(mb + /* offsetof(mb, code) */CType.offsetof("methodblock", "code", 20));
  }

  int mbAccess() throws Exception {
    
    return space.readShort(mb + CType.offsetof("methodblock", "member", 0) + // offsetof(mb, mem)
        /* offsetof(MemberBlock, access) */ CType.offsetof("MemberBlock", "access", 12));
  }

  boolean mbIsNative() throws Exception {
    // Tests the Java NATIVE bit of the access flags.
    return (mbAccess() & Modifier.NATIVE) != 0;
  }

  int pc2LineNumber(int pc) throws Exception {
    // pc is an absolute address, so the code start is subtracted. The table must be sorted by
    // ascending pc for the search below.
    int pc_offset = pc - mbByteCode();
    LineNumberEntry[] entrys = mbLineNumberTable();

    if (entrys.length > 0) {
      int min = 0;
      int max = entrys.length;

      if (pc_offset < entrys[min].pc)
        throw new Error("pc_offset " + pc_offset + " smaller than " + entrys[min].pc);

      // At or past the last entry's pc, the last line applies; before the first entry is an Error.
      if (pc_offset >= entrys[max - 1].pc)
        return entrys[max - 1].line_number;

      // binary search for the entry whose range contains pc_offset
      while (min < max) {
        int k = (min + max) >> 1;
        if (pc_offset < entrys[k].pc) {
          max = k;
        } else if (pc_offset < entrys[k + 1].pc) {
          return entrys[k].line_number;
        } else {
          min = k;
        }
      }

      throw new Error("pc_offset " + pc_offset + " not found in line number table");

    } else {

      throw new Exception("no line number table found in " + fullname());
    }
  }

  LineNumberEntry[] mbLineNumberTable() throws Exception {

    int offset = CType.offsetof("methodblock", "line_number_table", 44);
    int addr = space.readInt(mb + offset);
    int numEntries = space.readInt(mb + /* offsetof(mb, line_number_table_length) */CType.offsetof("methodblock",
        "line_number_table_length", 52));
    // Each entry is 4 bytes: a pc short, then a line short. The assert checks this size when CType
    // knows the type.
    LineNumberEntry[] retval = new LineNumberEntry[numEntries];
    CType type = CType.find("LineNumberEntry");
    Assert(type == null || type.getSize() == 4);
    for (int i = 0; i < numEntries; i++) {
      int pc = space.readShort(addr + (i << 2));
      int line_number = space.readShort(addr + (i << 2) + 2);
      retval[i] = new LineNumberEntry(pc, line_number);
    }
    return retval;
  }

  class LineNumberEntry {
    int pc;
    int line_number;

    LineNumberEntry(int pc, int line_number) {
      this.pc = pc;
      this.line_number = line_number;
    }
  }

}
