/*
 * Keeps one page's address and raw bytes; getIntArray turns its 4096 bytes into 1024 ints in
 * ByteBuffer's default big-endian order.
 */
package com.ibm.jvm.svcdump;

/**
 * One 4096-byte page of storage from a dump.
 */
public class Page {

  int    address;
  byte[] data;

  Page(int address, byte[] data) {
    this.address = address;
    this.data = data;
  }

  public int getAddress() {
    return address;
  }

  /**
   * The page's 1024 big-endian words.
   */
  public int[] getIntArray() {
    int[] words = new int[data.length >> 2];
    java.nio.ByteBuffer.wrap(data).asIntBuffer().get(words);
    return words;
  }
}
