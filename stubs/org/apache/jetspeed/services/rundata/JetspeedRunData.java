/*
 * Loads the user from an existing session without creating one; setUser stays local until save()
 * stores it, creating a session.
 */
package org.apache.jetspeed.services.rundata;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.jetspeed.om.security.JetspeedUser;

/**
 * Stand-in for the Jetspeed-1 portal's run data: wraps one request; the user is kept in the
 * request's session by save().
 */
public class JetspeedRunData
{
    private static final String USER = "turbine.user";

    private final HttpServletRequest request;
    private JetspeedUser user;

    public JetspeedRunData(HttpServletRequest request)
    {
        this.request = request;
        HttpSession session = request.getSession(false);
        if (session != null)
            user = (JetspeedUser) session.getAttribute(USER);
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public HttpSession getSession()
    {
        return request.getSession();
    }

    public JetspeedUser getUser()
    {
        return user;
    }

    public JetspeedUser getJetspeedUser()
    {
        return user;
    }

    public void setUser(JetspeedUser user)
    {
        this.user = user;
    }

    public void save()
    {
        getSession().setAttribute(USER, user);
    }
}
