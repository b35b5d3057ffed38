package com.velvedex.common.security.jaas.ncsmloginmodule;

import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.UserIfc;

import java.security.Principal;

/**
 * A signed-in Security Manager user on a JAAS Subject, with the endpoint, Security Manager and
 * domain it signed in to. Named by the user, and equal to another of the same name.
 */
public class NetcoolSecurityManagerUserPrincipal implements Principal
{
    private final UserIfc userIfc;
    private final String wsEndPoint;
    private final SecurityIfc securityMgr;
    private final int domainId;

    public NetcoolSecurityManagerUserPrincipal(UserIfc userIfc, String wsEndPoint, SecurityIfc securityMgr, int domainId)
    {
        this.userIfc = userIfc;
        this.wsEndPoint = wsEndPoint;
        this.securityMgr = securityMgr;
        this.domainId = domainId;
    }

    public String getName()
    {
        return userIfc.getName();
    }

    public UserIfc getUserIfc()
    {
        return userIfc;
    }

    public String getWSEndPoint()
    {
        return wsEndPoint;
    }

    public SecurityIfc getSecurityMgr()
    {
        return securityMgr;
    }

    public int getDomainID()
    {
        return domainId;
    }

    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && getName().equals(((Principal) o).getName());
    }

    public int hashCode()
    {
        return getName().hashCode();
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}
