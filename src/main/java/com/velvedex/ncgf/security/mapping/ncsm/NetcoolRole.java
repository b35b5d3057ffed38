/*
 * Holds a role's id and name for Jetspeed and orders roles by id.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import org.apache.jetspeed.om.security.Role;
import org.apache.log4j.Logger;

/**
 * Implementation of jetspeed's Role interface, holding a role id and name.
 *
 */

public class NetcoolRole
        implements Role, Comparable
{
    String roleId = null;
    String roleName = null;
    private static Logger log = Logger.getLogger(NetcoolRole.class);

    public NetcoolRole()
    {
    }

    public NetcoolRole(String id, String name)
    {
        roleId = id;
        roleName = name;
    }

    public String getId()
    {
        return roleId;
    }

    public String getName()
    {
        return roleName;
    }

    public void setId(String id)
    {
        roleId = id;
    }

    public void setName(String name)
    {
        roleName = name;
    }

    public int compareTo(Object o)
    {
        // Comparing with anything other than a NetcoolRole throws ClassCastException.
        if (!(o instanceof NetcoolRole))
        {
            throw new ClassCastException("Cannot compare NetcoolRole with " + o.getClass().getName());
        }
        // Ordering is by id string alone, so two roles with equal ids and different names compare
        // as 0; a null id on this role throws NullPointerException.
        return getId().compareTo(((NetcoolRole) o).getId());
    }
}
