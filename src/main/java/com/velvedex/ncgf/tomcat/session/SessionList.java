/*
 * Keeps a process-wide registry of live HTTP sessions keyed by session ID, with three side maps
 * from session ID to single sign-on ID, user name and client address. All the maps are static, so
 * every caller of getInstance shares the same data, and each map is guarded by synchronizing on
 * the map itself. The filter and the listeners fill and prune it, while the revoke servlet,
 * SessionKiller and SessionInfoProvider query it by session ID or by sign-on ID.
 */
package com.velvedex.ncgf.tomcat.session;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionList
{
	/**
	 * Maps session ID to HttpSession; the map also serves as the lock for every read and write of
	 * itself.
	 */
	private static HashMap sessions = new HashMap();

	private static SessionList instance = null;

	/**
	 * Maps session ID to sign-on ID; many sessions can map to the same sign-on ID.
	 */
	private static HashMap ssoIDs = new HashMap();

	private static HashMap usernames = new HashMap();

	private static HashMap addresses = new HashMap();

	private static Logger log = Logger.getLogger( SessionList.class );

	/**
	 * Creates the instance on first use; the method is synchronized so concurrent first calls
	 * still create only one. The instance holds no state of its own because all data lives in the
	 * static maps.
	 */
	public static synchronized SessionList getInstance()
	{

		if( instance == null )
		{
			instance = new SessionList();
		}

		return instance;
	}

	public void addSession( HttpSession session )
	{

		synchronized( sessions )
		{
			// An ID that is already present keeps its first HttpSession object, so adding it again
			// has no effect.
			if( !sessions.containsKey( session.getId() ) )
			{
				log.debug( "Adding Session[" + session.getId() + "]" );

				sessions.put( session.getId(), session );
			}
		}
	}

	/**
	 * Registers the session if it is missing and records its sign-on ID. A null or empty ID leaves
	 * any earlier mapping untouched, while a non-empty one replaces it. The two locks are taken
	 * one after the other and never nested; addSessionUser and addSessionRemoteAddress follow the
	 * same pattern.
	 */
	public void addSessionSSOID( HttpSession session, String ssoID )
	{

		synchronized( sessions )
		{
			if( !sessions.containsKey( session.getId() ) )
			{
				sessions.put( session.getId(), session );
			}
		}

		synchronized( ssoIDs )
		{
			if( ( ssoID != null ) && ( !ssoID.equalsIgnoreCase( "" ) ) )
			{
				ssoIDs.put( session.getId(), ssoID );
			}
		}
	}

	public void addSessionUser( HttpSession session, String username )
	{

		synchronized( sessions )
		{
			if( !sessions.containsKey( session.getId() ) )
			{
				sessions.put( session.getId(), session );
			}
		}

		synchronized( usernames )
		{
			if( ( username != null ) && ( !username.equalsIgnoreCase( "" ) ) )
			{
				usernames.put( session.getId(), username );
			}
		}
	}

	public void addSessionRemoteAddress( HttpSession session, String remoteAddress )
	{

		synchronized( sessions )
		{
			if( !sessions.containsKey( session.getId() ) )
			{
				sessions.put( session.getId(), session );
			}
		}

		synchronized( addresses )
		{
			if( ( remoteAddress != null ) && ( !remoteAddress.equalsIgnoreCase( "" ) ) )
			{
				addresses.put( session.getId(), remoteAddress );
			}
		}
	}

	/**
	 * Clears the ID from all four maps and ignores IDs it does not hold, so a second call for the
	 * same ID has no further effect.
	 */
	public void removeSession( String sessionID )
	{

		synchronized( sessions )
		{
			if( sessions.containsKey( sessionID ) )
			{
				log.debug( "Removing session[" + sessionID + "]" );

				sessions.remove( sessionID );
			}
		}

		synchronized( ssoIDs )
		{
			if( ssoIDs.containsKey( sessionID ) )
			{
				log.debug( "Removing ssoID for session[" + sessionID + "]" );

				ssoIDs.remove( sessionID );
			}
		}

		synchronized( usernames )
		{
			if( usernames.containsKey( sessionID ) )
			{
				log.debug( "Removing username for session[" + sessionID + "]" );

				usernames.remove( sessionID );
			}
		}

		synchronized( addresses )
		{
			if( addresses.containsKey( sessionID ) )
			{
				log.debug( "Removing address for session[" + sessionID + "]" );

				addresses.remove( sessionID );
			}
		}
	}

	public HttpSession[] getSessions()
	{

		synchronized( sessions )
		{
			// The values are copied into an array under the lock, so callers can walk the array
			// while other threads change the map.
			return ( HttpSession[] )sessions.values().toArray( new HttpSession[ sessions.size() ] );
		}
	}

	public String getSSOID( String sessionID )
	{

		Object ssoID;
		synchronized( ssoIDs )
		{
			ssoID = ssoIDs.get( sessionID );
			if( ssoID != null )
			{
				return ( String )ssoID;
			}
			else
			{
				return null;
			}
		}
	}

	public String getUsername( String sessionID )
	{

		Object username;
		synchronized( usernames )
		{
			username = usernames.get( sessionID );
			if( username != null )
			{
				return ( String )username;
			}
			else
			{
				return null;
			}
		}
	}

	public String getRemoteAddress( String sessionID )
	{

		Object address;
		synchronized( addresses )
		{
			address = addresses.get( sessionID );
			if( address != null )
			{
				return ( String )address;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Returns the other sessions that share the given session's sign-on ID, leaving out the given
	 * session; IDs are compared case-insensitively. Example: with s1 and s2 mapped to X and s3
	 * mapped to Y, asking for s1 returns only s2. A session with no sign-on ID gets an empty
	 * array.
	 */
	public HttpSession[] getAssociatedSessions( String sessionID )
	{

		String ssoID = getSSOID( sessionID );

		ArrayList matchingIDList = new ArrayList();
		Object value = null;
		synchronized( ssoIDs )
		{
			String[] sessionIDs = ( String[] )ssoIDs.keySet().toArray( new String[ ssoIDs.size() ] );

			for( int i = 0; i < sessionIDs.length; i++ )
			{
				if( !sessionIDs[i].equalsIgnoreCase( sessionID ) )
				{
					value = ssoIDs.get( sessionIDs[i] );
					if( ( value != null ) && ( ssoID != null ) && ( ssoID.equalsIgnoreCase( ( String )value ) ) )
					{
						matchingIDList.add( sessionIDs[i] );
					}
				}
			}
		}

		// The matching IDs are collected under the ssoIDs lock and resolved under the sessions
		// lock separately, so a session removed in between is skipped by the null check.
		String matchingIDs[] = ( String[] )matchingIDList.toArray( new String[ matchingIDList.size() ] );

		ArrayList matchingSessions = new ArrayList();
		synchronized( sessions )
		{
			for( int i = 0; i < matchingIDs.length; i++ )
			{
				value = sessions.get( matchingIDs[i] );
				if( value != null )
				{
					matchingSessions.add( value );
				}
			}
		}

		return ( HttpSession[] )matchingSessions.toArray( new HttpSession[ matchingSessions.size() ] );
	}

	/**
	 * Like getAssociatedSessions, but it matches a given sign-on ID directly and includes every
	 * session that has it; singleSignOnID must be non-null whenever any mapping exists.
	 */
	public HttpSession[] getSessions( String singleSignOnID )
	{

		ArrayList matchingIDList = new ArrayList();
		Object value = null;
		synchronized( ssoIDs )
		{
			log.debug( ssoIDs );

			// Convert the set of keys to an array of Strings - one's corresponding to the key.
			String[] sessionIDs = ( String[] )ssoIDs.keySet().toArray( new String[ ssoIDs.size() ] );

			// Look for session ID's associated with the same Single Sign On user.
			for( int i = 0; i < sessionIDs.length; i++ )
			{
				value = ssoIDs.get( sessionIDs[i] );
				if( ( value != null ) && ( singleSignOnID.equalsIgnoreCase( ( String )value ) ) )
				{
					matchingIDList.add( sessionIDs[i] );
				}
			}
		}

		log.debug( matchingIDList );

		// Convert the ArrayList of session IDs associated with the Single Sign On user
		// specified to an array of Strings - one's corresponding to the value of the element.
		String matchingIDs[] = ( String[] )matchingIDList.toArray( new String[ matchingIDList.size() ] );

		ArrayList matchingSessions = new ArrayList();
		synchronized( sessions )
		{
			for( int i = 0; i < matchingIDs.length; i++ )
			{
				value = sessions.get( matchingIDs[i] );
				if( value != null )
				{
					matchingSessions.add( value );
				}
			}
		}

		return ( HttpSession[] )matchingSessions.toArray( new HttpSession[ matchingSessions.size() ] );
	}

	public String[] getSSOIDs()
	{

		ArrayList distinctSSOIDs = new ArrayList();
		String[] allSSOIDs;
		synchronized( ssoIDs )
		{
			allSSOIDs = ( String[] )ssoIDs.values().toArray( new String[ ssoIDs.size() ] );
		}

		for( int i = 0; i < allSSOIDs.length; i++ )
		{
			// Duplicates are removed with an exact, case-sensitive lookup, unlike the
			// case-insensitive matching elsewhere; for example, the values X, X and x give X and
			// x.
			if( !distinctSSOIDs.contains( allSSOIDs[i] ) )
			{
				distinctSSOIDs.add( allSSOIDs[i] );
			}
		}

		return ( String[] )distinctSSOIDs.toArray( new String[ distinctSSOIDs.size() ] );
	}
}
