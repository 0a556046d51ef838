/*
 * Builds small dumps with TestDump and checks the HPI trace printer's output and the rules of
 * AddressSpace and Dump: cross-page reads, missing addresses, bad file lengths and clock
 * conversion.
 */
package com.ibm.jvm.svcdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.jvm.svcdump.examples.PrintHpiTrace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import org.junit.Test;

public class DumpTest {

  /** 2004-03-01 10:20:30.456 UTC as a TOD clock value. */
  static final long TOD = (1078136430456L + 2208988800000L) * 1000 << 12;

  /**
   * A trace table at 0x10100-0x10180 whose scan starts at 0x10100 + skip, with records from 0x10120:
   * one with one argument, one with no format string, and one that wraps at the table's end.
   */
  static String traceDump(String name, int skip, int recordAsid) throws IOException {
    TestDump d = new TestDump();
    d.putString(0x10000, "***JAVA_TRACE_TABLE****");
    d.putString(0x10018, "S390JAVA");
    // The skip lands in the header at +0x20, and the printer's first line shows it as the offset.
    d.putInt(0x10020, skip);
    d.putInt(0x1002c, 0x80);
    d.putInt(0x10030, 0x10180);
    d.putInt(0x10034, 0x10100);
    // Records follow one another: 0x10120 + 36 = 0x10144, 0x10144 + 32 = 0x10164, and 0x10164 + 60
    // runs past the table end at 0x10180.
    int[] at = { 0x10120, 0x10144, 0x10164 };
    int[] len = { 36, 32, 60 };
    // 0 leaves the second record without a format string.
    int[] fmt = { d.string("open %x"), 0, d.string("close") };
    for (int i = 0; i < 3; i++) {
      // Each record is one millisecond after the one before, which gives 456 and 457 in the
      // expected output.
      long tod = TOD + ((long) i * 1000 << 12);
      d.putInt(at[i], len[i]);
      d.putInt(at[i] + 4, fmt[i]);
      d.putInt(at[i] + 8, (int) (tod >>> 32));
      d.putInt(at[i] + 12, (int) tod);
      d.putInt(at[i] + 16, 0x7f00);
      d.putInt(at[i] + 20, recordAsid);
    }
    // The first record gets 1 at +24 and 0xbeef at +32; the expected output prints 0xbeef for its
    // %x.
    d.putInt(0x10120 + 24, 1);
    d.putInt(0x10120 + 32, 0xbeef);
    return d.write(name);
  }

  @Test
  public void printHpiTracePrintsTheRecords() throws Exception {
    // Date.toString uses the default zone, so the expected text needs UTC; the change holds for
    // the rest of the JVM.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    String out = TestDump.printed(PrintHpiTrace::main, traceDump("hpitrace", 0x20, TestDump.ASID));
    assertEquals(String.join(System.lineSeparator(),
        "found hpi trace, offset = 20 table start = 10100 table end = 10180 table size = 80 asid = 42",
        "Trace begins at Mon Mar 01 10:20:30 UTC 2004",
        "10:20:30:456 tcb 7f00 open %x beef ",
        "10:20:30:457 tcb 7f00 No format string ",
        "skipping last record", ""), out);
  }

  @Test(timeout = 10000)
  public void printHpiTraceWithoutAValidRecord() throws Exception {
    String out = TestDump.printed(PrintHpiTrace::main, traceDump("hpitrace-invalid", 0, 0));
    assertTrue(out, out.endsWith("could not find a valid record!" + System.lineSeparator()));
  }

  @Test
  public void readerRules() throws Exception {
    TestDump d = new TestDump();
    // The int spans pages 0x20000 and 0x21000, two bytes in each.
    d.putInt(0x20ffe, 0x11223344);
    AddressSpace space = new Dump(d.write("reader")).getDefaultAddressSpace();
    assertEquals(0x11223344, space.readInt(0x20ffe));
    try {
      space.readInt(0x50000000);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("50000000"));
    }
    try (FileOutputStream out = new FileOutputStream("target/short.dmp")) {
      // One byte more than a single 4160-byte record.
      out.write(new byte[4161]);
    }
    try {
      new Dump("target/short.dmp");
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("not a dump"));
    }
    // The 1900-to-1970 correction must bring this clock value to 0 ms.
    assertEquals(0, space.mvsClockToDate(0x7d91048bca000000L).getTime());
  }
}
