/*
 * Drives NetcoolServletContainerLoginModule through the JAAS calls initialize, login and commit.
 * It runs against the portal services that the Portal class rule starts once for the class. A
 * callback handler supplies a fixed user name and password. The user dav is created once, and the
 * tests check which principals commit puts on the Subject, that a failed login leaves the Subject
 * empty, and that login fails without a handler.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import static org.junit.Assert.*;

import com.velvedex.common.security.jaas.ncsmloginmodule.*;

import java.security.Principal;
import java.util.*;

import javax.security.auth.Subject;
import javax.security.auth.callback.*;
import javax.security.auth.login.LoginException;

import org.apache.jetspeed.om.security.OwnerPrincipal;
import org.junit.*;

/** The servlet container's JAAS login module, over the portal's JetspeedSecurity.login. */
public class ContainerLoginModuleTest
{
    @ClassRule
    public static final Portal PORTAL = new Portal();

    @BeforeClass
    public static void createDav() throws Exception
    {
        // Desktop is the name of a group; the other names become direct roles, and webdav_editors
        // carries the prefix that commit is expected to strip.
        Portal.user("dav", "Desktop", "webdav_editors", "webdav_admin", "ops");
    }

    private static NetcoolServletContainerLoginModule module(Subject subject, String user, String password)
    {
        NetcoolServletContainerLoginModule m = new NetcoolServletContainerLoginModule();
        // The handler assumes the module passes a NameCallback first and a PasswordCallback
        // second; any other order would throw ClassCastException.
        m.initialize(subject, callbacks -> {
            ((NameCallback) callbacks[0]).setName(user);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        }, new HashMap<>(), new HashMap<>());
        return m;
    }

    private static Set<String> names(Set<? extends Principal> principals)
    {
        // The TreeSet sorts the names and drops duplicates, so the set comparisons do not depend
        // on iteration order.
        Set<String> names = new TreeSet<>();
        for (Principal p : principals)
            names.add(p.getName());
        return names;
    }

    @Test
    public void commitPutsUserOwnerAndDirectRolesWithWebdavPrefixStripped() throws Exception
    {
        Subject subject = new Subject();
        NetcoolServletContainerLoginModule m = module(subject, "dav", Portal.PW);
        assertTrue(m.login());
        assertTrue(m.commit());

        assertEquals(Collections.singleton("dav"), names(subject.getPrincipals(NetcoolSecurityManagerUserPrincipal.class)));
        assertEquals(Collections.singleton(new OwnerPrincipal("owner")), subject.getPrincipals(OwnerPrincipal.class));
        // direct roles only: not "user", which dav holds through the group Desktop
        assertEquals(new TreeSet<>(Arrays.asList("editors", "ops", "webdav_admin")),
                names(subject.getPrincipals(NetcoolSecurityManagerRolePrincipal.class)));
        // Five in all, one user, one owner and three role principals, so commit adds no other
        // principal.
        assertEquals(5, subject.getPrincipals().size());
    }

    @Test
    public void wrongPasswordFailsLoginAndCommitAddsNothing() throws Exception
    {
        Subject subject = new Subject();
        NetcoolServletContainerLoginModule m = module(subject, "dav", "wrong");
        assertThrows(LoginException.class, m::login);
        // Calling commit after a failed login must return false, not throw.
        assertFalse(m.commit());
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    public void loginWithoutCallbackHandlerFails()
    {
        NetcoolServletContainerLoginModule m = new NetcoolServletContainerLoginModule();
        // With a null handler, login must raise LoginException.
        m.initialize(new Subject(), null, new HashMap<>(), new HashMap<>());
        assertThrows(LoginException.class, m::login);
    }
}
