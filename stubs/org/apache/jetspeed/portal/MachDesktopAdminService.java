package org.apache.jetspeed.portal;

import com.velvedex.ncgf.security.mapping.ncsm.NCSMLoginContext;
import com.velvedex.ncgf.security.mapping.ncsm.NetcoolRole;

import org.apache.axis.MessageContext;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.PsmlManager;
import org.apache.log4j.Logger;

/**
 * Stand-in for the portal's MachDesktop admin web service (part of the host program), deployed in
 * WEB-INF/server-config.wsdd as MachUserAdmin, MachGroupAdmin and MachRoleAdmin (namespaces
 * urn:machuseradmin, urn:machgroupadmin, urn:machroleadmin). It checks its caller's basic
 * credentials with the project's console login, then removes the portal documents of the named
 * user or role (a group has none: logged). Answers 0, or -1 when the caller is refused.
 * Axis 1.4 reads this class's bytecode for parameter names and cannot read invokedynamic, so it
 * holds no lambda and no string concatenation.
 */
public class MachDesktopAdminService
{
    private static Logger log = Logger.getLogger(MachDesktopAdminService.class);

    public int doDelete(String name)
    {
        MessageContext context = MessageContext.getCurrentContext();
        String service = context.getTargetService();
        try
        {
            NCSMLoginContext login = new NCSMLoginContext(context.getUsername(), context.getPassword());
            login.login();
            login.logout();
        }
        catch (Exception e)
        {
            log.warn(String.format("%s: refused caller %s: %s", service, context.getUsername(), e.getMessage()));
            return -1;
        }
        if ("MachUserAdmin".equals(service))
            PsmlManager.removeUserDocuments(new JetspeedUser()
            {
                public String getUserName()
                {
                    return name;
                }
            });
        else if ("MachRoleAdmin".equals(service))
            PsmlManager.removeRoleDocuments(new NetcoolRole(name, name));
        else
            log.info(String.format("%s: group %s has no portal documents", service, name));
        return 0;
    }
}
