/*
 * Ends every tracked session that shares one single sign-on ID, passed as the ssoID request
 * parameter, and then redirects the client to a URL fixed at init time. GET and POST take the same
 * path: revokeUserSession looks up the sessions in the shared SessionList, invalidates each one
 * and drops its entries. Any failure is logged and rethrown as a ServletException.
 */
package com.velvedex.ncgf.tomcat.session;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class RevokeUserSession extends HttpServlet
{
	private static final long serialVersionUID = -8980403274848229756L;

	private static Logger log = Logger.getLogger( RevokeUserSession.class );

	private String redirectURL = null;

	public void init( ServletConfig config )
		throws ServletException
	{

		log.debug( "init()" );

		// Required: init fails when this parameter is absent, so doGet and doPost can rely on a
		// non-null redirect target.
		redirectURL = config.getInitParameter( "redirectURL" );

		if( redirectURL == null )
		{
			throw new ServletException( "Init Parameter \"redirectURL\" not set!" );
		}
	}

	public void doGet( HttpServletRequest req, HttpServletResponse res )
		throws ServletException
	{

		log.debug( "doGet" );

		try
		{
			revokeUserSession( req.getParameter( "ssoID" ) );

			// The redirect happens only if revocation returns normally; an exception skips it and
			// surfaces as a ServletException.
			res.sendRedirect( res.encodeRedirectURL( redirectURL ) );
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
			throw new ServletException( e.getMessage(), e );
		}
	}

	public void doPost( HttpServletRequest req, HttpServletResponse res )
		throws ServletException
	{

		log.debug( "doPost" );

		try
		{
			revokeUserSession( req.getParameter( "ssoID" ) );

			res.sendRedirect( res.encodeRedirectURL( redirectURL ) );
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
			throw new ServletException( e.getMessage(), e );
		}
	}

	private void revokeUserSession( String ssoID )
		throws Exception
	{

		SessionList sl = null;
		HttpSession[] session = null;

		String currentSessionID = null;

		try
		{
			if( ssoID != null )
			{
				sl = SessionList.getInstance();

				session = sl.getSessions( ssoID );

				// An unknown ID gets an empty array back from SessionList.getSessions, so it takes
				// the warning branch below.
				if( ( session != null ) && ( session.length > 0 ) )
				{
					// invalidate sessions...
					for( int i = 0; i < session.length; i++ )
					{
						try
						{
							// Note that this does Session.removeAttribute().
							currentSessionID = session[i].getId();

							log.debug( "Trying to invalidate session[" + currentSessionID + "]" );

							session[i].invalidate();

							// Remove session from sessionlist.
							sl.removeSession( currentSessionID );
						}
						catch( IllegalStateException e )
						{
							// invalidate throws this on a session that is already invalid, so
							// removeSession is skipped for that one and the loop goes on with the
							// rest.
							log.debug( "Session[" + currentSessionID + "] already invalid." );
						}
					}
				}
				else
				{
					log.warn( "Unable to find sessions for single sign on Session [ " + ssoID + "]" );
				}
			}
			else
			{
				log.warn( "\"ssoID\" request parameter not set" );
			}
		}
		catch( Exception e )
		{
			throw new Exception( e.getMessage(), e );
		}
	}
}
