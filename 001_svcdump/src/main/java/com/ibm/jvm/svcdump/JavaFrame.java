package com.ibm.jvm.svcdump;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.frame.StackFrame;

/**
 * This class implements the dump viewer Frame interface to provide a common
 * format for displaying different types of stack frames.
 * 
 * Java Frames can be constructed from one of three types of data; an MMI
 * frame (which in turn is constructed from a DSA), a JIT frame (also
 * constructed from a DSA) or in truly exceptional cases, a JavaFrame C struct.
 */
public class JavaFrame extends DvJavaFrame
{
    /**
     * Set only by the JavaFrame(int, Tcb) constructor; frames built from a Dsa leave it 0.
     */
    Dsa dsa;
    AddressSpace space;
    JavaFrame previous;
    /**
     * Inlined-method table entry for a JIT frame; 0 means none. The word at sf is the method and
     * the word at sf + 4 links to the enclosing inlined entry.
     */
    int sf;
    int address;
    Tcb tcb;
    HeapMethod mb;
    String toString;
    String description;

    public JavaFrame(Dsa dsa, int frame_type) throws Exception
    {
        this.dsa = dsa;
        this.frameType = frame_type;
        space = dsa.space;
        tcb = dsa.tcb;

        /* if it's a JIT frame, find and record the inlined method if we are in one */
        if (frameType == StackFrame.FRAME_TYPE_JIT)
        {
            int mdata = dsa.getMdata();
            int gpr14 = dsa.reg(14);
            // Clears the top bit so the signed compare with table keys below sees a 31-bit value.
            int sp = gpr14 & 0x7fffffff;

            /* if mdata indicates a jit method, and has tables, look thru the
               inlined method table and try to match the sp */
            int addr = space.readInt(mdata);
            // A method word of 0 or -1 at mdata means there is no method, so there is no table to
            // search.
            if ((addr != 0) && (addr != -1))
            {
                addr = space.readInt(mdata + 12);
                if (addr != 0)
                {
                    /* look thru the table */
                    int elems = space.readInt(addr);
                    addr += 4;
                    for (int i = 0; i < elems; ++i)
                    {
                        int key = space.readInt(addr);
                        if (key == sp)
                        {
                            sf = space.readInt(addr + 4);
                            break;
                        }
                        if (key > sp) break;
                        addr += 8;
                    }
                }
            }
        }
    }

    /*
     * Constructor which allows setting the inlined procedure field.
     */
    public JavaFrame(Dsa dsa, int frame_type, int sf) throws Exception
    {
        this.dsa = dsa;
        this.frameType = frame_type;
        this.sf = sf;
        space = dsa.space;
        tcb = dsa.tcb;
    }

    public JavaFrame(int address, Tcb tcb)
    {
        this.address = address;
        this.tcb = tcb;
        space = tcb.space;
        frameType = StackFrame.FRAME_TYPE_JAVA;
    }

    /**
     * All instances of this class represent real frames.
     */
    public boolean isPseudo()
    {
        return false;
    }

