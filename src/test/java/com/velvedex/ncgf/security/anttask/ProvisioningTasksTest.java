/*
 * Runs each provisioning Ant task as a build file would, through a real Project, and checks the
 * result by signing in and querying through NetcoolUserSecurityMgr. A local HTTP server answers
 * the portal admin web service with a successful delete for every request, and system properties
 * point the tasks at the working directory and that server. Every test starts from a fresh Project
 * whose initadmin task has set the admin login. Tests that change shared settings put them back in
 * finally blocks, since the test order is not fixed.
 */
package com.velvedex.ncgf.security.anttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvedex.common.security.AdminGroupIfc;
import com.velvedex.common.security.AdminIfc;
import com.velvedex.common.security.AdminRoleIfc;
import com.velvedex.common.security.NetcoolUserSecurityMgr;
import com.velvedex.common.security.SecurityModelException;
import com.velvedex.common.security.UserIfc;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.IntrospectionHelper;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provisioning tasks run through Ant against the in-memory Security Manager stand-in, with a
 * portal admin web service that accepts every delete.
 */
public class ProvisioningTasksTest
{
    /**
     * Taken when the class loads, before pointAtRepository changes any property, so the AfterClass
     * method can restore them all.
     */
    private static final Properties saved = (Properties) System.getProperties().clone();
    private static HttpServer portal;
    private Project p;

    @BeforeClass
    public static void pointAtRepository() throws IOException
    {
        String root = System.getProperty("user.dir");
        // Port 0 lets the system pick a free port, which is read back below to build ngfhost.
        portal = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        portal.createContext("/webservice/AxisServlet", exchange -> {
            // The request body is consumed and ignored; every request gets the same answer.
            exchange.getRequestBody().readAllBytes();
            // A SOAP envelope whose doDeleteReturn is 0, the answer that lets a portal delete
            // succeed.
            byte[] answer = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<doDeleteResponse><doDeleteReturn>0</doDeleteReturn></doDeleteResponse></soapenv:Body></soapenv:Envelope>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        });
        portal.start();
        System.setProperty("ngfhome", root);
        System.setProperty("nchome", root);
        // ngfhost gives the URL of the local server started above.
        System.setProperty("ngfhost", "http://localhost:" + portal.getAddress().getPort());
        System.clearProperty("ncsm.store");
    }

    @AfterClass
    public static void restoreSystemProperties()
    {
        portal.stop(0);
        System.setProperties(saved);
    }

    @Before
    public void newProjectWithAdminLogin()
    {
        p = new Project();
        // Project.init loads Ant's built-in tasks and types before the custom definitions below
        // are added.
        p.init();
        p.addTaskDefinition("initadmin", InitAdminUserAndPasswordTask.class);
        p.addTaskDefinition("smuser", UserAntTask.class);
        p.addTaskDefinition("smgroup", GroupAntTask.class);
        p.addTaskDefinition("smrole", RoleAntTask.class);
        p.addTaskDefinition("smgrouprole", GroupRoleAntTask.class);
        p.addTaskDefinition("smusergrouprole", UserGroupRoleAntTask.class);
        p.addTaskDefinition("smauthentication", AuthenticationAntTask.class);
        // Runs before every test, so the admin login is set before any other task runs.
        task("initadmin").perform();
    }

    /** Creates, inits and configures the task as Ant does for a build-file element (createTask does not init). */
    private Task task(String type, String... attributes)
    {
        Task t = p.createTask(type);
        t.init();
        // IntrospectionHelper sets each name, value pair through the task's matching setter with
        // Ant's type conversion, so the text false reaches setActive as a boolean.
        IntrospectionHelper h = IntrospectionHelper.getHelper(p, t.getClass());
        for (int i = 0; i < attributes.length; i += 2)
            h.setAttribute(p, t, attributes[i], attributes[i + 1]);
        return t;
    }

    private void run(String type, String... attributes)
    {
        task(type, attributes).perform();
    }

    private void assertFails(Task t)
    {
        try
        {
            t.perform();
            fail("expected a BuildException from " + t.getTaskName());
        }
        catch (BuildException expected)
        {
        }
    }

