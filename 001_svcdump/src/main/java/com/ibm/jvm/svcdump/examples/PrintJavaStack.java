/*
 * Opens the dump, builds a JVM on its default address space and prints frames, following
 * previous() until it returns null.
 */
package com.ibm.jvm.svcdump.examples;

import com.ibm.jvm.svcdump.Dump;
import com.ibm.jvm.svcdump.JavaFrame;
import com.ibm.jvm.svcdump.Jvm;
import com.ibm.jvm.svcdump.Tcb;

/**
 * Prints a thread's Java stack: the arguments are a dump file and the address of a JavaFrame in
 * hex. Each frame is printed, from that one back to the first.
 */
public class PrintJavaStack
{
    public static void main(String[] args)
    {
        try
        {
            Dump dump = new Dump(args[0]);
            Tcb tcb = new Tcb(new Jvm(dump.getDefaultAddressSpace()));
            // The address is parsed in base 16, so 200000 means 0x200000.
            for (JavaFrame frame = new JavaFrame(Integer.parseInt(args[1], 16), tcb); frame != null; frame = frame.previous())
            {
                System.out.println(frame);
            }
        }
        catch (Exception e)
        {
            // A missing argument or an unreadable address also ends here, with the trace and a
            // one-line message.
            e.printStackTrace();
            System.out.println("Oops: " + e);
        }
    }
}
