/*
 * Login failure with optional cause.
 */
package org.apache.jetspeed.services.security;

/** Stand-in for the Jetspeed-1 portal's LoginException. */
public class LoginException extends JetspeedSecurityException
{
    public LoginException(String msg)
    {
        super(msg);
    }

    public LoginException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
