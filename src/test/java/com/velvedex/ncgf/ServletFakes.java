/*
 * Builds fake HttpSession, HttpServletRequest and HttpServletResponse objects from dynamic proxies
 * whose handlers switch on the method name, so tests can drive servlet code without a container.
 * Each fake keeps its state in maps and one-element arrays captured by its handler lambda. The
 * request creates sessions through session(String), and any method a handler does not list reaches
 * unsupported and throws.
 */
package com.velvedex.ncgf;

import java.lang.reflect.*;
import java.security.Principal;
import java.util.*;

import javax.servlet.ServletContext;
import javax.servlet.http.*;

/** Proxy fakes of the servlet API 2.5; other methods throw UnsupportedOperationException. */
public final class ServletFakes
{
    /**
     * Shared by every request in the JVM, so generated session ids keep counting up across tests:
     * s1, s2 and so on.
     */
    private static int sessions;

    private ServletFakes()
    {
    }

    public static HttpSession session(String id)
    {
        long now = System.currentTimeMillis();
        return session(id, "ctx", now, now);
    }

    /**
     * Attributes call HttpSessionBindingListener values when set, replaced or removed; invalidate()
     * unbinds them all, after which every call but getId() throws IllegalStateException.
     */
    public static HttpSession session(String id, String contextName, long created, long lastAccessed)
    {
        Map<String, Object> attributes = new LinkedHashMap<>();
        // A one-element array, because the lambda can capture only effectively final locals but
        // must flip this flag.
        boolean[] invalid = { false };
        ServletContext context = proxy(ServletContext.class,
                (p, m, a) -> m.getName().equals("getServletContextName") ? contextName : unsupported(m.getName()));
        return proxy(HttpSession.class, (p, m, a) -> {
            HttpSession session = (HttpSession) p;
            // Checked before the invalid flag, so getId still answers on an invalidated session.
            if (m.getName().equals("getId"))
                return id;
            if (invalid[0])
                throw new IllegalStateException("Session " + id + " is invalidated");
            switch (m.getName())
            {
                case "getAttribute":
                    return attributes.get(a[0]);
                case "getAttributeNames":
                    // Copies the keys, so the enumeration is not affected by later attribute
                    // changes.
                    return Collections.enumeration(new ArrayList<>(attributes.keySet()));
                case "setAttribute":
                    // A null value removes the attribute instead of storing null; old is the
                    // previous value, or null if there was none.
                    Object old = a[1] == null ? attributes.remove(a[0]) : attributes.put((String) a[0], a[1]);
                    // The new value is told it is bound before the old one is told it is unbound.
                    // Setting the same listener object again therefore makes it receive valueBound
                    // and then valueUnbound.
                    if (a[1] instanceof HttpSessionBindingListener)
                        ((HttpSessionBindingListener) a[1]).valueBound(new HttpSessionBindingEvent(session, (String) a[0], a[1]));
                    unbound(session, (String) a[0], old);
                    return null;
                case "removeAttribute":
                    unbound(session, (String) a[0], attributes.remove(a[0]));
                    return null;
                case "invalidate":
                    // Walks a copy of the names, because the loop removes entries from the map
                    // itself.
                    for (String name : new ArrayList<>(attributes.keySet()))
                        unbound(session, name, attributes.remove(name));
                    invalid[0] = true;
                    return null;
                // The long values box to Long here, and the proxy unboxes them for the long return
                // type.
                case "getCreationTime":
                    return created;
                case "getLastAccessedTime":
                    return lastAccessed;
                case "getServletContext":
                    return context;
            }
            return unsupported(m.getName());
        });
    }

    private static void unbound(HttpSession session, String name, Object value)
    {
        if (value instanceof HttpSessionBindingListener)
            ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(session, name, value));
    }

    /**
     * A request with parameters given as name, value pairs. With session null, getSession() or
     * getSession(true) makes one (ids s1, s2, ...) and getSession(false) gives null until then.
     */
    public static HttpServletRequest request(HttpSession session, Principal user, String remoteAddr, Cookie[] cookies,
            String... params)
    {
        Map<String, String> parameters = new LinkedHashMap<>();
        // Reads name, value pairs. A trailing name with no value is dropped, and a repeated name
        // keeps its last value.
        for (int i = 0; i + 1 < params.length; i += 2)
            parameters.put(params[i], params[i + 1]);
        HttpSession[] held = { session };
        return proxy(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName())
            {
                case "getSession":
                    // Proxy passes null arguments for the no-argument getSession(), so it creates
                    // a session as getSession(true) does. Once made, the same session is returned
                    // for the rest of this request's life.
                    if (held[0] == null && (a == null || (Boolean) a[0]))
                        held[0] = session("s" + (++sessions));
                    return held[0];
                case "getParameter":
                    return parameters.get(a[0]);
                case "getParameterNames":
                    return Collections.enumeration(parameters.keySet());
                case "getRemoteAddr":
                    return remoteAddr;
                case "getCookies":
                    return cookies;
                case "getUserPrincipal":
                    return user;
            }
            return unsupported(m.getName());
        });
    }

    /** Adds each sendRedirect location to redirects; encodeRedirectURL gives its argument. */
    public static HttpServletResponse response(List<String> redirects)
    {
        return proxy(HttpServletResponse.class, (p, m, a) -> {
            if (m.getName().equals("sendRedirect"))
            {
                redirects.add((String) a[0]);
                return null;
            }
            return m.getName().equals("encodeRedirectURL") ? a[0] : unsupported(m.getName());
        });
    }

    /**
     * Declared to return Object so handlers can use it as an expression value; it always throws.
     */
    private static Object unsupported(String method)
    {
        throw new UnsupportedOperationException(method);
    }

    /** equals, hashCode and toString go by identity, the rest to the handler. */
    private static <T> T proxy(Class<T> type, InvocationHandler handler)
    {
        return type.cast(Proxy.newProxyInstance(ServletFakes.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName())
            {
                case "equals":
                    // Identity equality lets a fake be compared or used as a map key without
                    // reaching the handler, whose default case would throw.
                    return p == a[0];
                case "hashCode":
                    return System.identityHashCode(p);
                case "toString":
                    return type.getSimpleName() + "@" + System.identityHashCode(p);
            }
            return handler.invoke(p, m, a);
        }));
    }
}
