/*
 * Scans each page of a dump's default address space for a trace table header, then prints that
 * table's records as timestamped lines. At each int that equals a marker word, it checks a header
 * string and a version string, then reads an offset, the table size and the table's start and end
 * addresses from fixed offsets. It probes word by word around the circular table, starting at the
 * table start plus the offset, for a record carrying this address space's id and a plausible
 * length. From there it prints records until the table size is used up or the cursor comes back to
 * where the probe began. The program returns after the first matching header, whether or not a
 * record was found.
 */
package com.ibm.jvm.svcdump.examples;

import com.ibm.jvm.svcdump.AddressSpace;
import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.Page;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class PrintHpiTrace
{
    public static void main(String[] args)
    {
        try
        {
            Dump dump = new Dump(args[0]);
            AddressSpace space = dump.getDefaultAddressSpace();
            Enumeration penum = space.getPages();
            while (penum.hasMoreElements())
            {
                Page page = (Page) penum.nextElement();
                int[] data = page.getIntArray();
                for (int i = 0; i < data.length; i++)
                {
                    // Comparing one int is a cheap filter before reading a string at that address.
                    if (data[i] != 707406410) continue;
                    // The array index is in ints, so shifting by two gives a byte offset: index 3
                    // is the page address plus 12.
                    int ix = page.getAddress() + (i << 2);
                    String str = space.readString(ix);
                    if (!str.equals("***JAVA_TRACE_TABLE****")) continue;
                    String ver = space.readString(ix + 24);
                    if (!ver.equals("S390JAVA")) continue;
                    int skip = space.readInt(ix + 32);
                    int trek = space.readInt(ix + 44);
                    int tend = space.readInt(ix + 48);
                    int tbeg = space.readInt(ix + 52);
                    int tcur = tbeg + skip;
                    int tcur_orig = tcur;
                    int asid = space.getId();
                    System.out.println("found hpi trace, offset = " + hex(skip) + " table start = " + hex(tbeg) + " table end = " + hex(tend) + " table size = " + hex(trek) + " asid = "
                        + hex(asid));

                    boolean found = false;
                    while (true)
                    {
                        try
                        {
                            // A candidate record holds the address space id at +20 and a length
                            // from 32 up to 99 in its first word.
                            if (space.readInt(tcur + 20) == asid)
                            {
                                int len = space.readInt(tcur);
                                if ((len >= 32) && (len < 100))
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // On unreadable memory the probe restarts at the table start, because
                            // the increment below adds 4 back.
                            tcur = tbeg - 4;
                        }
                        tcur += 4;
                        // The cursor wraps at the table end, and a full circle back to the
                        // starting word without a match ends the probe.
                        if (tcur >= tend) tcur = tbeg;
                        if (tcur == tcur_orig) break;
                    }

                    if (!found)
                    {
                        System.out.println("could not find a valid record!");
                        return;
                    }

                    /* position of the first valid record */
                    int tfound = tcur;
                    int trek_copy = 0;
                    boolean first = true;
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                    // If the first valid record lies below the starting word, printing stops on
                    // reaching that word. Otherwise the cursor may run from the first record up to
                    // the end and then, after wrapping, up to the starting word.
                    while ((trek_copy < trek) && ((tfound < tcur_orig) ? (tcur < tcur_orig) : ((tcur < tcur_orig) || (tcur >= tfound))))
                    {
                        int len = space.readInt(tcur);
                        // A record counts as whole only if it ends before the table end.
                        if (tcur+len < tend)
                        {
                            int nfmt = space.readInt(tcur + 4);
                            int timeH = space.readInt(tcur + 8);
                            int timeL = space.readInt(tcur + 12);
                            // Masking keeps the low word unsigned so its sign bit cannot spill
                            // into the high half: a low word of -1 becomes 0xffffffff.
                            long clocktod = timeL & 0xffffffffL;
                            clocktod |= ((long) timeH) << 32;

                            Date nt = space.mvsClockToDate(clocktod);
                            if (first)
                            {
                                System.out.println("Trace begins at " + nt);
                                first = false;
                            }
                            String timestamp = sdf.format(nt);

                            String fmt = "No format string";
                            if (nfmt != 0) fmt = space.readString(nfmt);

                            int tid = space.readInt(tcur + 16);
                            int extra = space.readInt(tcur + 24);

                            System.out.print(timestamp + " tcb " + hex(tid) + " " + fmt + " ");

                            // Extra argument words follow the 32-byte record header, one int each.
                            for (int n = 0; n < extra; n++)
                            {
                                int val = space.readInt(tcur + 32 + (n << 2));
                                System.out.print(hex(val) + " ");
                            }

                            System.out.println("");
                            tcur += len;
                            trek_copy += len;
                        }
                        else
                        {
                            /* at the wrap point, simply skip over it. */
                            tcur += len - trek;
                            // The record's full length still counts toward the table size, so the
                            // loop ends even when records keep wrapping.
                            trek_copy += len;

                            System.out.println("skipping last record");
                        }
                    }
                    return;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("Oops: " + e);
        }
    }

    static String hex(int i)
    {
        return Integer.toHexString(i);
    }
}
