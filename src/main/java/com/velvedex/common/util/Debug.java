package com.velvedex.common.util;

/**
 * Debug output for code that runs without a logger, such as the config repository.
 */
public class Debug
{
    public static void println(String msg)
    {
        System.err.println(msg);
    }

    public static void printStackTrace(Throwable t)
    {
        t.printStackTrace();
    }
}
