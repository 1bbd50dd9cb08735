/*
 * Turns String and Object printing into FINEST XLog records. Each print call becomes its own
 * record through println, while PrintStream methods not overridden here write to the in-memory
 * buffer instead.
 */
package com.pelrara.sync.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * PrintStream that sends printed text to the log at FINEST level.
 */
public class XLogPrintStream extends PrintStream
{
    public XLogPrintStream()
    {
        super(new ByteArrayOutputStream());
    }

    public void print(String x)
    {
        println(x);
    }

    public void print(Object x)
    {
        println(x);
    }

    public void println(String x)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.logging", "XLogPrintStream", "println", 37, 0, x);
        }
    }

    public void println(Object x)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            // A null argument is logged as "null" instead of throwing.
            XLog.zIMPLfinest("com.pelrara.sync.logging", "XLogPrintStream", "println", 43, 0, x == null ? "null" : x.toString());
        }
    }
}
