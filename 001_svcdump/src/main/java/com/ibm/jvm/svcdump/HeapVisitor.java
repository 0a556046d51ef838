/*
 * Receives each object of a heap walk and can stop the walk by returning a value.
 */
package com.ibm.jvm.svcdump;

/**
 * Called for each object that Heap.depthFirstSearch reaches. The first non-null result ends the
 * search and is returned by it.
 */
public interface HeapVisitor {

  Object visit(HeapObject object);
}
