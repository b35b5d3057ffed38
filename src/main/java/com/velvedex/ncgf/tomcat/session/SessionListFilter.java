/*
 * Before passing each request on, records the request's sign-on cookie value, principal name and
 * client address in the SessionList for the request's existing session. It never creates a
 * session, so a request without one is only passed down the chain. A failure while recording is
 * logged and turned into a ServletException, and the chain is then not invoked.
 */
package com.velvedex.ncgf.tomcat.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionListFilter implements Filter
{
	private static Logger log = Logger.getLogger( SessionListFilter.class );

	private static String SINGLE_SIGN_ON_COOKIE = "JSESSIONIDSSO";

	private FilterConfig filterConfig;

	public void init( FilterConfig filterConfig )
		throws ServletException
	{

		// Log start up of the filter.
		log.debug( "Starting up..." );

		// Save off the configuration class from the container.
		this.filterConfig = filterConfig;
	}

	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
		throws IOException, ServletException
	{

		log.debug( "doFilter()" );

		try
		{
			SessionList sl = SessionList.getInstance();

			Cookie ssoid = null;
			// Defaults to the placeholder, so a session with no principal is still recorded with
			// this as its user name.
			String username = "n/a";
			String remoteAddr = null;
			HttpSession session = null;
			Cookie[] cookie = null;

			if( request != null )
			{
				HttpServletRequest req = ( HttpServletRequest )request;

				if( req.getUserPrincipal() != null )
				{
					username = req.getUserPrincipal().getName();
				}

				remoteAddr = req.getRemoteAddr();

				// false asks only for an existing session, so the filter never starts one itself.
				session = req.getSession( false );

				cookie = req.getCookies();

				if( cookie == null )
				{
					cookie = new Cookie[ 0 ];
				}

				// Look for the SINGLE_SIGN_ON_COOKIE.
				for( int i = 0; i < cookie.length; i++ )
				{
					if( SINGLE_SIGN_ON_COOKIE.equals( cookie[i].getName() ) )
					{
						ssoid = cookie[i];
						// Only the first cookie with this name is used.
						break;
					}
				}

				if( ( session != null ) && ( ssoid != null ) )
				{
					sl.addSessionSSOID( session, ssoid.getValue() );
				}

				if( ( session != null ) && ( username != null ) )
				{
					sl.addSessionUser( session, username );
				}

				if( ( session != null ) && ( remoteAddr != null ) )
				{
					sl.addSessionRemoteAddress( session, remoteAddr );
				}
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );

			throw new ServletException( e.getMessage() );
		}

		// This call sits outside the try, so exceptions from later filters or the servlet are
		// neither logged nor wrapped here.
		chain.doFilter( request, response );
	}

	public void destroy()
	{

		// Log shutdown of the filter.
		log.debug( "Shutting down..." );
	}
}
