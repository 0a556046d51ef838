/*
 * Represents one object in the dump's heap by its address and resolves its class lazily. Field
 * values are read at address + 8 + the field's offset. getField turns a field's signature
 * character into a boxed value or a HeapObject, and getChildren lists outgoing references for
 * graph walks. Reachability counting and depth-first search are handed to the Heap. Equality and
 * hashing use the address alone.
 */
package com.ibm.jvm.svcdump;

import com.ibm.jvm.util.IntegerArray;

import java.util.BitSet;
import java.util.Vector;

public class HeapObject extends Base {

  Heap       heap;
  HeapClass  cl;
  int      address;

  HeapObject(Heap heap, int address) {
    this.heap = heap;
    this.address = address;
  }

  public int getAddress() {
    return address;
  }

  public Object getField(String name) {
    return getField(getHeapClass().getField(name));
  }

  public int getIntField(HeapField field) {
    try {
      // 8 skips the object header; for example, field offset 12 of an object at 0x1000 is read
      // from 0x1014.
      return heap.space.readInt(address + /* offsetof(Jobject, mem_entity) */8 + field.offset);
    } catch (Exception e) {
      throw new Error("Problem reading object: " + e);
    }
  }

  public long getLongField(HeapField field) {
    try {
      return heap.space.readLong(address + /* offsetof(Jobject, mem_entity) */8 + field.offset);
    } catch (Exception e) {
      throw new Error("Problem reading object: " + e);
    }
  }

  public Object getField(HeapField field) {
    // byte, char, short and boolean values are read as a full int and then narrowed, while 'D' and
    // 'J' read 8 bytes. Reference types give a HeapObject even for a zero address.
    switch (field.type) {
    case 'B':
      return new Byte((byte) getIntField(field));
    case 'C':
      return new Character((char) getIntField(field));
    case 'D':
      return new Double(Double.longBitsToDouble(getLongField(field)));
    case 'F':
      return new Float(Float.intBitsToFloat(getIntField(field)));
    case 'I':
      return new Integer(getIntField(field));
    case 'J':
      return new Long(getLongField(field));
    case 'S':
      return new Short((short) getIntField(field));
    case 'Z':
      return new Boolean(getIntField(field) != 0);
    case 'L':
    case '[': {
      return new HeapObject(heap, getIntField(field));
    }
    default:
      throw new Error("Cannot yet handle type: " + field.type);
    }
  }

  public HeapClass getHeapClass() {
    if (cl == null) {
      try {
        cl = heap.jvm.getObjectClass(address);
      } catch (Exception e) {
        throw new Error("Uh oh: " + e);
      }
    }
    return cl;
  }

  public int numberOfReachableObjects() {
    return heap.numberOfReachableObjects(address);
  }

  public int numberOfReachableObjects(BitSet marked) {
    return heap.numberOfReachableObjects(address, marked);
  }

  public Object depthFirstSearch(HeapVisitor visitor) {
    return heap.depthFirstSearch(address, visitor);
  }

  /**
   * The objects that this one refers to: an instance's reference slots, whose offsets its class's
   * object_offsets list gives, or a reference array's elements. Only non-zero valid handles count.
   */
  HeapObject[] getChildren() {
    try {
      AddressSpace space = heap.space;
      int methods = space.readInt(address);
      IntegerArray slots = new IntegerArray();
      // The low 4 bits of the first word choose the layout. 0 is an instance whose reference
      // offsets come from its class's zero-terminated offsets list. 2 is a reference array with
      // its length at +4. Other values give no children.
      if ((methods & 0xf) == 0) {
        int list = getHeapClass().cbObjectOffsets();
        // Steps through the list 4 bytes at a time until a zero entry. A zero list pointer means
        // the instance has no reference slots.
        for (int offset; list != 0 && (offset = space.readInt(list)) != 0; list += 4)
          slots.add(address + offset);
      } else if ((methods & 0xf) == 2) {
        int length = space.readInt(address + 4);
        // For example, length 3 gives slots at address+8, +12 and +16.
        for (int i = 0; i < length; i++)
          slots.add(address + 8 + (i << 2));
      }
      Vector children = new Vector();
      int[] s = slots.toArray();
      for (int i = 0; i < s.length; i++) {
        int child = space.readInt(s[i]);
        // Null and invalid handles are dropped.
        if (child != 0 && heap.jvm.stIsValidHandle(child))
          children.addElement(new HeapObject(heap, child));
      }
      HeapObject[] result = new HeapObject[children.size()];
      children.copyInto(result);
      return result;
    } catch (Exception e) {
      throw new Error("Problem reading object: " + e);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof HeapObject))
      return false;
    return ((HeapObject) o).address == address;
  }

  public int hashCode() {
    return address;
  }

  public String toString() {
    try {
      // Strings print their contents. Any failure reading them, such as getHeapClass's Error for a
      // null reference, falls back to the default text.
      if (getHeapClass().isJavaLangString())
        return heap.space.readStringObject(address);
    } catch (Throwable e) {
    }
    return super.toString();
  }

}
