/*
 * Holds the pages of one address space and reads big-endian values, C strings, Java String objects
 * and clock values out of them. Every read goes through readByte, which finds the 4096-byte page
 * by masking the address and throws when no page holds it. Wider reads are built from single
 * bytes, which is what lets them cross a page end.
 */
package com.ibm.jvm.svcdump;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;

/**
 * The storage of one address space (ASID) in a dump, page by page. Words are big-endian and reads
 * may cross a page end.
 */
public class AddressSpace {

  int     id;
  /**
   * Keyed by page address; a page whose address is not 4096-aligned can never be found by
   * readByte.
   */
  TreeMap pages = new TreeMap();

  AddressSpace(int id) {
    this.id = id;
  }

  void addPage(Page page) {
    pages.put(new Integer(page.getAddress()), page);
  }

  public int getId() {
    return id;
  }

  /**
   * The pages in ascending address.
   */
  public Enumeration getPages() {
    return Collections.enumeration(pages.values());
  }

  int readByte(int address) throws Exception {
    Page page = (Page) pages.get(new Integer(address & ~0xfff));
    if (page == null)
      throw new Exception("address " + Integer.toHexString(address) + " is not in the dump");
    // E.g. 0x20ffe looks up page 0x20000 at index 0xffe, and the next byte, 0x20fff + 1, moves on
    // to page 0x21000.
    return page.data[address & 0xfff] & 0xff;
  }

  public int readInt(int address) throws Exception {
    return (readByte(address) << 24) | (readByte(address + 1) << 16) | (readByte(address + 2) << 8)
        | readByte(address + 3);
  }

  public short readShort(int address) throws Exception {
    return (short) ((readByte(address) << 8) | readByte(address + 1));
  }

  public long readLong(int address) throws Exception {
    // The low word is masked so that its sign bit does not spill into the high word.
    return ((long) readInt(address) << 32) | (readInt(address + 4) & 0xffffffffL);
  }

  /**
   * The single-byte text up to a 0 byte.
   */
  public String readString(int address) throws Exception {
    StringBuffer sb = new StringBuffer();
    // Each byte becomes the char of the same value, 0 to 255; no code page translation is done.
    for (int c; (c = readByte(address)) != 0; address++)
      sb.append((char) c);
    return sb.toString();
  }

  /**
   * The text of a java/lang/String object: its char[] value, offset and count follow the 8-byte
   * object header, and the chars follow the array's own 8-byte header.
   */
  public String readStringObject(int address) throws Exception {
    int value = readInt(address + 8);
    int offset = readInt(address + 12);
    int count = readInt(address + 16);
    StringBuffer sb = new StringBuffer(count);
    for (int i = 0; i < count; i++)
      sb.append((char) readShort(value + 8 + ((offset + i) << 1)));
    return sb.toString();
  }

  /**
   * A TOD clock value as a Date: bit 51 is one microsecond, and 0 is 1900-01-01 00:00 UTC.
   */
  public Date mvsClockToDate(long tod) {
    // >>> 12 drops the bits below one microsecond, / 1000 gives milliseconds from 1900, and the
    // constant moves the origin to 1970.
    return new Date((tod >>> 12) / 1000 - /* ms from 1900 to 1970 */2208988800000L);
  }
}
