/*
 * Tests a servlet that, given an ssoID request parameter, is expected to invalidate every session
 * recorded under that single-sign-on id, drop those sessions from the shared SessionList and
 * redirect to the redirectURL it was initialised with. Sessions enter the list through tracked.
 * dropSessions empties the singleton after each test so no entries carry into the next one. The
 * servlet gets its configuration from a proxy ServletConfig, and SessionKillerTest reuses tracked
 * and invalid through a static import.
 */
package com.velvedex.ncgf.tomcat.session;

import static org.junit.Assert.*;

import com.velvedex.ncgf.ServletFakes;

import java.lang.reflect.Proxy;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.HttpSession;

import org.junit.*;

/** /revoke: ends the sessions of one single-sign-on id, then redirects. */
public class RevokeUserSessionTest
{
    /**
     * One list is shared by the whole JVM, so entries outlive a test unless they are removed.
     */
    private static final SessionList LIST = SessionList.getInstance();

    @After
    public void dropSessions()
    {
        // getSessions gives an array, so removing entries inside this loop does not disturb the
        // loop.
        for (HttpSession s : LIST.getSessions())
            LIST.removeSession(s.getId());
    }

    static HttpSession tracked(String id, String sso)
    {
        HttpSession s = ServletFakes.session(id);
        LIST.addSessionSSOID(s, sso);
        return s;
    }

    /**
     * The Servlet API has getCreationTime throw IllegalStateException on an invalidated session,
     * so this probe tells ended sessions from live ones without changing them.
     */
    static boolean invalid(HttpSession s)
    {
        try
        {
            s.getCreationTime();
            return false;
        }
        catch (IllegalStateException e)
        {
            return true;
        }
    }

    private static RevokeUserSession servlet(String redirectURL) throws ServletException
    {
        RevokeUserSession servlet = new RevokeUserSession();
        // The && stops before a[0] for every other method, whose argument array may be null; any
        // other call, or any other parameter name, is answered with null.
        servlet.init((ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
                new Class<?>[] { ServletConfig.class },
                (p, m, a) -> "getInitParameter".equals(m.getName()) && "redirectURL".equals(a[0]) ? redirectURL : null));
        return servlet;
    }

    private static List<String> revoke(String... params) throws Exception
    {
        List<String> redirects = new ArrayList<>();
        // The request carries no session, user, address or cookies, only the params, passed as a
        // name then a value; the fake response records each redirect target in the list.
        servlet("/sessions.jsp").doGet(ServletFakes.request(null, null, null, null, params), ServletFakes.response(redirects));
        return redirects;
    }

    @Test
    public void revokeEndsEverySessionOfTheSsoIdAndRedirects() throws Exception
    {
        // The sso-x session is the control that must survive the revoke.
        HttpSession r1 = tracked("r1", "sso-r"), r2 = tracked("r2", "sso-r"), other = tracked("r3", "sso-x");
        assertEquals(Collections.singletonList("/sessions.jsp"), revoke("ssoID", "sso-r"));
        assertTrue(invalid(r1) && invalid(r2));
        assertEquals(0, LIST.getSessions("sso-r").length);
        assertFalse(Arrays.asList(LIST.getSessions()).contains(r1) || Arrays.asList(LIST.getSessions()).contains(r2));
        assertFalse(invalid(other));
        assertArrayEquals(new HttpSession[] { other }, LIST.getSessions("sso-x"));
    }

    @Test
    public void withoutSsoIdNothingEndsButItStillRedirects() throws Exception
    {
        HttpSession s = tracked("r4", "sso-m");
        // No ssoID parameter is sent at all.
        assertEquals(Collections.singletonList("/sessions.jsp"), revoke());
        assertFalse(invalid(s));
        assertArrayEquals(new HttpSession[] { s }, LIST.getSessions("sso-m"));
    }

    @Test
    public void initWithoutRedirectUrlFails()
    {
        assertThrows(ServletException.class, () -> servlet(null));
    }
}