    public JavaFrame previous() throws Exception
    {
        Assert(tcb != null);

        /* deal with bookkeeping stuff; ie: caching/etc. */
        if (null != previous) return previous;

        /*
         * If we are a jit frame, check to see if there is a sf.
         * This frame is real and workable so we can move backwards in it.
         */
        if (frameType == StackFrame.FRAME_TYPE_JIT)
        {
            // Follows the link at sf + 4. A nonzero link means the caller is another inlined level
            // inside the same Dsa.
            int s = sf;
            if (s != 0) s = space.readInt(s + 4);
            if (s != 0)
            {
                /* because inlined frames have a fullfarce backpointer, we
                   can simply create a new frame for that address */
                previous = new JavaFrame(dsa, frameType, s);
            }
            else
            {
                /* apply the magic interface to find the previous chain */
                Dsa dsa = this.dsa.jitFramePrevious();
                if (dsa.isJitFrame())
                {
                    /* the next thing was another JIT frame */
                    previous = new JavaFrame(dsa, StackFrame.FRAME_TYPE_JIT);
                }
                else
                {
                    /* the next thing is an MMI frame; rinse and repeat */
                    previous = new JavaFrame(dsa, StackFrame.FRAME_TYPE_MMI);
                }
            }
        }

        else if (frameType == StackFrame.FRAME_TYPE_JAVA)
        {
            /* the backpointer should be a valid MMI frame, said frame should
               be backed by a Dsa that rinses and repeats.  generally, we can
               count on the backpointer being good, however in the hpi
               launch case it's possible that the JavaFrame is a 'created' one
               after seeing evidence that the MMI JavaFrame just doesn't exist
               any more */

            Assert(dsa == null);
            // Stays 0 at the end of the chain; then previous is left null and null is returned.
            int prev = 0;

            int prev_offset = CType.offsetof("JavaFrame", "prev", 16);
            int fp_offset = CType.offsetof("JavaFrame", "profiler_info", 36);
            int fp = space.readInt(address + fp_offset);
            prev = space.readInt(address + prev_offset);

            // The low two bits of fp are masked before comparing with prev. With no fp, or fp
            // equal to prev, the prev JavaFrame is followed directly. Otherwise returnpc gives the
            // caller's Dsa.
            if ((prev == 0) || (fp == 0) || ((fp & ~3) == prev))
            {
                if (prev != 0) previous = new JavaFrame(prev, tcb);
            }
            else
            {
                int returnpc_offset = CType.offsetof("JavaFrame", "returnpc", 4);
                int returnpc = space.readInt(address + returnpc_offset);
                Dsa pdsa = new Dsa(tcb, returnpc);
                if (pdsa.isJitFrame()) previous = new JavaFrame(pdsa, StackFrame.FRAME_TYPE_JIT);
                else previous = new JavaFrame(pdsa, StackFrame.FRAME_TYPE_MMI);
            }
        }

        /* MMI frames are backed by a Dsa; walk back to the next MMI or JIT frame */
        else
        {
            /* apply the magic interface to find the previous chain */
            Dsa dsa = this.dsa.jitFramePrevious();
            // Dsa entries that are neither MMI nor JIT are skipped. The loop ends only once one of
            // the two is found.
            while (true)
            {
                if (dsa.isMmiFrame())
                {
                    /* be defensive; use JavaFrame to get the next JavaFrame */
                    int last_frame = dsa.prevJavaFrame();
                    // Prefers the JavaFrame struct chain when the Dsa points to one, and falls
                    // back to treating the Dsa itself as the MMI frame.
                    if (last_frame != 0)
                    {
                        previous = new JavaFrame(last_frame, tcb);
                    }
                    else
                    {
                        previous = new JavaFrame(dsa, StackFrame.FRAME_TYPE_MMI);
                    }
                    break;
                }

                if (dsa.isJitFrame())
                {
                    /* the next thing was another JIT frame */
                    previous = new JavaFrame(dsa, StackFrame.FRAME_TYPE_JIT);
                    break;
                }

                /* apply the magic interface in search of something else */
                dsa = dsa.jitFramePrevious();
            }
        }
        // Resolving the method here makes read errors for the caller surface from previous()
        // rather than later.
        if (null != previous)
        {
            /* resolve and cache the method of the previous frame */
            previous.mb();
        }
        return previous;
    }

