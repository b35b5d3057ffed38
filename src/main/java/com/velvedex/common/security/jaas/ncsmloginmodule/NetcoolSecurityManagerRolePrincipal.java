package com.velvedex.common.security.jaas.ncsmloginmodule;

import java.security.Principal;

/**
 * A Security Manager role on a JAAS Subject, equal to another of the same name.
 */
public class NetcoolSecurityManagerRolePrincipal implements Principal
{
    private final String name;

    public NetcoolSecurityManagerRolePrincipal(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && name.equals(((Principal) o).getName());
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return "NetcoolSecurityManagerRolePrincipal[" + name + "]";
    }
}
