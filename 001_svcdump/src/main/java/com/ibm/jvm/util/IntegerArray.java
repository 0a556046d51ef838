/*
 * Collects ints in an array that doubles when it is full.
 */
package com.ibm.jvm.util;

/**
 * A growable array of ints.
 */
public class IntegerArray {

  int[] data = new int[16];
  int   size;

  public void add(int value) {
    if (size == data.length) {
      // Starts at 16, so the 17th add grows it to 32.
      int[] bigger = new int[size * 2];
      System.arraycopy(data, 0, bigger, 0, size);
      data = bigger;
    }
    data[size++] = value;
  }

  public int[] toArray() {
    // Copies only the used part.
    int[] result = new int[size];
    System.arraycopy(data, 0, result, 0, size);
    return result;
  }
}
