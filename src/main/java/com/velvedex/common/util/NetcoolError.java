package com.velvedex.common.util;

/**
 * An unchecked failure of the product's common code; callers need not catch it.
 */
public class NetcoolError extends RuntimeException
{
    public NetcoolError(String msg)
    {
        super(msg);
    }

    public NetcoolError(NetcoolException cause)
    {
        super(cause.getMessage(), cause);
    }
}
