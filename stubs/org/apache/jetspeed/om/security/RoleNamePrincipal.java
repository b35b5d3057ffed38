package org.apache.jetspeed.om.security;

/** Stand-in for the Jetspeed-1 portal's RoleNamePrincipal. */
public class RoleNamePrincipal extends BasePrincipal
{
    public RoleNamePrincipal(String name)
    {
        super(name);
    }
}