    /**
     * Returns the HeapMethod that this frame represents.  This may return
     * null if the frame was legal, yet corrupt.
     */
    public HeapMethod mb() throws Exception
    {
        if (null == mb)
        {
            if (frameType == StackFrame.FRAME_TYPE_JIT)
            {
                /* mdata must lie within 256 bytes of the entry point */
                int mdata = dsa.getMdata();
                int entry = dsa.entryPoint();
                // For example, with an entry point of 0x1000, mdata must lie in 0x1000..0x1100
                // inclusive.
                if ((mdata < entry) || (mdata > entry + 256)) return null;

                /* prefer the inlined method entry if one was found */
                if (sf != 0)
                {
                    int addr = space.readInt(sf);
                    mb = new HeapMethod(tcb.jvm, addr);
                }
                else
                {
                    int addr = space.readInt(mdata);
                    // 0 or -1 marks a method word with no method, the same markers checked in
                    // the constructor.
                    if ((addr == 0) || (addr == -1)) return null;
                    mb = new HeapMethod(tcb.jvm, addr);
                }
            }
            else if (frameType == StackFrame.FRAME_TYPE_MMI)
            {
                mb = dsa.mb();
            }
            else if (frameType == StackFrame.FRAME_TYPE_JAVA)
            {
                int currentmethod_offset = CType.offsetof("JavaFrame", "current_method", 28);
                int addr = space.readInt(address + currentmethod_offset);
                // A zero current_method leaves mb null, which callers treat as an empty frame.
                if (addr != 0) mb = new HeapMethod(tcb.jvm, addr);
            }
            else
            {
                Assert(false);
            }
        }
        return mb;
    }

    String sourceName(HeapClass hc) throws Exception
    {
        String sn = hc.cbSourceName();
        // Keeps only the file name, so "java/lang/Object.java" becomes "Object.java".
        int i = sn.lastIndexOf('/');
        if (i >= 0) sn = sn.substring(i + 1);
        return sn;
    }

    String sourceName() throws Exception
    {
        return sourceName(mb().classclass);

    }

    /**
     * Only MMI and JAVA frames have a bytecode pc; JIT frames throw Error, and description() never
     * calls this for them.
     */
    int lastpc() throws Exception
    {
        if (frameType == StackFrame.FRAME_TYPE_MMI)
        {
            return dsa.last_pc();
        }
        else if (frameType == StackFrame.FRAME_TYPE_JAVA)
        {
            int lastpc_offset = CType.offsetof("JavaFrame", "lastpc", 24);
            return space.readInt(address + lastpc_offset);
        }
        else throw new Error("uh oh");
    }

    /**
     * Returns a description of this frame: the source file name with the
     * line number or the kind of compiled code, or "Native Method".
     */
    public String description()
    {
        if (null != description) return description;

        try
        {
            // An empty description is cached, unlike toString(), which does not cache "empty
            // frame".
            if (mb() == null)
            {
                description = "";
                return description;
            }

            if (mb().mbIsNative())
            {
                description = "Native Method";
                return description;
            }
            if ((frameType == StackFrame.FRAME_TYPE_MMI) || (frameType == StackFrame.FRAME_TYPE_JAVA))
            {
                /* figure out the line number */
                try
                {
                    /* first force a check to make sure it has bytecodes */
                    mb().mbByteCode();

                    int lineno = mb().pc2LineNumber(lastpc());

                    description = sourceName() + ":" + lineno;
                }
                catch (Exception e)
                {
                    /* abandon a line number guess */
                    description = sourceName();
                }
            }
            else if (frameType == StackFrame.FRAME_TYPE_JIT)
            {
                // The frame counts as inlined only when its entry links to an enclosing one; the
                // outermost entry of an inlined chain reads as plain compiled code.
                if ((sf != 0) && (space.readInt(sf + 4) != 0))
                {
                    description = sourceName() + "(Inlined Compiled Code)";
                }
                else
                {
                    description = sourceName() + "(Compiled Code)";
                }
            }
            else
            {
                Assert(false);
            }
            return description;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Error("Unexpected exception: " + e);
        }
    }

    /**
     * Returns the fullname of this frame.
     */
    public String fullname()
    {
        try
        {
            if (mb() == null) return "empty frame";
            return mb().fullnameNoSig();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Error("Unexpected exception: " + e);
        }
    }

    public String toString()
    {
        if (null != toString) return toString;

        try
        {
            if (mb() == null)
            {
                return "empty frame";
            }
            toString = mb().fullnameNoSig() + "(" + description() + ")";
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Error("Unexpected exception: " + e);
        }
        return toString;
    }

    static String hex(int i)
    {
        return Integer.toHexString(i);
    }

    /**
     * Throws Error unconditionally, so these checks run whether or not JVM assertions are enabled.
     */
    static void Assert(boolean c)
    {
        if (!c) throw new Error("assert failed!");
    }
}
