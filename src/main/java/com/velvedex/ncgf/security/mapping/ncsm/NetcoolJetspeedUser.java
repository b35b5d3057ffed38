package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.UserIfc;

import org.apache.jetspeed.om.security.JetspeedUser;

/**
 * A portal user backed by a Security Manager UserIfc. A user that signed in also carries the
 * endpoint, Security Manager and domain it signed in to.
 */
public class NetcoolJetspeedUser implements JetspeedUser
{
    private UserIfc userIfc;
    private String wsEndPoint;
    private SecurityIfc securityMgr;
    private int domainId;
    private boolean hasLoggedIn;

    public NetcoolJetspeedUser(UserIfc userIfc)
    {
        this.userIfc = userIfc;
    }

    public NetcoolJetspeedUser(UserIfc userIfc, String wsEndPoint, SecurityIfc securityMgr, int domainId)
    {
        this(userIfc);
        this.wsEndPoint = wsEndPoint;
        this.securityMgr = securityMgr;
        this.domainId = domainId;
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

    public String getUserName()
    {
        return userIfc.getName();
    }

    public void setHasLoggedIn(boolean hasLoggedIn)
    {
        this.hasLoggedIn = hasLoggedIn;
    }

    public String toString()
    {
        return "NetcoolJetspeedUser[" + getUserName() + "]";
    }
}
