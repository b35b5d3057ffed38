package org.apache.jetspeed.om.security;

import java.security.Principal;

/**
 * Stand-in for the Jetspeed-1 portal's principals: a name, equal to a principal of the same class
 * and name, so that a Subject holds each one once.
 */
public abstract class BasePrincipal implements Principal
{
    private final String name;

    protected BasePrincipal(String name)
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
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
