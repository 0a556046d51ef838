/*
 * Wraps one fieldblock of a HeapClass and reads its type character and value slot once, in the
 * constructor. HeapObject.getField uses those two values to read and box the field. The name and
 * signature are read again from the dump on each toString call.
 */
package com.ibm.jvm.svcdump;

public class HeapField extends Base {

  HeapClass cl;
  char      type;
  int       offset;
  int       fb;

  HeapField(HeapClass cl, int fb) {
    this.cl = cl;
    this.fb = fb;
    try {
      this.type = cl.fbFieldType(fb);
      this.offset = cl.fbStaticValueAddress(fb);
    } catch (Exception e) {
      throw new Error("Unexpected exception: " + e);
    }
  }

  String fbName() throws Exception {

    int sn = cl.space.readInt(fb + /* offsetof(fb, name) */8);
    return cl.space.readString(sn);
  }

  String fbSignature() throws Exception {

    int sn = cl.space.readInt(fb + /* offsetof(fb, u.s.signature) */4);
    return cl.space.readString(sn);
  }

  public String toString() {
    try {
      return fbName() + " " + fbSignature();
    } catch (Exception e) {
      throw new Error("error getting fbName: " + e);
    }
  }

}
