package org.apache.jetspeed.services.security;

/** Stand-in for the Jetspeed-1 portal's security exception. */
public class JetspeedSecurityException extends Exception
{
    public JetspeedSecurityException(String msg)
    {
        super(msg);
    }

    public JetspeedSecurityException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
