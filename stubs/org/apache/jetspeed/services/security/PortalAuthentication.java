/*
 * Login, anonymous user and logout, found by SERVICE_NAME.
 */
package org.apache.jetspeed.services.security;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.turbine.services.Service;

/** Stand-in for the Jetspeed-1 portal's authentication service interface. */
public interface PortalAuthentication extends Service
{
    String SERVICE_NAME = "PortalAuthentication";

    JetspeedUser login(String username, String password) throws LoginException;

    JetspeedUser getAnonymousUser() throws LoginException;

    void logout() throws LoginException;
}
