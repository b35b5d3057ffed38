package org.apache.jetspeed.services.security;

/** Stand-in for the Jetspeed-1 portal's UserException. */
public class UserException extends JetspeedSecurityException
{
    public UserException(String msg)
    {
        super(msg);
    }
}
