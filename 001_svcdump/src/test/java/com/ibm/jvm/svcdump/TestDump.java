/*
 * Lets tests place bytes, words, strings and JVM structures at chosen addresses, then writes them
 * as a dump that Dump can read. A page is made on the first write to it, and pages are kept sorted
 * by address. alloc hands out 16-byte aligned blocks from 0x100000 upward, so blocks from it never
 * overlap; fixed addresses are the caller's to keep clear of them.
 */
package com.ibm.jvm.svcdump;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a dump in memory, the JVM's structures laid out as ../shared/DESIGN.md gives them, and
 * writes it under target/ as 4160-byte records.
 */
class TestDump {

  static final int ASID = 0x42;

  final Map<Integer, byte[]> pages = new TreeMap<>();
  int free = 0x100000;

  void putByte(int address, int value) {
    // A new page starts zeroed; the cast keeps only the low 8 bits of value.
    pages.computeIfAbsent(address & ~0xfff, a -> new byte[4096])[address & 0xfff] = (byte) value;
  }

  void putShort(int address, int value) {
    // High byte first, so putInt(a, 0x11223344) stores 11 22 33 44.
    putByte(address, value >> 8);
    putByte(address + 1, value);
  }

  void putInt(int address, int value) {
    putShort(address, value >> 16);
    putShort(address + 2, value);
  }

  /** A 0-terminated string at address. */
  void putString(int address, String text) {
    // Each char keeps only its low 8 bits.
    for (int i = 0; i < text.length(); i++)
      putByte(address + i, text.charAt(i));
    putByte(address + text.length(), 0);
  }

  /** Zeroed storage, 16-byte aligned as a classblock must be. */
  int alloc(int size) {
    int address = free;
    // Rounds up to 16, so alloc(88) takes 96 bytes.
    free += (size + 15) & ~15;
    // Writing zeros makes the pages exist, so reads of untouched fields find 0 rather than a
    // missing page.
    for (int i = 0; i < size; i++)
      putByte(address + i, 0);
    return address;
  }

  int string(String text) {
    int address = alloc(text.length() + 1);
    putString(address, text);
    return address;
  }

  int words(int... values) {
    int address = alloc(4 * values.length);
    for (int i = 0; i < values.length; i++)
      putInt(address + 4 * i, values[i]);
    return address;
  }

  int classblock(String name, String source, int superclass) {
    int cb = alloc(192);
    // The name pointer goes at +8+56 and the source at +8+64; the superclass classblock goes at
    // +76, 0 for none.
    putInt(cb + 8 + 56, string(name));
    putInt(cb + 8 + 64, string(source));
    putInt(cb + 76, superclass);
    return cb;
  }

  /** Methodblocks from name and signature pairs; returns the first. */
  int methods(int cb, String... nameSignature) {
    int count = nameSignature.length / 2;
    // 100-byte methodblocks hold the classblock at +0, the signature at +4 and the name at +8; the
    // table address goes to cb+100 and the count to cb+146.
    int table = alloc(100 * count);
    for (int i = 0; i < count; i++) {
      putInt(table + 100 * i, cb);
      putInt(table + 100 * i + 8, string(nameSignature[2 * i]));
      putInt(table + 100 * i + 4, string(nameSignature[2 * i + 1]));
    }
    putInt(cb + 100, table);
    putShort(cb + 146, count);
    return table;
  }

  /** Code of a method and its line number table from (pc, line) pairs. */
  void lines(int mb, int code, int... pcLine) {
    int table = alloc(2 * pcLine.length);
    for (int i = 0; i < pcLine.length; i++)
      putShort(table + 2 * i, pcLine[i]);
    // Code address at +20, table at +44, and at +52 the number of pairs, e.g. 3 for six values.
    putInt(mb + 20, code);
    putInt(mb + 44, table);
    putInt(mb + 52, pcLine.length / 2);
  }

  /**
   * Instance fieldblocks from name and signature pairs, at offsets 0, 4, ... (8 bytes for J and D),
   * and the class's object_offsets list of its reference slots.
   */
  void fields(int cb, String... nameSignature) {
    int count = nameSignature.length / 2;
    int table = alloc(24 * count);
    // One slot more than there are fields, so the list always ends in 0.
    int[] references = new int[count + 1];
    int offset = 0;
    for (int i = 0, r = 0; i < count; i++) {
      int fb = table + 24 * i;
      char type = nameSignature[2 * i + 1].charAt(0);
      boolean reference = type == 'L' || type == '[';
      putInt(fb + 8, string(nameSignature[2 * i]));
      putInt(fb + 4, string(nameSignature[2 * i + 1]));
      // 2 flags a reference field, 0 anything else.
      putShort(fb + 14, reference ? 2 : 0);
      putInt(fb + 20, offset);
      // A reference slot is an object offset: the field offset plus the 8-byte header.
      if (reference)
        references[r++] = 8 + offset;
      // J and D take 8 bytes; every other type takes 4, Z included.
      offset += (type == 'J' || type == 'D') ? 8 : 4;
    }
    putInt(cb + 104, table);
    putShort(cb + 148, count);
    putInt(cb + 184, words(references));
  }

  /** A java/lang/String object and its char[]. */
  int stringObject(int stringClass, String text) {
    int chars = alloc(8 + 2 * text.length());
    // Array header: the word 5, then the length; the chars follow at +8.
    putInt(chars, 5);
    putInt(chars + 4, text.length());
    for (int i = 0; i < text.length(); i++)
      putShort(chars + 8 + 2 * i, text.charAt(i));
    int string = alloc(20);
    putInt(string, stringClass);
    putInt(string + 8, chars);
    // The offset at +12 stays 0 from alloc.
    putInt(string + 16, text.length());
    return string;
  }

  /**
   * Writes target/NAME.dmp: a record that is not storage, the pages, then a page of another ASID
   * at the first page's address, which the default address space must not see.
   */
  String write(String name) throws IOException {
    File file = new File("target", name + ".dmp");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      // An all-zero record: its bytes 4-5 are not the storage mark, so Dump skips it.
      out.write(new byte[4160]);
      for (Map.Entry<Integer, byte[]> page : pages.entrySet())
        record(out, ASID, page.getKey(), page.getValue());
      byte[] other = new byte[4096];
      java.util.Arrays.fill(other, (byte) 0xff);
      // Needs at least one page, or next() throws; the 0xff page in ASID+1 lets tests tell whether
      // reads reach another space.
      record(out, ASID + 1, pages.keySet().iterator().next(), other);
    }
    return file.getPath();
  }

  interface Main {
    void main(String[] args) throws Exception;
  }

  /** What a program's main prints to System.out. */
  static String printed(Main main, String... args) throws Exception {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.PrintStream out = System.out;
    System.setOut(new java.io.PrintStream(bytes, true));
    try {
      main.main(args);
    } finally {
      // Restored even when main throws.
      System.setOut(out);
    }
    return bytes.toString();
  }

  static void record(DataOutputStream out, int asid, int address, byte[] page) throws IOException {
    byte[] prefix = new byte[64];
    prefix[4] = (byte) 0xC3;
    prefix[5] = (byte) 0xE5;
    prefix[6] = (byte) (asid >> 8);
    prefix[7] = (byte) asid;
    java.nio.ByteBuffer.wrap(prefix).putInt(24, address);
    out.write(prefix);
    out.write(page);
  }
}