    private static UserIfc login(String name, String password) throws SecurityModelException
    {
        return NetcoolUserSecurityMgr.getInstance("http://any").login(1, name, password);
    }

    private static AdminIfc admin() throws SecurityModelException
    {
        return login("admin", "netcool").getAdminIfc();
    }

    private static AdminGroupIfc group(String name) throws SecurityModelException
    {
        // Looks only at the groups of the first administrable domain.
        for (AdminGroupIfc g : admin().getAdministrableDomains()[0].getAdministrableGroups())
            if (g.getName().equals(name))
                return g;
        return null;
    }

    private static AdminRoleIfc role(String name) throws SecurityModelException
    {
        for (AdminRoleIfc r : admin().getAdministrableRoles())
            if (r.getName().equals(name))
                return r;
        return null;
    }

    private static List<String> names(AdminRoleIfc[] roles)
    {
        List<String> names = new ArrayList<String>();
        for (AdminRoleIfc r : roles)
            names.add(r.getName());
        return names;
    }

    /**
     * Passes only if sign-in throws SecurityModelException; any other exception fails the test.
     */
    private static void assertNoLogin(String name, String password)
    {
        try
        {
            login(name, password);
            fail("login of " + name + " should be refused");
        }
        catch (SecurityModelException expected)
        {
        }
    }

    @Test
    public void initAdminReadsTheAdminLoginFromServerProps()
    {
        assertEquals("admin", p.getProperty("username"));
        assertEquals("netcool", p.getProperty("password"));
    }

    @Test
    public void userIsCreatedUpdatedAndDeleted() throws Exception
    {
        run("smuser", "action", "create", "accountusername", "jo", "accountpassword", "secret1", "firstname", "Jo");
        login("jo", "secret1");

        run("smuser", "action", "update", "accountusername", "jo", "accountpassword", "secret2");
        login("jo", "secret2");
        // The old password must stop working once the update has run.
        assertNoLogin("jo", "secret1");

        run("smuser", "action", "update", "accountusername", "jo", "active", "false");
        // An inactive account cannot sign in even with its current password, and setting active
        // back to true restores access.
        assertNoLogin("jo", "secret2");
        run("smuser", "action", "update", "accountusername", "jo", "active", "true");
        login("jo", "secret2");

        run("smuser", "action", "delete", "accountusername", "jo");
        assertNoLogin("jo", "secret2");
    }

    @Test
    public void groupIsCreatedUpdatedAndDeleted() throws Exception
    {
        run("smgroup", "action", "create", "groupname", "Operators");
        assertTrue(group("Operators") != null);

        // the stand-in shows no group fields: the update must at least run (a bad call fails the task)
        run("smgroup", "action", "update", "groupname", "Operators", "displayname", "Operations", "active", "false");

        run("smgroup", "action", "delete", "groupname", "Operators");
        assertEquals(null, group("Operators"));
    }

    @Test
    public void roleIsCreatedAndDeleted() throws Exception
    {
        run("smrole", "action", "create", "rolename", "operator", "displayname", "Operator");
        assertEquals("Operator", role("operator").getDisplayName());

        run("smrole", "action", "delete", "rolename", "operator");
        assertEquals(null, role("operator"));
    }

    @Test
    public void userGroupRoleAddsAndRemovesGroupsAndRolesOfAUser() throws Exception
    {
        run("smuser", "action", "create", "accountusername", "kim", "accountpassword", "secret1");
        userGroupRole("kim", "add");
        UserIfc kim = login("kim", "secret1");
        // Adding puts Desktop first among the user's groups and makes ncw_user the only role.
        assertEquals("Desktop", kim.getGroups()[0].getName());
        assertEquals(Arrays.asList("ncw_user"), Arrays.asList(kim.getRoles()));

        userGroupRole("kim", "delete");
        // This UserIfc was obtained before the delete, yet its groups and roles are now empty, so
        // it reports the current state rather than a copy taken at sign-in.
        assertEquals(0, kim.getGroups().length);
        assertEquals(0, kim.getRoles().length);
    }

