/*
 * Runs CodeInjectFilter once over a request with the parameters username, user, role and other.
 * Only username and user are named in the includeParameters init parameter, and the test checks
 * the request the filter hands to the chain.
 */
package com.velvedex.ncgf.security;

import static org.junit.Assert.*;

import com.velvedex.ncgf.ServletFakes;

import java.lang.reflect.Proxy;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.*;

import org.junit.Test;

/** CodeInjectFilter escapes '<' and '>' in the listed parameters of the request it passes on. */
public class CodeInjectFilterTest
{
    @Test
    public void listedParametersAreEscapedOthersPassUnchanged() throws Exception
    {
        String[] params = { "username", "<b>jo</b>", "user", " <i>x ", "role", "<r>", "other", "a<b" };
        Map<String, String[]> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], new String[] { params[i + 1] });
        // The wrapper answers getParameterMap and setCharacterEncoding itself, because the fake
        // request would throw UnsupportedOperationException for them.
        HttpServletRequest request = new HttpServletRequestWrapper(ServletFakes.request(null, null, null, null, params))
        {
            public Map getParameterMap()
            {
                return map;
            }

            public void setCharacterEncoding(String encoding)
            {
            }
        };

        CodeInjectFilter filter = new CodeInjectFilter();
        // The config answers only includeParameters; every other init parameter reads as null.
        filter.init((FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(), new Class<?>[] { FilterConfig.class },
                (p, m, a) -> "getInitParameter".equals(m.getName()) && "includeParameters".equals(a[0]) ? "username,user" : null));
        ServletRequest[] passed = { null };
        // The chain only captures the request it receives, so the assertions read whatever request
        // the filter passed on.
        filter.doFilter(request, ServletFakes.response(new ArrayList<>()), (req, res) -> passed[0] = req);

        assertEquals("&lt;b&gt;jo&lt;/b&gt;", passed[0].getParameter("username"));
        assertEquals("&lt;i&gt;x", passed[0].getParameter("user")); // trimmed too
        assertEquals("<r>", passed[0].getParameter("role"));
        assertEquals("a<b", passed[0].getParameter("other"));
    }
}
