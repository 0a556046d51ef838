/*
 * Walks the object graph from a start object, marking each visited object in a BitSet, to count
 * objects or to find one that a visitor picks. Both public walks share the walk loop. A BitSet
 * passed in keeps its marks, so later calls skip what earlier ones counted.
 */
package com.ibm.jvm.svcdump;

import java.util.BitSet;
import java.util.Stack;

/**
 * The JVM's heap: objects by address, and the objects reachable from one. Marks are kept one bit
 * an object, at bit (address >>> 3).
 */
public class Heap {

  Jvm          jvm;
  AddressSpace space;

  Heap(Jvm jvm) {
    this.jvm = jvm;
    this.space = jvm.space;
  }

  public HeapObject getObject(int address) {
    return new HeapObject(this, address);
  }

  public int numberOfReachableObjects(int address) {
    return numberOfReachableObjects(address, new BitSet());
  }

  /**
   * Counts the objects reachable from address, itself included, that were not marked yet, and
   * marks them.
   */
  public int numberOfReachableObjects(int address, BitSet marked) {
    // A one-element array, so that the anonymous visitor can change the count.
    final int[] count = new int[1];
    walk(address, marked, new HeapVisitor() {
      public Object visit(HeapObject object) {
        count[0]++;
        return null;
      }
    });
    return count[0];
  }

  public Object depthFirstSearch(int address, HeapVisitor visitor) {
    return walk(address, new BitSet(), visitor);
  }

  /**
   * Visits each unmarked object reachable from address once, depth first, and marks it. The first
   * non-null result of the visitor ends the walk and is returned.
   */
  Object walk(int address, BitSet marked, HeapVisitor visitor) {
    Stack stack = new Stack();
    stack.push(getObject(address));
    while (!stack.empty()) {
      HeapObject object = (HeapObject) stack.pop();
      // An object can be pushed twice before it is popped, so the mark is tested again here. Marks
      // assume 8-byte aligned objects; two objects in one 8-byte block would share a bit.
      if (marked.get(object.address >>> 3))
        continue;
      marked.set(object.address >>> 3);
      Object result = visitor.visit(object);
      if (result != null)
        return result;
      HeapObject[] children = object.getChildren();
      // pushed last to first, so that the first child is visited first
      for (int i = children.length - 1; i >= 0; i--)
        if (!marked.get(children[i].address >>> 3))
          stack.push(children[i]);
    }
    return null;
  }
}
