package org.apache.jetspeed.services;

import java.util.Iterator;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.LoginException;
import org.apache.jetspeed.services.security.PortalAuthentication;
import org.apache.jetspeed.services.security.RoleManagement;
import org.apache.turbine.services.TurbineServices;

/**
 * Stand-in for the Jetspeed-1 portal's static security facade: finds the security services
 * through Turbine's service broker. Outside a configured portal the broker throws its unchecked
 * InstantiationException.
 */
public abstract class JetspeedSecurity
{
    public static JetspeedUser login(String username, String password) throws LoginException
    {
        return authentication().login(username, password);
    }

    public static JetspeedUser getAnonymousUser() throws LoginException
    {
        return authentication().getAnonymousUser();
    }

    public static Iterator getRoles() throws JetspeedSecurityException
    {
        return ((RoleManagement) TurbineServices.getInstance().getService(RoleManagement.SERVICE_NAME)).getRoles();
    }

    private static PortalAuthentication authentication()
    {
        return (PortalAuthentication) TurbineServices.getInstance().getService(PortalAuthentication.SERVICE_NAME);
    }
}
