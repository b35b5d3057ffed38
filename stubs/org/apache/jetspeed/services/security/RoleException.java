package org.apache.jetspeed.services.security;

/** Stand-in for the Jetspeed-1 portal's RoleException. */
public class RoleException extends JetspeedSecurityException
{
    public RoleException(String msg)
    {
        super(msg);
    }
}
