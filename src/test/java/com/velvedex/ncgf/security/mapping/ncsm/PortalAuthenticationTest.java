/*
 * Exercises the portal's web login, calling JetspeedSecurity.login inside a request that Portal
 * makes current. The tests check the run data user, the login context held in the session, logout
 * through the PortalAuthentication service or by invalidating the session, and the messages of
 * refused logins. A Security Manager session counts as logged out when logout on it throws
 * SecurityModelException. Shared state changed by a test, such as the Desktop group's roles and
 * the password policy, is put back in finally blocks.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import static org.junit.Assert.*;

import com.velvedex.common.security.*;

import org.apache.jetspeed.services.JetspeedSecurity;
import org.apache.jetspeed.services.rundata.JetspeedRunData;
import org.apache.jetspeed.services.security.*;
import org.junit.*;

/** The portal's web login (NetcoolPortalAuthentication with NCSMLoginModule) and the console NCSMLoginContext. */
public class PortalAuthenticationTest
{
    @ClassRule
    public static final Portal PORTAL = new Portal();

    @BeforeClass
    public static void createJo() throws Exception
    {
        // Gives jo membership in Desktop, which the web login demands, as the refusal test below
        // shows.
        Portal.user("jo", "Desktop");
    }

    @After
    public void endRequest()
    {
        Portal.endRequest();
    }

    /** Logs in within the request of data and gives the user's Security Manager session. */
    private static UserIfc webLogin(JetspeedRunData data, String user, String password) throws Exception
    {
        // Works on whatever run data is current on the thread, so data must be the current one;
        // callers make it current with Portal.newRequest.
        JetspeedSecurity.login(user, password);
        // The run data user is a NetcoolJetspeedUser that wraps the Security Manager session.
        UserIfc uif = ((NetcoolJetspeedUser) data.getUser()).getUserIfc();
        assertEquals(user, uif.getName());
        return uif;
    }

    /** Refuses a login with a new session and gives its run data. */
    private static JetspeedRunData assertRefused(String user, String password, String reason)
    {
        JetspeedRunData data = Portal.newRequest();
        // The message must contain reason, and the assertion shows the full message if it does
        // not.
        LoginException e = assertThrows(LoginException.class, () -> JetspeedSecurity.login(user, password));
        assertTrue(e.getMessage(), e.getMessage().contains(reason));
        return data;
    }

    private static void assertLoggedOut(UserIfc uif)
    {
        // Logging out an already ended session throws, so this passes only if the session was
        // ended earlier.
        assertThrows(SecurityModelException.class, () -> Portal.sm().logout(uif));
    }

    @Test
    public void webLoginSetsTheRunDataUserAndLogoutLeavesAnon() throws Exception
    {
        JetspeedRunData data = Portal.newRequest();
        UserIfc uif = webLogin(data, "admin", "netcool");
        assertNotNull(data.getSession().getAttribute("loginContext"));

        ((PortalAuthentication) Portal.service("PortalAuthentication")).logout();
        assertLoggedOut(uif);
        // After logout, the run data falls back to the anonymous user.
        assertEquals("anon", data.getUser().getUserName());
    }

    @Test
    public void endingTheSessionLogsOut() throws Exception
    {
        // the binding listener's logout, as when a portal request ends a session
        JetspeedRunData data = Portal.newRequest();
        UserIfc uif = webLogin(data, "jo", Portal.PW);
        data.getSession().invalidate();
        assertLoggedOut(uif);
        // The result matches an explicit logout: the session is ended and the user is anon.
        assertEquals("anon", data.getUser().getUserName());
    }

    @Test
    public void refusals() throws Exception
    {
        assertRefused("jo", "wrong", "Wrong password");
        // outsider holds the role user directly but is not in Desktop, so the group check refuses
        // it.
        Portal.user("outsider", "user");
        assertRefused("outsider", Portal.PW, "member of the group Desktop");
        // Desktop membership alone does not give role user
        AdminGroupIfc desktop = Portal.findGroup("Desktop");
        AdminRoleIfc user = Portal.role("user");
        // With the role removed, jo keeps the Desktop membership but loses the user role. The
        // finally block adds the role back because Desktop is shared by every test in the class.
        desktop.deleteRole(user);
        try
        {
            assertRefused("jo", Portal.PW, "user role should be granted");
        }
        finally
        {
            desktop.addRole(user);
        }
    }

    @Test
    public void aSessionCanLogInAgainAfterARefusalALogoutOrALogin() throws Exception
    {
        JetspeedRunData data = assertRefused("jo", "wrong", "Wrong password");
        webLogin(data, "jo", Portal.PW);
        ((PortalAuthentication) Portal.service("PortalAuthentication")).logout();
        // A second login after logout works in the same session.
        UserIfc again = webLogin(data, "jo", Portal.PW);
        // Logging in as admin in the same session ends jo's earlier Security Manager session, as
        // the next assertion checks.
        UserIfc admin = webLogin(data, "admin", "netcool");
        assertLoggedOut(again);

        data.getSession().invalidate();
        // Invalidating the session ends the admin session that replaced jo's.
        assertLoggedOut(admin);
    }

    @Test
    public void expiredPasswordIsRefusedExceptForAdminWhileExpiryIsOn() throws Exception
    {
        Portal.user("old", "Desktop");
        Portal.admin().setPasswordPolicy(0, true, -1, 0, 100, "", false, false); // every password expired
        try
        {
            assertRefused("old", Portal.PW, "Password expired");
            // admin is exempt from password expiry.
            webLogin(Portal.newRequest(), "admin", "netcool");
            // With expiry turned off in server.props, the same expired user gets in; Portal.set
            // clears the config cache so the new line is read.
            Portal.set("sm.domain.passwordexpiry=false");
            webLogin(Portal.newRequest(), "old", Portal.PW);
        }
        finally
        {
            // Turns expiry back on and sets a policy without expiry, so that users in later tests
            // can log in.
            Portal.set("sm.domain.passwordexpiry=true");
            Portal.admin().setPasswordPolicy(0, false, 0, 0, 100, "", false, false);
        }
    }

    @Test
    public void consoleLoginWithoutRunData() throws Exception
    {
        // No request is made current here; NCSMLoginContext works without run data.
        NCSMLoginContext lc = new NCSMLoginContext("admin", "netcool");
        assertTrue(lc.login());
        lc.logout();
        // A wrong password makes login throw the JAAS LoginException, not the Jetspeed
        // LoginException imported above.
        assertThrows(javax.security.auth.login.LoginException.class, () -> new NCSMLoginContext("admin", "x").login());
    }
}
