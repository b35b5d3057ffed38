/*
 * When one session is destroyed, this listener invalidates every other tracked session that shares
 * its single sign-on ID and removes those from the SessionList, so ending one session ends its
 * whole sign-on group. Errors are logged and not rethrown.
 */
package com.velvedex.ncgf.tomcat.session;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionKiller implements HttpSessionListener
{
	// Create logging for the class.
	private static Logger log = Logger.getLogger( SessionKiller.class );

	public void sessionCreated( HttpSessionEvent event )
	{

		log.debug( "sessionCreated()" );
	}

	public void sessionDestroyed( HttpSessionEvent event )
	{

		HttpSession session = event.getSession();

		HttpSession[] associatedSessions = null;

		String currentSessionID = null;
		SessionList sl = SessionList.getInstance();

		try
		{
			if( session != null )
			{
				log.debug( "sessionDestroyed() [" + session.getId() + "]" );

				// getAssociatedSessions leaves out the destroyed session itself and never returns
				// null, so the loop needs no null guard on the array.
				associatedSessions = SessionList.getInstance().getAssociatedSessions( session.getId() );

				for( int i = 0; i < associatedSessions.length; i++ )
				{
					if( associatedSessions[i] != null )
					{
						try
						{
							// Note that this does Session.removeAttribute().
							currentSessionID = associatedSessions[i].getId();

							log.debug( "Trying to invalidate session[" + currentSessionID + "]" );

							associatedSessions[i].invalidate();

							// Remove session from sessionlist.
							sl.removeSession( currentSessionID );
						}
						catch( IllegalStateException e )
						{
							log.debug( "Session[" + currentSessionID + "] already invalid." );
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );
		}
	}
}
