package com.velvedex.ncgf.tomcat.session;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionList
{
	private static HashMap sessions = new HashMap();

	private static SessionList instance = null;

	private static HashMap map = new HashMap();

	private static HashMap usernames = new HashMap();

	private static HashMap addresses = new HashMap();

	private static Logger log = Logger.getLogger( SessionList.class );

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
			if( !sessions.containsKey( session.getId() ) )
			{
				log.debug( "Adding Session[" + session.getId() + "]" );

				sessions.put( session.getId(), session );
			}
		}
	}

	public void addSessionSSOID( HttpSession session, String ssoID )
	{

		synchronized( sessions )
		{
			if( !sessions.containsKey( session.getId() ) )
			{
				sessions.put( session.getId(), session );
			}
		}

		synchronized( map )
		{
			if( ( ssoID != null ) && ( !ssoID.equalsIgnoreCase( "" ) ) )
			{
				map.put( session.getId(), ssoID );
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

		synchronized( map )
		{
			if( map.containsKey( sessionID ) )
			{
				log.debug( "Removing ssoID for session[" + sessionID + "]" );

				map.remove( sessionID );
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
			return ( HttpSession[] )sessions.values().toArray( new HttpSession[ sessions.size() ] );
		}
	}

	public String getSSOID( String sessionID )
	{

		Object temp;
		synchronized( map )
		{
			temp = map.get( sessionID );
			if( temp != null )
			{
				return ( String )temp;
			}
			else
			{
				return null;
			}
		}
	}

	public String getUsername( String sessionID )
	{

		Object temp;
		synchronized( usernames )
		{
			temp = usernames.get( sessionID );
			if( temp != null )
			{
				return ( String )temp;
			}
			else
			{
				return null;
			}
		}
	}

	public String getRemoteAddress( String sessionID )
	{

		Object temp;
		synchronized( addresses )
		{
			temp = addresses.get( sessionID );
			if( temp != null )
			{
				return ( String )temp;
			}
			else
			{
				return null;
			}
		}
	}

	public HttpSession[] getAssociatedSessions( String sessionID )
	{

		String ssoID = getSSOID( sessionID );

		ArrayList temp2 = new ArrayList();
		Object temp = null;
		synchronized( map )
		{
			String[] su = ( String[] )map.keySet().toArray( new String[ map.size() ] );

			for( int i = 0; i < su.length; i++ )
			{
				if( !su[i].equalsIgnoreCase( sessionID ) )
				{
					temp = map.get( su[i] );
					if( ( temp != null ) && ( ssoID != null ) && ( ssoID.equalsIgnoreCase( ( String )temp ) ) )
					{
						temp2.add( su[i] );
					}
				}
			}
		}

		String hs[] = ( String[] )temp2.toArray( new String[ temp2.size() ] );

		ArrayList temp3 = new ArrayList();
		synchronized( sessions )
		{
			for( int i = 0; i < hs.length; i++ )
			{
				temp = sessions.get( hs[i] );
				if( temp != null )
				{
					temp3.add( ( HttpSession )temp );
				}
			}
		}

		return ( HttpSession[] )temp3.toArray( new HttpSession[ temp3.size() ] );
	}

	public HttpSession[] getSessions( String singleSignOnID )
	{

		ArrayList temp2 = new ArrayList();
		Object temp = null;
		synchronized( map )
		{
			log.debug( map );

			// Convert the set of keys to an array of Strings - one's corresponding to the key.
			String[] su = ( String[] )map.keySet().toArray( new String[ map.size() ] );

			// Look for session ID's associated with the same Single Sign On user.
			for( int i = 0; i < su.length; i++ )
			{
				temp = map.get( su[i] );
				if( ( temp != null ) && ( singleSignOnID.equalsIgnoreCase( ( String )temp ) ) )
				{
					temp2.add( su[i] );
				}
			}
		}

		log.debug( temp2 );

		// Convert the ArrayList of session IDs associated with the Single Sign On user
		// specified to an array of Strings - one's corresponding to the value of the element.
		String hs[] = ( String[] )temp2.toArray( new String[ temp2.size() ] );

		ArrayList temp3 = new ArrayList();
		synchronized( sessions )
		{
			for( int i = 0; i < hs.length; i++ )
			{
				temp = sessions.get( hs[i] );
				if( temp != null )
				{
					temp3.add( ( HttpSession )temp );
				}
			}
		}

		return ( HttpSession[] )temp3.toArray( new HttpSession[ temp3.size() ] );
	}

	public String[] getSSOIDs()
	{

		ArrayList temp = new ArrayList();
		Object temp2 = null;
		String[] su;
		synchronized( map )
		{
			su = ( String[] )map.values().toArray( new String[ map.size() ] );
		}

		for( int i = 0; i < su.length; i++ )
		{
			if( !temp.contains( su[i] ) )
			{
				temp.add( su[i] );
			}
		}

		return ( String[] )temp.toArray( new String[ temp.size() ] );
	}
}
