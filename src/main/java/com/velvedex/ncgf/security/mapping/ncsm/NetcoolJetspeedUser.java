package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.SecurityIfc;
import com.velvedex.common.security.UserIfc;
import com.velvedex.common.security.jaas.ncsmloginmodule.NetcoolSecurityManagerUserPrincipal;

import org.apache.jetspeed.om.security.JetspeedUser;

/**
 * A portal user backed by a Security Manager UserIfc. A user that signed in also carries the
 * endpoint, Security Manager and domain it signed in to, as its user principal does.
 */
public class NetcoolJetspeedUser extends NetcoolSecurityManagerUserPrincipal implements JetspeedUser
{
    private boolean hasLoggedIn;

    public NetcoolJetspeedUser(UserIfc userIfc)
    {
        this(userIfc, null, null, 0);
    }

    public NetcoolJetspeedUser(UserIfc userIfc, String wsEndPoint, SecurityIfc securityMgr, int domainId)
    {
        super(userIfc, wsEndPoint, securityMgr, domainId);
    }

    public String getUserName()
    {
        return getName();
    }

    public void setHasLoggedIn(boolean hasLoggedIn)
    {
        this.hasLoggedIn = hasLoggedIn;
    }
}
