/*
 * Lays out a thread's stack in a TestDump and checks PrintJavaStack's output for it, and the empty
 * frame that bad method data gives. writeStack builds every structure. JUnit makes a new instance
 * for each test, so each test gets its own TestDump.
 */
package com.ibm.jvm.svcdump;

import static org.junit.Assert.assertEquals;

import com.ibm.jvm.dump.frame.StackFrame;
import com.ibm.jvm.svcdump.examples.PrintJavaStack;

import org.junit.Test;

/**
 * A thread's stack, newest first: a Java frame that leaves through returnpc to compiled code
 * running an inlined method, that method's outer method, an interpreted frame, a DSA of other code,
 * and the interpreter's JavaFrame of a native method.
 */
public class JavaFrameTest {

  TestDump d = new TestDump();
  int      javaFrame, farDsa, noMethodDsa;

  /** Code whose entry point is marked; its method data may follow within 256 bytes. */
  int entryPoint(String mark) {
    int ep = d.alloc(300);
    d.putString(ep + 4, mark);
    return ep;
  }

  /** A DSA whose back chain is the caller's DSA, whose R15 is this routine's entry point. */
  int dsa(int back, int entryPoint) {
    int dsa = d.alloc(88);
    d.putInt(dsa + 4, back);
    // The entry point goes into the caller's R15 slot, where Dsa.entryPoint reads it.
    d.putInt(back + 16, entryPoint);
    return dsa;
  }

  String writeStack() throws Exception {
    int cb = d.classblock("test/Frames", "test/Frames.java", 0);
    int mb = d.methods(cb, "a", "()V", "inl", "()V", "outer", "()V", "interp", "()V", "run", "()V");
    d.lines(mb, 0x40000, 0, 20, 8, 21);
    d.lines(mb + 300, 0x41000, 0, 30, 6, 31);
    // The fifth methodblock, run, gets 0x100 at +12, and the expected output prints it as a native
    // method.
    d.putShort(mb + 400 + 12, 0x100);

    // Each record names a methodblock and its enclosing record, with 0 for the outermost.
    int outer = d.words(mb + 200, 0);
    int inlined = d.words(mb + 100, outer);
    int jitEntry = entryPoint("JIT ");
    int mdata = jitEntry + 16;
    d.putInt(jitEntry + 8, mdata);
    d.putInt(mdata, mb + 200);
    // Two pc entries: 0x42000 leads to outer and 0x42010 to the inlined record.
    d.putInt(mdata + 12, d.words(2, 0x42000, outer, 0x42010, inlined));
    int dsa3 = d.alloc(88);
    int dsa2 = dsa(dsa3, entryPoint("MMI "));
    int dsa1 = dsa(dsa2, entryPoint("C   "));
    int dsa0 = dsa(dsa1, entryPoint("MMI "));
    // The back chain runs jit, dsa0 (MMI), dsa1 (C), dsa2 (MMI), dsa3.
    int jit = dsa(dsa0, jitEntry);
    // Saved R14, with the top bit set over pc 0x42010.
    d.putInt(jit + 12, 0x80042010);
    d.putInt(dsa0 + 80, mb + 300);
    d.putInt(dsa0 + 84, 0x41006);

    int interpreter = d.alloc(40);
    d.putInt(interpreter + 28, mb + 400);
    // dsa2's JavaFrame slot at +76 points at the interpreter's frame.
    d.putInt(dsa2 + 76, interpreter);
    javaFrame = 0x200000; // the README's example starts here
    d.putInt(javaFrame + 4, jit);
    d.putInt(javaFrame + 16, interpreter);
    d.putInt(javaFrame + 24, 0x40004);
    d.putInt(javaFrame + 28, mb);
    d.putInt(javaFrame + 36, 4);

    int far = entryPoint("JIT ");
    // The method data is 260 bytes past the entry point, beyond the 256 allowed.
    d.putInt(far + 8, far + 260);
    farDsa = dsa(d.alloc(88), far);
    int noMethod = entryPoint("JIT ");
    // The method data's first word, zeroed by alloc, names no method.
    d.putInt(noMethod + 8, noMethod + 16);
    noMethodDsa = dsa(d.alloc(88), noMethod);
    return d.write("javastack");
  }

  @Test
  public void printJavaStackWalksTheFrames() throws Exception {
    String dump = writeStack();
    assertEquals(String.join(System.lineSeparator(),
        "test/Frames.a(Frames.java:20)",
        "test/Frames.inl(Frames.java(Inlined Compiled Code))",
        "test/Frames.outer(Frames.java(Compiled Code))",
        "test/Frames.interp(Frames.java:31)",
        "test/Frames.run(Native Method)", ""),
        TestDump.printed(PrintJavaStack::main, dump, Integer.toHexString(javaFrame)));
  }

  @Test
  public void farOrZeroMethodDataIsAnEmptyFrame() throws Exception {
    Tcb tcb = new Tcb(new Jvm(new Dump(writeStack()).getDefaultAddressSpace()));
    assertEquals("empty frame", new JavaFrame(new Dsa(tcb, farDsa), StackFrame.FRAME_TYPE_JIT).toString());
    assertEquals("empty frame", new JavaFrame(new Dsa(tcb, noMethodDsa), StackFrame.FRAME_TYPE_JIT).toString());
  }
}
