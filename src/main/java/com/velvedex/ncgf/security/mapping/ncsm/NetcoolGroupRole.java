package com.velvedex.ncgf.security.mapping.ncsm;

import org.apache.jetspeed.om.security.Role;

/**
 * A role held in a group: its id joins the group's id and the role's id, and orders the pairs.
 */
public class NetcoolGroupRole implements Comparable
{
    private NetcoolGroup group;
    private Role role;

    public NetcoolGroupRole(NetcoolGroup group, Role role)
    {
        this.group = group;
        this.role = role;
    }

    public String getId()
    {
        return group.getId() + "|" + role.getId();
    }

    public String toString()
    {
        return getId();
    }

    public int compareTo(Object o)
    {
        return getId().compareTo(((NetcoolGroupRole) o).getId());
    }
}
