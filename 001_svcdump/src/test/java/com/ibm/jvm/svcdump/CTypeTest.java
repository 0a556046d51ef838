/*
 * Checks that a layout file named by svcdump.ctypes moves the place where Jvm.getClass reads a
 * class name.
 */
package com.ibm.jvm.svcdump;

import static org.junit.Assert.assertEquals;

import java.io.FileWriter;

import org.junit.Test;

public class CTypeTest {

  @Test
  public void layoutFileMovesAnOffset() throws Exception {
    try (FileWriter out = new FileWriter("target/ctypes.properties")) {
      out.write("Classjava_lang_Class=128\nClassjava_lang_Class.name=68\n");
    }
    // Must be set before anything in this JVM calls CType.layout, which reads the property only
    // once.
    System.setProperty("svcdump.ctypes", "target/ctypes.properties");
    TestDump d = new TestDump();
    int cb = d.classblock("test/Default", "test/Default.java", 0);
    // Only the moved slot names test/Moved; the default slot at +56 still names test/Default.
    d.putInt(cb + 8 + 68, d.string("test/Moved"));
    Jvm jvm = new Jvm(new Dump(d.write("ctypes")).getDefaultAddressSpace());
    assertEquals("test/Moved", jvm.getClass(cb).getName());
  }
}