    private void userGroupRole(String user, String action)
    {
        // Groups and roles are added as nested objects, as Ant builds them from child elements,
        // and each carries its own action.
        UserGroupRoleAntTask t = (UserGroupRoleAntTask) task("smusergrouprole", "accountusername", user);
        NestedGroup g = new NestedGroup();
        g.setName("Desktop");
        g.setAction(action);
        t.addConfiguredGroup(g);
        // Both nested items take the same action, so one task run adds or removes both.
        t.addConfiguredRole(nestedRole("ncw_user", action));
        t.perform();
    }

    private static NestedRole nestedRole(String name, String action)
    {
        NestedRole r = new NestedRole();
        r.setName(name);
        r.setAction(action);
        return r;
    }

    @Test
    public void groupRoleAddsAndRemovesRolesOfAGroup() throws Exception
    {
        run("smgroup", "action", "create", "groupname", "Viewers");
        GroupRoleAntTask add = (GroupRoleAntTask) task("smgrouprole", "groupname", "Viewers");
        add.addConfiguredRole(nestedRole("ncw_user", "add"));
        add.perform();
        assertEquals(Arrays.asList("ncw_user"), names(group("Viewers").getAllRoles()));

        GroupRoleAntTask delete = (GroupRoleAntTask) task("smgrouprole", "groupname", "Viewers");
        delete.addConfiguredRole(nestedRole("ncw_user", "delete"));
        delete.perform();
        assertEquals(0, group("Viewers").getAllRoles().length);
    }

    @Test
    public void passwordPolicyRefusesBreakingPasswords() throws Exception
    {
        run("smuser", "action", "create", "accountusername", "lee", "accountpassword", "secret1");
        try
        {
            // Sets a password policy of 6 to 12 characters with % forbidden. The finally block
            // turns it off again so later tests can use any password.
            run("smauthentication", "minPasswordLength", "6", "maxPasswordLength", "12", "passwordForbiddenchar", "%");

            // abc has 3 characters, below the minimum of 6, so the update fails and the old
            // password still works.
            assertFails(task("smuser", "action", "update", "accountusername", "lee", "accountpassword", "abc"));
            login("lee", "secret1");
            // secret%1 contains the forbidden %, so the create fails and leaves no account behind.
            assertFails(task("smuser", "action", "create", "accountusername", "max", "accountpassword", "secret%1"));
            assertNoLogin("max", "secret%1");
        }
        finally
        {
            run("smauthentication", "active", "false");
        }
    }

    @Test
    public void deleteFailsAndKeepsTheObjectWhenThePortalCannotBeReached() throws Exception
    {
        run("smuser", "action", "create", "accountusername", "kept", "accountpassword", "secret1");
        run("smrole", "action", "create", "rolename", "keptrole");
        // GenericAntTask.server is static, so it is saved here and restored in finally to keep the
        // change out of other tests.
        String server = GenericAntTask.server;
        GenericAntTask.server = "http://localhost:1"; // nothing listens there
        try
        {
            // A delete that cannot reach the portal must fail the task and keep the object in the
            // Security Manager, as the checks after the finally block show.
            assertFails(task("smuser", "action", "delete", "accountusername", "kept"));
            assertFails(task("smrole", "action", "delete", "rolename", "keptrole"));
        }
        finally
        {
            GenericAntTask.server = server;
        }
        login("kept", "secret1");
        assertTrue(role("keptrole") != null);
    }

    @Test
    public void tasksNamingUnknownObjectsFail() throws Exception
    {
        assertFails(task("smuser", "action", "update", "accountusername", "nobody", "firstname", "No"));
        assertFails(task("smgroup", "action", "delete", "groupname", "NoGroup"));
        assertFails(task("smrole", "action", "delete", "rolename", "norole"));
        // The user exists, so this task fails only because the nested role it adds is unknown.
        UserGroupRoleAntTask t = (UserGroupRoleAntTask) task("smusergrouprole", "accountusername", "admin");
        t.addConfiguredRole(nestedRole("norole", "add"));
        assertFails(t);
    }
}
