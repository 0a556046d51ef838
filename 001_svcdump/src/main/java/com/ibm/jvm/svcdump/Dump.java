/*
 * Loads a whole dump file into memory, grouping its storage pages by ASID into AddressSpace
 * objects. The constructor reads records in order until the count derived from the file length is
 * used up, and the first ASID it sees becomes the default space.
 */
package com.ibm.jvm.svcdump;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * A dump file: 4160-byte records, each a 64-byte prefix and a 4096-byte page. A storage record has
 * "CV" in EBCDIC at prefix bytes 4-5, its ASID at bytes 6-7 and its page's address at bytes 24-27;
 * other records are skipped.
 */
public class Dump {

  static final int PREFIX_SIZE = 64;
  static final int PAGE_SIZE   = 4096;

  Hashtable    spaces = new Hashtable();
  AddressSpace defaultSpace;

  public Dump(String path) throws IOException {
    File file = new File(path);
    long length = file.length();
    // A 4161-byte file is rejected here, before any reading.
    if (length % (PREFIX_SIZE + PAGE_SIZE) != 0)
      throw new IOException(path + " is not a dump: its length " + length + " is not a multiple of "
          + (PREFIX_SIZE + PAGE_SIZE));
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      byte[] prefix = new byte[PREFIX_SIZE];
      // Wraps the same array, so after each readFully the fields show the current record's prefix,
      // read big-endian.
      ByteBuffer fields = ByteBuffer.wrap(prefix);
      for (long n = length / (PREFIX_SIZE + PAGE_SIZE); n > 0; n--) {
        in.readFully(prefix);
        byte[] data = new byte[PAGE_SIZE];
        in.readFully(data);
        // The page is read before this test so that skipping a record keeps the stream on a record
        // boundary.
        if (prefix[4] != (byte) 0xC3 || prefix[5] != (byte) 0xE5)
          continue;
        Integer asid = new Integer(fields.getShort(6) & 0xffff);
        int address = fields.getInt(24);
        AddressSpace space = (AddressSpace) spaces.get(asid);
        if (space == null) {
          space = new AddressSpace(asid.intValue());
          spaces.put(asid, space);
          if (defaultSpace == null)
            defaultSpace = space;
        }
        // A second page at the same address in one ASID replaces the first.
        space.addPage(new Page(address, data));
      }
    } finally {
      in.close();
    }
  }

  /**
   * The address space of the first storage record.
   */
  public AddressSpace getDefaultAddressSpace() {
    return defaultSpace;
  }
}
