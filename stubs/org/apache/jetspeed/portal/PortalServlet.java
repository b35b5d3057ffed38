/*
 * At init, starts Turbine's broker and initialises those of the four security services that are
 * Turbine base services, wrapping any start-up failure in a ServletException. Each request binds a
 * new run data to the thread's run data service, dispatches the action parameter, and clears the
 * binding in finally, so a pooled thread keeps no user. Any exception from an action becomes
 * status 400 with its message, including the exception thrown for a missing or unknown action.
 * Actions fall back to the anonymous user when the session holds none. The login answer reads the
 * user back from the run data, so it depends on login storing the user there. Permission checks
 * use a combined resource only when both portlet and entry are given.
 */
package org.apache.jetspeed.portal;

import com.velvedex.ncgf.security.mapping.ncsm.NetcoolRole;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.jetspeed.om.profile.Entry;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.Role;
import org.apache.jetspeed.om.security.UserNamePrincipal;
import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.rundata.JetspeedRunDataService;
import org.apache.jetspeed.services.security.CredentialsManagement;
import org.apache.jetspeed.services.security.PortalAccessController;
import org.apache.jetspeed.services.security.PortalAuthentication;
import org.apache.jetspeed.services.security.PortalResource;
import org.apache.jetspeed.services.security.RoleManagement;
import org.apache.jetspeed.services.security.UserManagement;
import org.apache.turbine.services.Service;
import org.apache.turbine.services.TurbineBaseService;
import org.apache.turbine.services.TurbineServices;

/**
 * Stand-in for the Jetspeed-1 portal (the host program, not rebuilt here). At start it configures
 * Turbine's service broker from WEB-INF/conf/TurbineResources.properties and initialises the
 * security services with the servlet config, as the portal's start-up does. Each request gets the
 * thread's run data (the user is kept in the HTTP session), and the parameter "action" does one of
 * the portal's security calls; the answer is plain text.
 */
public class PortalServlet extends HttpServlet
{
    static final String[] SECURITY_SERVICES = { PortalAuthentication.SERVICE_NAME, UserManagement.SERVICE_NAME,
            RoleManagement.SERVICE_NAME, PortalAccessController.SERVICE_NAME };

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        try (InputStream in = config.getServletContext().getResourceAsStream("/WEB-INF/conf/TurbineResources.properties"))
        {
            PropertiesConfiguration cfg = new PropertiesConfiguration();
            cfg.load(in);
            startServices(cfg, config);
        }
        catch (Exception e)
        {
            throw new ServletException("Cannot start the portal's services: " + e, e);
        }
    }

    /** Configures Turbine's broker and initialises the security services as the portal does. */
    public static void startServices(Configuration cfg, ServletConfig config) throws Exception
    {
        TurbineServices broker = (TurbineServices) TurbineServices.getInstance();
        broker.setConfiguration(cfg);
        broker.init();
        for (String name : SECURITY_SERVICES)
        {
            Service service = broker.getService(name);
            if (service instanceof TurbineBaseService)
                ((TurbineBaseService) service).init(config);
        }
    }

    private static Object service(String name)
    {
        return TurbineServices.getInstance().getService(name);
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        JetspeedRunDataService runData = (JetspeedRunDataService) service(JetspeedRunDataService.SERVICE_NAME);
        JetspeedRunData data = new JetspeedRunData(req);
        runData.setCurrentRunData(data);
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        try
        {
            act(req, data, out);
        }
        catch (Exception e)
        {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println("Error: " + e.getMessage());
        }
        finally
        {
            runData.setCurrentRunData(null);
        }
    }

    private void act(HttpServletRequest req, JetspeedRunData data, PrintWriter out) throws Exception
    {
        String action = String.valueOf(req.getParameter("action"));
        String user = req.getParameter("user");
        String role = req.getParameter("role");
        String group = req.getParameter("group");
        UserManagement users = (UserManagement) service(UserManagement.SERVICE_NAME);
        RoleManagement roles = (RoleManagement) service(RoleManagement.SERVICE_NAME);
        JetspeedUser current = data.getUser() != null ? data.getUser() : JetspeedSecurity.getAnonymousUser();
        switch (action)
        {
            case "login":
                JetspeedSecurity.login(req.getParameter("username"), req.getParameter("password"));
                out.println("Logged in as " + req.getParameter("username") + "; session user: " + data.getUser().getUserName());
                break;
            case "logout":
                ((PortalAuthentication) service(PortalAuthentication.SERVICE_NAME)).logout();
                data.getSession().invalidate();
                out.println("Logged out");
                break;
            case "whoami":
                out.println(current.getUserName());
                break;
            case "users":
                String filter = req.getParameter("filter");
                print(filter == null ? users.getUsers() : users.getUsers(filter), out);
                break;
            case "removeuser":
                users.removeUser(new UserNamePrincipal(user));
                out.println("Removed user " + user);
                break;
            case "password":
                ((CredentialsManagement) service(CredentialsManagement.SERVICE_NAME)).changePassword(current,
                        req.getParameter("oldpassword"), req.getParameter("newpassword"));
                out.println("Changed the password of " + current.getUserName());
                break;
            case "roles":
                print(user == null ? roles.getRoles() : roles.getRoles(user), out);
                break;
            case "role":
                Role found = roles.getRole(role);
                out.println(found == null ? "No role " + role : found.getName());
                break;
            case "addrole":
                roles.addRole(new NetcoolRole(role, role));
                out.println("Added role " + role);
                break;
            case "removerole":
                roles.removeRole(role);
                out.println("Removed role " + role);
                break;
            case "grant":
                if (group == null)
                    roles.grantRole(user, role);
                else
                    roles.grantRole(user, role, group);
                out.println("Granted role " + role + " to " + user + (group == null ? "" : " and group " + group));
                break;
            case "revoke":
                if (group == null)
                    roles.revokeRole(user, role);
                else
                    roles.revokeRole(user, role, group);
                out.println("Revoked role " + role + " from " + user + (group == null ? "" : " and group " + group));
                break;
            case "hasrole":
                out.println(group == null ? roles.hasRole(user, role) : roles.hasRole(user, role, group));
                break;
            case "permission":
                out.println(permission(current, req.getParameter("portlet"), req.getParameter("entry"), req.getParameter("do")));
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + action);
        }
    }

    /** Checks a portlet, an entry, or (both given) a resource made of both. */
    private boolean permission(JetspeedUser user, String portletId, String entryId, String action)
    {
        PortalAccessController access = (PortalAccessController) service(PortalAccessController.SERVICE_NAME);
        Portlet portlet = portletId == null ? null : () -> portletId;
        Entry entry = entryId == null ? null : () -> entryId;
        if (portlet != null && entry != null)
            return access.checkPermission(user, new PortalResource(entry, portlet), action);
        return portlet != null ? access.checkPermission(user, portlet, action) : access.checkPermission(user, entry, action);
    }

    private static void print(Iterator items, PrintWriter out)
    {
        while (items.hasNext())
        {
            Object item = items.next();
            out.println(item instanceof JetspeedUser ? ((JetspeedUser) item).getUserName()
                    : item instanceof Role ? ((Role) item).getName() : item.toString());
        }
    }
}
