/*
 * Checks that destroying one session makes SessionKiller invalidate and forget the other sessions
 * recorded under the same single-sign-on id. The destroyed session itself and the sessions of
 * other ids must stay valid and listed. The test reuses tracked and invalid from
 * RevokeUserSessionTest and empties the shared SessionList afterwards.
 */
package com.velvedex.ncgf.tomcat.session;

import static com.velvedex.ncgf.tomcat.session.RevokeUserSessionTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.servlet.http.*;

import org.junit.*;

/** A session that ends takes its single-sign-on siblings with it. */
public class SessionKillerTest
{
    private static final SessionList LIST = SessionList.getInstance();

    @After
    public void dropSessions()
    {
        for (HttpSession s : LIST.getSessions())
            LIST.removeSession(s.getId());
    }

    @Test
    public void endingASessionEndsTheOthersOfItsSsoIdOnly()
    {
        HttpSession ended = tracked("k1", "sso-k"), k2 = tracked("k2", "sso-k"), k3 = tracked("k3", "sso-k");
        HttpSession other = tracked("k4", "sso-y");
        // ended is never invalidated here, so its still answering and staying listed shows the
        // listener leaves the event's own session alone.
        new SessionKiller().sessionDestroyed(new HttpSessionEvent(ended));

        assertTrue(invalid(k2) && invalid(k3));
        assertFalse(invalid(ended) || invalid(other));
        assertEquals(Arrays.asList(ended), Arrays.asList(LIST.getSessions("sso-k")));
        assertNull(LIST.getSSOID("k2"));
        assertFalse(Arrays.asList(LIST.getSessions()).contains(k3));
        assertArrayEquals(new HttpSession[] { other }, LIST.getSessions("sso-y"));
    }
}
