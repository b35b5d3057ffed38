/*
 * Keeps the SessionList in step with the container: each new session is registered by ID and each
 * destroyed one is removed from all maps. Unlike SessionKiller, it acts only on the session named
 * in the event.
 */
package com.velvedex.ncgf.tomcat.session;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionListListener implements HttpSessionListener
{
	// Create logging for the class.
	private static Logger log = Logger.getLogger( SessionListListener.class );

	public SessionListListener()
	{

		super();

		// Log start up of the listener.
		log.debug( "Starting up..." );
	}

	public void sessionCreated( HttpSessionEvent event )
	{

		SessionList sl = null;
		HttpSession session = null;

		sl = SessionList.getInstance();

		session = event.getSession();

		if( session != null )
		{
			log.debug( "Session [" + session.getId() + "] created." );

			sl.addSession( session );
		}
	}

	public void sessionDestroyed( HttpSessionEvent event )
	{

		SessionList sl = null;
		HttpSession session = null;

		sl = SessionList.getInstance();

		session = event.getSession();

		if( session != null )
		{
			log.debug( "Session [" + session.getId() + "] destroyed." );

			// removeSession ignores IDs it does not hold, so this has no effect when revoking code
			// has already removed the session.
			sl.removeSession( session.getId() );
		}
	}
}
