package org.apache.jetspeed.om.security;

/** Stand-in for the Jetspeed-1 portal's UserNamePrincipal. */
public class UserNamePrincipal extends BasePrincipal
{
    public UserNamePrincipal(String name)
    {
        super(name);
    }
}
