package com.velvedex.common.util;

/**
 * A checked failure of the product's common code.
 */
public class NetcoolException extends Exception
{
    public NetcoolException(String msg)
    {
        super(msg);
    }
}
