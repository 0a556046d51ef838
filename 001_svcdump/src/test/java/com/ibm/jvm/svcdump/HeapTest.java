/*
 * Writes one dump in @BeforeClass, and checks class names, methods, fields, line numbers, field
 * values and heap walks against it. All tests read the same static heap; each reachability check
 * passes its own BitSet or gets a fresh one.
 */
package com.ibm.jvm.svcdump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.BitSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two test/Node objects that point at each other, the first naming a String, and an array of
 * references to both.
 */
public class HeapTest {

  static Heap heap;
  static int  node, other, name, array;

  @BeforeClass
  public static void writeDump() throws Exception {
    TestDump d = new TestDump();
    int objectCb = d.classblock("java/lang/Object", "java/lang/Object.java", 0);
    int stringCb = d.classblock("java/lang/String", "java/lang/String.java", objectCb);
    // With the 8-byte header these fields sit at +8, +12 and +16, where
    // AddressSpace.readStringObject reads them.
    d.fields(stringCb, "value", "[C", "offset", "I", "count", "I");
    int nodeCb = d.classblock("test/Node", "test/Node.java", objectCb);
    // Field offsets are count 0, stamp 4 (8 bytes), flag 12, next 16 and name 20; with the header
    // added, the puts below fill +8 to +28.
    d.fields(nodeCb, "count", "I", "stamp", "J", "flag", "Z", "next", "Ltest/Node;", "name", "Ljava/lang/String;");
    int mb = d.methods(nodeCb, "<init>", "()V", "size", "(I)I");
    // The second methodblock, size, gets code at 0x30000 and the (pc, line) pairs (0,10), (4,11)
    // and (10,12).
    d.lines(mb + 100, 0x30000, 0, 10, 4, 11, 10, 12);
    node = d.alloc(32);
    other = d.alloc(32);
    name = d.stringObject(stringCb, "first");
    // The low bits 2 mark an array of references to test/Node; its length, 2, is followed by the
    // two elements.
    array = d.words(nodeCb | 2, 2, node, other);
    d.putInt(node, nodeCb);
    d.putInt(node + 8, 7);
    // +12 and +16 hold stamp's high and low words, so it reads 0x123456789.
    d.putInt(node + 12, 0x1);
    d.putInt(node + 16, 0x23456789);
    d.putInt(node + 20, 1);
    d.putInt(node + 24, other);
    d.putInt(node + 28, name);
    d.putInt(other, nodeCb);
    // other points back at node, which makes a cycle; its name stays 0.
    d.putInt(other + 24, node);
    heap = new Jvm(new Dump(d.write("heap")).getDefaultAddressSpace()).getHeap();
  }

  @Test
  public void classNamesMethodsAndFields() throws Exception {
    HeapClass cl = heap.getObject(node).getHeapClass();
    assertEquals("test/Node", cl.getName());
    assertEquals("java/lang/Object", cl.cbSuperclass().getName());
    assertEquals("[<init> ()V, size (I)I]", Arrays.toString(cl.getMethods()));
    assertEquals("[count I, stamp J, flag Z, next Ltest/Node;, name Ljava/lang/String;]",
        Arrays.toString(cl.getFields()));
    try {
      cl.getField("missing");
      fail();
    } catch (Error e) {
      assertEquals("field missing not found in class test/Node", e.getMessage());
    }
  }

  @Test
  public void lineNumbers() throws Exception {
    HeapMethod size = heap.getObject(node).getHeapClass().getMethods()[1];
    assertEquals(11, size.pc2LineNumber(0x30006));
    assertEquals(10, size.pc2LineNumber(0x30000));
    assertEquals(12, size.pc2LineNumber(0x30040));
  }

  @Test
  public void objectFields() {
    HeapObject o = heap.getObject(node);
    assertEquals(7, o.getField(o.getHeapClass().getField("count")));
    assertEquals(0x123456789L, o.getField("stamp"));
    assertEquals(Boolean.TRUE, o.getField("flag"));
    assertEquals(heap.getObject(other), o.getField("next"));
    assertEquals("first", o.getField("name").toString());
    assertTrue(heap.getObject(other).getField("name").toString().startsWith("com.ibm.jvm.svcdump.HeapObject@"));
    assertEquals("array of test/Node", heap.getObject(array).getHeapClass().getName());
  }

  @Test
  public void reachableObjects() {
    BitSet marked = new BitSet();
    // node, other, the String and its char[]
    assertEquals(4, heap.getObject(node).numberOfReachableObjects(marked));
    // The call above marked other, so nothing new is counted.
    assertEquals(0, heap.getObject(other).numberOfReachableObjects(marked));
    // Only the array itself is unmarked.
    assertEquals(1, heap.getObject(array).numberOfReachableObjects(marked));
    // A fresh BitSet counts the array and the four objects behind it.
    assertEquals(5, heap.getObject(array).numberOfReachableObjects());
  }

  @Test
  public void depthFirstSearch() {
    // The String is the first String object reached from the array, so the search stops there.
    HeapVisitor pickString = o -> o.getHeapClass().isJavaLangString() ? o : null;
    assertEquals(heap.getObject(name), heap.getObject(array).depthFirstSearch(pickString));
    assertNull(heap.getObject(array).depthFirstSearch(o -> null));
  }
}
