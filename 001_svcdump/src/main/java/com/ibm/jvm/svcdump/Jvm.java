/*
 * Ties an address space to its heap and turns classblock addresses into HeapClass objects, cached
 * by address and never dropped. getObjectClass decodes an object's first word into a class, going
 * through getClass for instances and for arrays of references.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;

import java.util.Hashtable;

/**
 * The JVM in one address space of a dump: its heap and its classes, one HeapClass per classblock.
 */
public class Jvm {

  AddressSpace space;
  Heap         heap;
  Hashtable    classes = new Hashtable();

  public Jvm(AddressSpace space) {
    this.space = space;
    this.heap = new Heap(this);
  }

  public Heap getHeap() {
    return heap;
  }

  /**
   * The class of a classblock, named from its Classjava_lang_Class.
   */
  public HeapClass getClass(int cb) throws Exception {
    Integer key = new Integer(cb);
    HeapClass cl = (HeapClass) classes.get(key);
    if (cl == null) {
      // The name pointer sits at cb + 8 plus the Classjava_lang_Class name offset, which is 56
      // unless the layout file moves it, e.g. to 68.
      int sn = space.readInt(cb + /* offsetof(cb, mem) */8
          + /* offsetof(Classjava_lang_Class, name) */CType.offsetof("Classjava_lang_Class", "name", 56));
      cl = new HeapClass(this, cb, space.readString(sn));
      classes.put(key, cl);
    }
    return cl;
  }

  /**
   * The class of an object from the low 4 bits of its methods word: 0, an instance whose word is
   * its classblock; 2, an array of references to the class at (word & ~0xF); else an array of
   * that primitive type.
   */
  public HeapClass getObjectClass(int obj) throws Exception {
    int methods = space.readInt(obj);
    int code = methods & 0xf;
    if (code == 0)
      return getClass(methods);
    // For a word of 0x100202, code 2 gives the reference array class of classblock 0x100200.
    if (code == 2)
      return getClass(methods & ~0xf).getArrayClass();
    return HeapClass.getPrimitiveArrayClass(code);
  }

  /**
   * A valid handle is non-zero, 8-byte aligned, and its methods word is in the dump.
   */
  public boolean stIsValidHandle(int handle) {
    if (handle == 0 || (handle & 7) != 0)
      return false;
    try {
      // Throws when the page is absent; 8-byte alignment keeps the four bytes in one page.
      space.readInt(handle);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
