/*
 * Reads the Security Manager settings of server.props through GenericConfigRepository and signs in
 * at the endpoint they name. The administrator session is signed in on first use and then kept for
 * the life of the class. The role list is reloaded through that session once its age passes the
 * configured number of seconds. Both sit in static fields guarded by the class lock, while the
 * anonymous user is signed in again on every call.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.config.GenericConfigRepository;
import com.velvedex.common.security.AdminRoleIfc;
import com.velvedex.common.security.NetcoolUserSecurityMgr;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.UserIfc;
import com.velvedex.common.util.Encrypt;
import com.velvedex.common.util.NetcoolError;

/**
 * The Security Manager settings of server.props: the administrator's session (signed in once and
 * shared), the anonymous user, the domain id and the role list, cached for
 * security.rolecache.refreshTimeInSec seconds.
 */
public class NetcoolJetspeedConfiguration
{
    private static final String PROPS = "server.props";

    private static UserIfc adminUser = null;
    private static AdminRoleIfc[] roles = null;
    private static long rolesLoaded = 0;

    public UserIfc getAdminUser() throws SecurityModelException
    {
        synchronized (NetcoolJetspeedConfiguration.class)
        {
            // A failed sign-in or an unreadable password leaves adminUser null, so the next call
            // tries again.
            if (adminUser == null)
            {
                String userid = GenericConfigRepository.getProperty(PROPS, "security.admin.userid", "admin");
                String password;
                try
                {
                    password = new Encrypt().decrypt(GenericConfigRepository.getProperty(PROPS, "security.admin.password", ""));
                }
                catch (NetcoolError e)
                {
                    throw new SecurityModelException("Cannot read security.admin.password: " + e.getMessage());
                }
                adminUser = login(userid, password);
            }
            return adminUser;
        }
    }

    public UserIfc getAnonymousUser() throws SecurityModelException
    {
        return login(GenericConfigRepository.getProperty(PROPS, "security.anonymous.userid", "anon"),
                GenericConfigRepository.getProperty(PROPS, "security.anonymous.password", ""));
    }

    public int getDomainId()
    {
        return GenericConfigRepository.getIntegerProperty(PROPS, "security.domainid", 1);
    }

    public AdminRoleIfc[] getAllRoles() throws SecurityModelException
    {
        return getAllRoles(false);
    }

    /** The administrator's roles; refresh reloads them before the cache time is up. */
    public AdminRoleIfc[] getAllRoles(boolean refresh) throws SecurityModelException
    {
        synchronized (NetcoolJetspeedConfiguration.class)
        {
            // The refresh time is read on every call, so a changed value applies at once. With the
            // default 30, maxAge is 30000 ms, and roles loaded at time t are reloaded by the first
            // call after t + 30000.
            long maxAge = 1000L * GenericConfigRepository.getIntegerProperty(PROPS, "security.rolecache.refreshTimeInSec", 30);
            if (refresh || roles == null || System.currentTimeMillis() - rolesLoaded > maxAge)
            {
                // This runs inside the class lock, and getAdminUser takes that lock again; Java
                // monitors are reentrant, so it does not block.
                roles = getAdminUser().getAdminIfc().getAdministrableRoles();
                rolesLoaded = System.currentTimeMillis();
            }
            return roles;
        }
    }

    /** Signs in at the endpoint that NCSMLoginModule uses. */
    private UserIfc login(String userid, String password) throws SecurityModelException
    {
        String host = GenericConfigRepository.getProperty(PROPS, "security.host", null);
        String port = GenericConfigRepository.getProperty(PROPS, "security.port", null);
        String protocol = GenericConfigRepository.getProperty(PROPS, "security.protocol", "http");
        if (host == null || port == null)
            throw new SecurityModelException("Security Manager endpoint host/port not set in server.props file.  host: " + host + "  port: " + port);
        String wsEndPoint = protocol + "://" + host + ":" + port + "/netcoolsecurity/NetcoolUserSecurityMgrSoapRqstIfc";
        // The domain comes from security.domainid, or 1 when it is unset.
        return NetcoolUserSecurityMgr.getInstance(wsEndPoint).login(getDomainId(), userid, password);
    }
}
