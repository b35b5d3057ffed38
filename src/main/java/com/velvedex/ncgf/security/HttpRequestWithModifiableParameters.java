package com.velvedex.ncgf.security;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class extends the HttpServletRequestWrapper. Just like the 
 * HttpRequestWrapper, it allows you to set and get parameters as well.
 * This is needed since by default a HttpServletRequestWrapper does not allow methods
 * to set and get the parameters.
 */
class HttpRequestWithModifiableParameters extends
HttpServletRequestWrapper {

        /* contains all the parameters */
	Map params;
	/**
	 * The map is a shallow copy. setParameter replaces whole arrays rather than editing them, so
	 * the wrapped request's arrays stay unchanged.
	 */
	public HttpRequestWithModifiableParameters(HttpServletRequest request) {
		super(request);
		// Make the unmodifiable parameters, modifiable
		params = new HashMap(request.getParameterMap());
	}
	
	/**
	 * @return a String value of the parameter.
	 */
	public String getParameter(String name) {
		String v = null;
		// A missing name and an empty value array both give null.
		String[] values = getParameterValues(name);
		if (values != null && values.length > 0) {
			v = values[0];
		}
		return v;
	}
	
        /**
         * @return a unmodifiable view of the parameters
         */
	public Map getParameterMap() {
		// A read-only view over the live map, so later setParameter calls show through it.
		return Collections.unmodifiableMap(params);
	}

        /**
         * @return a Enumerator of all the names of the parameters.
         */
	public Enumeration getParameterNames() {
		return Collections.enumeration(params.keySet());
	}

        /**
         * @return The values of the parameters given a name of the parameter.
         */
	public String[] getParameterValues(String name) {
		String values[] = null;
		String[] storedValues = (String[]) params.get(name);
		if (storedValues != null) {
			values = new String[storedValues.length];
			// Returns a copy so callers cannot change the stored array.
			System.arraycopy(storedValues, 0, values, 0, storedValues.length);
		}
		return values;
	}

        /**
         * set the parameter with name and value.
         */
	public void setParameter(String name, String value) {
		setParameter(name, new String[] { value });
	}

        /**
         * set the parameter with name and values
         */
	public void setParameter(String name, String[] values) {
		params.put(name, values);
	}
}
