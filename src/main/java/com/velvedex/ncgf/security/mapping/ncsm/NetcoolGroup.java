package com.velvedex.ncgf.security.mapping.ncsm;

/**
 * A Security Manager group as the portal's role listings show it.
 */
public class NetcoolGroup
{
    private String groupId;
    private String groupName;

    public NetcoolGroup(String id, String name)
    {
        groupId = id;
        groupName = name;
    }

    public String getId()
    {
        return groupId;
    }

    public String getName()
    {
        return groupName;
    }
}
