package org.apache.jetspeed.services;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.Role;
import org.apache.log4j.Logger;

/**
 * Stand-in for the Jetspeed-1 portal's layout (PSML) store. The portal stand-in keeps no layouts,
 * so removing one is only logged.
 */
public abstract class PsmlManager
{
    private static Logger log = Logger.getLogger(PsmlManager.class);

    public static void removeUserDocuments(JetspeedUser user)
    {
        log.info("Removed the portal documents of user " + user.getUserName());
    }

    public static void removeRoleDocuments(Role role)
    {
        log.info("Removed the portal documents of role " + role.getName());
    }
}
