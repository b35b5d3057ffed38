/*
 * Tests how sessions get recorded in the shared SessionList. SessionListFilter stores the user
 * name, remote address and JSESSIONIDSSO cookie of a request against its session and passes the
 * request on. SessionListListener adds a created session and drops a destroyed one together with
 * what was recorded for it. SessionInfoProvider turns the list into one row per session and one
 * per single-sign-on id. Each session made here notes its id, so the cleanup removes just those.
 */
package com.velvedex.ncgf.tomcat.session;

import static org.junit.Assert.*;

import com.velvedex.ncgf.ServletFakes;

import java.security.Principal;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.*;

import org.junit.*;

/** Recording sessions: SessionListFilter, SessionListListener, and SessionInfoProvider's tables. */
public class SessionListTest
{
    private static final SessionList LIST = SessionList.getInstance();
    /**
     * These are the ids of the sessions made by session(), removed from the singleton after each
     * test.
     */
    private final List<String> ids = new ArrayList<>();

    @After
    public void dropSessions()
    {
        for (String id : ids)
            LIST.removeSession(id);
    }

    private HttpSession session(String id, long created, long lastAccessed)
    {
        ids.add(id);
        // portal is the context name the info rows must show.
        return ServletFakes.session(id, "portal", created, lastAccessed);
    }

    /** Filters a request, checking that the chain gets it. */
    private static void filter(HttpSession session, String user, String addr, String sso) throws Exception
    {
        // The unrelated cookie makes the filter pick JSESSIONIDSSO by name; a null sso gives no
        // cookie array at all, as getCookies does for a request without cookies.
        Cookie[] cookies = sso == null ? null : new Cookie[] { new Cookie("other", "x"), new Cookie("JSESSIONIDSSO", sso) };
        // Principal's only abstract method is getName, so the lambda names the user; null stands
        // for an unauthenticated request.
        Principal principal = user == null ? null : () -> user;
        HttpServletRequest request = ServletFakes.request(session, principal, addr, cookies);
        // A one-element array lets the chain lambda hand back the request it received.
        ServletRequest[] passed = { null };
        new SessionListFilter().doFilter(request, ServletFakes.response(new ArrayList<>()), (req, res) -> passed[0] = req);
        // The very same request object must reach the chain, not a wrapper.
        assertSame(request, passed[0]);
    }

    @Test
    public void filterRecordsUserAddressAndSsoIdAndPassesTheRequestOn() throws Exception
    {
        HttpSession s = session("f1", 0, 0);
        filter(s, "jo", "10.0.0.1", "sso-f");
        assertEquals("jo", LIST.getUsername("f1"));
        assertEquals("10.0.0.1", LIST.getRemoteAddress("f1"));
        assertEquals("sso-f", LIST.getSSOID("f1"));
        assertArrayEquals(new HttpSession[] { s }, LIST.getSessions("sso-f"));
    }

    @Test
    public void filterRecordsAnAnonymousUserAsNaAndNothingWithoutASession() throws Exception
    {
        filter(session("f2", 0, 0), null, null, null);
        // An anonymous user is stored as n/a, but a missing address or sso cookie stays null.
        assertEquals("n/a", LIST.getUsername("f2"));
        assertNull(LIST.getSSOID("f2"));
        assertNull(LIST.getRemoteAddress("f2"));

        int before = LIST.getSessions().length;
        // Without a session nothing is recorded, even with a user and an sso cookie.
        filter(null, "jo", "10.0.0.1", "sso-f2");
        assertEquals(before, LIST.getSessions().length);
        assertEquals(0, LIST.getSessions("sso-f2").length);
    }

    @Test
    public void listenerAddsAndDropsTheSessionWithWhatWasRecorded() throws Exception
    {
        HttpSession s = session("l1", 0, 0);
        SessionListListener listener = new SessionListListener();
        listener.sessionCreated(new HttpSessionEvent(s));
        assertTrue(Arrays.asList(LIST.getSessions()).contains(s));

        // The filter runs after creation so that the destroy has recorded data to drop.
        filter(s, "jo", "10.0.0.1", "sso-l");
        listener.sessionDestroyed(new HttpSessionEvent(s));
        assertFalse(Arrays.asList(LIST.getSessions()).contains(s));
        assertNull(LIST.getUsername("l1"));
        assertNull(LIST.getRemoteAddress("l1"));
        assertNull(LIST.getSSOID("l1"));
    }

    /**
     * Finds a row by session id and fails the test when none matches.
     */
    private static HttpSessionInfo row(HttpSessionInfo[] rows, String id)
    {
        for (HttpSessionInfo r : rows)
            if (id.equals(r.getSessionID()))
                return r;
        throw new AssertionError("no row " + id);
    }

    private static void assertRow(HttpSessionInfo r, String user, String sso, String ctx, String addr, long created, long last)
    {
        assertEquals(Arrays.asList(user, sso, ctx, addr, created, last), Arrays.asList(r.getUsername(),
                r.getSingleSignOnID(), r.getContextName(), r.getIpAddress(), r.getCreated(), r.getLastAccessed()));
    }

    @Test
    public void infoProviderGivesARowPerSessionAndPerSsoId() throws Exception
    {
        // sso-i takes the times of a, the longest span: not b's (last accessed) nor d's (created first)
        filter(session("a", 2000, 7000), "jo", "1.2.3.4", "sso-i");
        filter(session("b", 6000, 8000), null, null, "sso-i");
        new SessionListListener().sessionCreated(new HttpSessionEvent(session("c", 10, 20)));
        // d is recorded under sso-i first and only then invalidated, so it still has a row.
        HttpSession d = session("d", 10, 20);
        filter(d, null, null, "sso-i");
        d.invalidate(); // its row: no id, context or times

        SessionInfoProvider p = new SessionInfoProvider();
        HttpSessionInfo[] rows = p.getSessionInformation();
        // There are four rows: a, b, c and the invalidated d.
        assertEquals(4, rows.length);
        assertRow(row(rows, "a"), "jo", "sso-i", "portal", "1.2.3.4", 2000, 7000);
        // In the rows, a missing user or address shows as n/a rather than null.
        assertRow(row(rows, "b"), "n/a", "sso-i", "portal", "n/a", 6000, 8000);
        // c came only through the listener, so it has no user, address or sso id.
        assertRow(row(rows, "c"), "n/a", "n/a", "portal", "n/a", 10, 20);
        assertRow(row(rows, "n/a"), "n/a", "sso-i", "n/a", "n/a", 0, 0);

        HttpSessionInfo[] sso = p.getSingleSignOnSessionInformation();
        // Only sso-i has sessions, so there is one row; a spans 7000 - 2000 = 5000 against b's
        // 8000 - 6000 = 2000.
        assertEquals(1, sso.length);
        // This row has a null context, and the user and address that only a recorded.
        assertRow(sso[0], "jo", "sso-i", null, "1.2.3.4", 2000, 7000);
    }
}
