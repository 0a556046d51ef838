/*
 * Loads a properties table of C type sizes and member offsets once, on first use, and answers
 * lookups from it. Both offsetof and find go through layout(), which reads the file named by
 * svcdump.ctypes into a static Properties. With no such property the table stays empty, so every
 * lookup falls back to the caller's default or to null.
 */
package com.ibm.jvm.dump.format;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Sizes and member offsets of the JVM's C types. They come from the layout file that the system
 * property svcdump.ctypes names, read once: properties lines "Type=size" and "Type.member=offset".
 * Without a file, or for what it does not name, callers use their own defaults.
 */
public class CType {

  /**
   * Null until the first layout() call and never reset, so the property is read only once per JVM.
   */
  static Properties layout;

  String name;
  int    size;

  CType(String name, int size) {
    this.name = name;
    this.size = size;
  }

  static synchronized Properties layout() {
    if (layout == null) {
      Properties p = new Properties();
      String file = System.getProperty("svcdump.ctypes");
      if (file != null) {
        try {
          InputStream in = new FileInputStream(file);
          try {
            p.load(in);
          } finally {
            in.close();
          }
        } catch (IOException e) {
          // Layout stays null on this path, so a later call tries the file again.
          throw new Error("cannot read svcdump.ctypes file " + file + ": " + e);
        }
      }
      layout = p;
    }
    return layout;
  }

  /**
   * The offset of member in type from the layout file, else dflt.
   */
  public static int offsetof(String type, String member, int dflt) {
    String value = layout().getProperty(type + "." + member);
    // decode accepts decimal or 0x hex, so 68 and 0x44 give the same offset; a value that is not a
    // number throws NumberFormatException.
    return (value == null) ? dflt : Integer.decode(value.trim()).intValue();
  }

  /**
   * The type whose size the layout file gives, or null.
   */
  public static CType find(String type) {
    String value = layout().getProperty(type);
    return (value == null) ? null : new CType(type, Integer.decode(value.trim()).intValue());
  }

  public int getSize() {
    return size;
  }
}
