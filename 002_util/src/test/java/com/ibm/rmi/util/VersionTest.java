/*
 * Tests three things in Version: what main prints, the JDK check, and the trace logging. Output is
 * captured through a helper that swaps System.out or System.err for a buffer and always puts the
 * original back.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.CORBA.ras.ORBRas;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class VersionTest {

  /** What run prints to System.out (err false) or System.err (err true). */
  static String printed(boolean err, Runnable run) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream saved = err ? System.err : System.out;
    // Autoflush is on, so every println reaches the buffer before it is read.
    PrintStream capture = new PrintStream(bytes, true);
    if (err) System.setErr(capture); else System.setOut(capture);
    try {
      run.run();
    } finally {
      // This runs in finally, so a run that throws cannot leave the process writing into the
      // buffer.
      if (err) System.setErr(saved); else System.setOut(saved);
    }
    return bytes.toString();
  }

  @Test
  public void mainPrintsTheVersion() {
    String out = printed(false, () -> Version.main(new String[0]));
    assertEquals("IBM Java ORB build ca1411-20040301 version 14:1" + System.lineSeparator(), out);
  }

  @Test
  public void checkVersionsRefusesOnlyAMismatchedJdk() {
    // The real java.version and then 17 are both expected to pass. Only 1.3.1 should raise
    // INITIALIZE.
    Version.checkVersions();
    String version = System.getProperty("java.version");
    try {
      System.setProperty("java.version", "17");
      Version.checkVersions();
      System.setProperty("java.version", "1.3.1");
      // Error output is captured so that, if no exception comes, fail reports whatever
      // checkVersions printed.
      String err = printed(true, Version::checkVersions);
      fail(err);
    } catch (INITIALIZE e) {
      assertEquals(0x4942F005, e.minor);
      assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
    } finally {
      // The real property is restored even when an assertion fails.
      System.setProperty("java.version", version);
    }
  }

  @Test
  public void logVersionsTracesOnlyWhenTraceIsOn() {
    // Set explicitly because the flag's starting value depends on com.ibm.CORBA.Debug.
    ORBRas.isTrcLogging = false;
    assertEquals("", printed(true, Version::logVersions));
    ORBRas.isTrcLogging = true;
    String[] lines = printed(true, Version::logVersions).split(System.lineSeparator());
    // Turned off before the assertions, so a failed assertion does not leave trace on for later
    // tests.
    ORBRas.isTrcLogging = false;
    assertEquals(2, lines.length);
    assertTrue(lines[0], lines[0].endsWith(Version.FULL));
  }
}
