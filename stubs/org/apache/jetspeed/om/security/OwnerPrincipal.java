package org.apache.jetspeed.om.security;

/** Stand-in for the Jetspeed-1 portal's OwnerPrincipal. */
public class OwnerPrincipal extends BasePrincipal
{
    public OwnerPrincipal(String name)
    {
        super(name);
    }
}
