/*
 * Builds a one-time reporting snapshot of all tracked sessions from the shared SessionList when it
 * is constructed. It first makes one entry per distinct single sign-on ID, then one per session,
 * and merges each session's user name, address and times into the entry for its sign-on ID. The
 * getters return the arrays built at that point, so later changes to the SessionList are not seen.
 * If anything throws, both arrays are reset to empty.
 */
package com.velvedex.ncgf.tomcat.session;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionInfoProvider
{
	private static Logger log = Logger.getLogger( SessionInfoProvider.class );

	private HttpSessionInfo[] sessionInfo = new HttpSessionInfo[ 0 ];

	private HttpSessionInfo[] ssosessionInfo = new HttpSessionInfo[ 0 ];

	public SessionInfoProvider()
	{

		super();

		processSessionInformation();
	}

	public HttpSessionInfo[] getSessionInformation()
	{

		return sessionInfo;
	}

	public HttpSessionInfo[] getSingleSignOnSessionInformation()
	{

		return ssosessionInfo;
	}

	private void processSessionInformation()
	{

		SessionList sl = null;
		HttpSession[] session = null;
		String ssoID = null;
		String username = null;
		String contextName = null;
		String ipAddress = null;
		// Stored for any value the SessionList lacks; it is also compared below to tell known
		// values from missing ones.
		String UNKNOWN = "n/a";

		log.debug( "processSessionInformation()" );

		try
		{
			sl = SessionList.getInstance();

			// Process Single Sign On IDs listed in the Session List.
			String[] ssoID_List = sl.getSSOIDs();

			ssosessionInfo = new HttpSessionInfo[ ssoID_List.length ];

			for( int i = 0; i < ssoID_List.length; i++ )
			{
				ssosessionInfo[i] = new HttpSessionInfo();
				ssosessionInfo[i].setSingleSignOnID( ssoID_List[i] );
			}

			// Process Sessions and Single Sign On Sessions.
			session = sl.getSessions();

			sessionInfo = new HttpSessionInfo[ session.length ];

			ipAddress = UNKNOWN;
			contextName = UNKNOWN;
			ssoID = UNKNOWN;

			log.debug( "Processing " + session.length + " sessions..." );
			for( int i = 0; i < session.length; i++ )
			{
				username = sl.getUsername( session[i].getId() );

				if( username == null )
				{
					username = UNKNOWN;
				}

				ssoID = sl.getSSOID( session[i].getId() );

				if( ssoID == null )
				{
					ssoID = UNKNOWN;
				}

				ipAddress = sl.getRemoteAddress( session[i].getId() );

				if( ipAddress == null )
				{
					ipAddress = UNKNOWN;
				}

				try
				{
					sessionInfo[i] = new HttpSessionInfo( username, session[i].getId(), ssoID,
														  session[i].getServletContext().getServletContextName(),
														  ipAddress, session[i].getLastAccessedTime(),
														  session[i].getCreationTime() );
				}
				catch( IllegalStateException ise )
				{
					// The time getters throw IllegalStateException on a session that is already
					// invalidated; such a session is still listed, with the placeholder ID and
					// context and times of 0.
					sessionInfo[i] = new HttpSessionInfo( username, UNKNOWN, ssoID, UNKNOWN, ipAddress, 0, 0 );
				}

				// Update the Single Sign On Sessions.
				for( int j = 0; j < ssosessionInfo.length; j++ )
				{
					// ssoID cannot be null here because of the placeholder substitution above, so
					// this call cannot throw a NullPointerException.
					if( ssoID.equalsIgnoreCase( ssosessionInfo[j].getSingleSignOnID() ) )
					{
						// Set the Username and Remote Address if unassigned
						// and known.
						if( ( ssosessionInfo[j].getUsername() == null ) && ( !username.equalsIgnoreCase( UNKNOWN ) ) )
						{
							ssosessionInfo[j].setUsername( username );
						}

						if( ( ssosessionInfo[j].getIpAddress() == null ) && ( !ipAddress.equalsIgnoreCase( UNKNOWN ) ) )
						{
							ssosessionInfo[j].setIpAddress( ipAddress );
						}

						// Keeps the times of the session with the longest span from creation to
						// last access. Example: an entry still at 0 to 0 (span 0) takes a session
						// created at 1000 and last accessed at 5000 (span 4000); a later session
						// with span 3000 leaves it unchanged.
						if( ( ssosessionInfo[j].getLastAccessed() - ssosessionInfo[j].getCreated() ) < ( sessionInfo[i].getLastAccessed() - sessionInfo[i].getCreated() ) )
						{
							ssosessionInfo[j].setLastAccessed( sessionInfo[i].getLastAccessed() );
							ssosessionInfo[j].setCreated( sessionInfo[i].getCreated() );
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			log.error( e.getMessage(), e );

			sessionInfo = new HttpSessionInfo[ 0 ];

			ssosessionInfo = new HttpSessionInfo[ 0 ];
		}
	}
}
