package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.config.GenericConfigRepository;
import com.velvedex.common.security.*;
import com.velvedex.ncgf.ServletFakes;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.jetspeed.portal.PortalServlet;
import org.apache.jetspeed.services.rundata.*;
import org.apache.turbine.services.TurbineServices;
import org.junit.rules.ExternalResource;

/**
 * As a class rule: the security services started as the webapp starts them, on a copy of
 * etc/sm/server.props with the user cache off, and the Security Manager stand-in's store in memory.
 */
class Portal extends ExternalResource
{
    static final String PW = "secret1";
    private static Properties saved;
    private static Path dir;

    protected void before() throws Throwable
    {
        saved = (Properties) System.getProperties().clone();
        dir = Files.createTempDirectory("sm");
        Files.copy(new File("etc/sm/server.props").toPath(), dir.resolve("server.props"));
        set("sm.cache.refresh=0");
        System.setProperty("sm.props.directory", dir.toString());
        System.setProperty("java.security.auth.login.config", new File("conf/jaas.config").getAbsolutePath());
        System.clearProperty("ncsm.store");
        PropertiesConfiguration cfg = new PropertiesConfiguration();
        try (InputStream in = Files.newInputStream(new File("src/main/webapp/WEB-INF/conf/TurbineResources.properties").toPath()))
        {
            cfg.load(in);
        }
        PortalServlet.startServices(cfg, null);
    }

    protected void after()
    {
        endRequest();
        System.setProperties(saved);
        GenericConfigRepository.clearPropertiesCache();
        for (File f : dir.toFile().listFiles())
            f.delete();
        dir.toFile().delete();
    }

    /** Appends a line to the server.props copy (a later line wins). */
    static void set(String line) throws Exception
    {
        Files.write(dir.resolve("server.props"), ("\n" + line + "\n").getBytes(), StandardOpenOption.APPEND);
        GenericConfigRepository.clearPropertiesCache();
    }

    @SuppressWarnings("unchecked")
    static <T> T service(String name)
    {
        return (T) TurbineServices.getInstance().getService(name);
    }

    /** Makes a request with a new session the thread's current one and gives its run data. */
    static JetspeedRunData newRequest()
    {
        JetspeedRunData data = new JetspeedRunData(ServletFakes.request(null, null, null, null));
        data.getSession();
        ((JetspeedRunDataService) service("RunDataService")).setCurrentRunData(data);
        return data;
    }

    static void endRequest()
    {
        ((JetspeedRunDataService) service("RunDataService")).setCurrentRunData(null);
    }

    static SecurityIfc sm()
    {
        return NetcoolUserSecurityMgr.getInstance("http://x");
    }

    static AdminIfc admin() throws Exception
    {
        return sm().login(1, "admin", "netcool").getAdminIfc();
    }

    private static AdminDomainIfc domain() throws Exception
    {
        return admin().getAdministrableDomains()[0];
    }

    /** The role of that name, made if missing. */
    static AdminRoleIfc role(String name) throws Exception
    {
        for (AdminRoleIfc r : admin().getAdministrableRoles())
            if (r.getName().equals(name))
                return r;
        return admin().createRole(name, name);
    }

    static AdminGroupIfc findGroup(String name) throws Exception
    {
        for (AdminGroupIfc g : domain().getAdministrableGroups())
            if (g.getName().equals(name))
                return g;
        return null;
    }

    /** A new group holding the roles. */
    static AdminGroupIfc group(String name, String... roles) throws Exception
    {
        AdminGroupIfc g = domain().createGroup(name, name, name, true);
        for (String r : roles)
            g.addRole(role(r));
        return g;
    }

    /** A new user with password PW, a member of each group named, holding each other name as a role. */
    static AdminUserIfc user(String name, String... groupsOrRoles) throws Exception
    {
        AdminUserIfc u = domain().createUser(name, PW, name, name, false, true);
        for (String n : groupsOrRoles)
        {
            AdminGroupIfc g = findGroup(n);
            if (g != null)
                u.addGroup(g);
            else
                u.addRole(role(n));
        }
        return u;
    }

    static Set<String> names(AdminRoleIfc[] roles)
    {
        Set<String> names = new TreeSet<>();
        for (AdminRoleIfc r : roles)
            names.add(r.getName());
        return names;
    }
}
