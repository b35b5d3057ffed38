package com.velvedex.ncgf.security;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the CodeInjectFilter.
 * This scans through the configured parameters in your Servlets and replaces the
 * '<' and '>' characters w/ their HTML entities. This is to help against the code
 * inject attack.
 * 
 */
public class CodeInjectFilter implements Filter {
	
	private FilterConfig filterConfig;
	FilterConfig fc;
	private String encoding;
	
	/*
	 * This set will contain all the parameters
	 * which should be included in the Filter checks. Requests run on many threads at once, so
	 * the set is synchronized.
	 */
	Set includedParameters = Collections.synchronizedSet(new HashSet());
	
	public CodeInjectFilter() {
		encoding = "UTF-8";
	}
	
	public void destroy() { this.filterConfig = null; }
	
	/**
	 * Given a httpServletRequest w/ the name check to 
	 * see if it has a parameter. 
	 * If has a parameter, then change the character for that parameter and set it in the 
	 * HttpRequestWithModifiableParameters object.
	 *
	 * @param name Name of the parameter in the HttpRequest object
	 * @param httpRequest The httpServletRequest object.
	 * @param requestWithParameters The HttpRequestWithModifiableParameters object. This is where all the
	 * modified parameters are stored. Eventually this is sent up the chain to the next servlet.
	 */
	private void processParameter(String name,
			HttpServletRequest httpRequest,
			HttpRequestWithModifiableParameters requestWithParameters) {
		/* trim the parameter */
		String value = httpRequest.getParameter(name).trim();
		if (value != null) {
			// Only the first value is written back, so a listed parameter with several values ends
			// up with one. The order of the two replacements does not matter, since neither
			// inserts '<' or '>'.
			requestWithParameters.setParameter(name, value.replaceAll(">", "&gt;")
					.replaceAll("<", "&lt;"));
		}
	}
	
	/**
	 * The comma-separated init parameter "includeParameters" names the request parameters whose
	 * '<' and '>' become "&lt;" and "&gt;". Only the wrapper is passed down the chain.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		// Before init or after destroy filterConfig is null, and the request is then not passed
		// down the chain at all.
		if (filterConfig == null) return;
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse  = (HttpServletResponse) response;
		
		// The encoding must be set before any parameter is read, and the wrapper's constructor
		// below reads the parameter map.
		httpRequest.setCharacterEncoding(encoding);

		/*
		 * The HttpRequestWithModifiableParameters class is just like 
		 * the normal HttpServletRequest class, but allows you to set/get parameters.
		 * We do this because we want to change the contents in these parameters.
		 */	
		HttpRequestWithModifiableParameters requestWithParameters = new HttpRequestWithModifiableParameters(
				httpRequest);
		
		/*
		 * Get all the parameters to include from
		 * the init parameters of this CodeInjectFilter.
		 */
		String includeParameters = filterConfig.getInitParameter("includeParameters");
		
		/*
		 * Separate the parameters separated 
		 * by comma and then add them to the hashset.
		*/
		String []includeParametersArray = includeParameters.split(",");
		// Entries are kept exactly as split and matched against the trimmed request name. "a,b"
		// includes a and b, but spaces next to a comma stay part of the name.
		for (int i = 0; i < includeParametersArray.length; i++)
			includedParameters.add(includeParametersArray[i]);
		
		
		Enumeration parameterNames = httpRequest.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String name = (String) parameterNames.nextElement();
			/*
			 * first check if the parameter is listed 
			 * in the includeParameters 
			 */
			if (includedParameters.contains(name.trim())) {
				/*
				 * Check the value of the 
				 * parameter. If not null, 
				 * then just replace the > and < characters.
				 */
				processParameter(name, httpRequest, requestWithParameters);
			}
		}
		// Parameters that are not listed keep their original values in the wrapper.
		chain.doFilter(requestWithParameters, httpResponse);
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}
}
