/*
 * Holds one row of session reporting data: either one HTTP session or one single sign-on group,
 * with its IDs, context name, client address, user name and millisecond timestamps. The
 * no-argument constructor leaves the strings null and the longs zero, and the caller fills them in
 * through the setters; the seven-argument constructor sets every field at once.
 */
package com.velvedex.ncgf.tomcat.session;

public class HttpSessionInfo
{
	private String sessionID = null;

	private String contextName = null;

	private long lastAccessed;

	private long created;

	private String singleSignOnID = null;

	/**
	 * Wall-clock milliseconds at which the full constructor built this object; it stays 0 after
	 * the no-argument constructor unless setInfoAge is called.
	 */
	private long infoAge;

	private String username = null;

	private String ipAddress = null;

	public String getSessionID()
	{

		return sessionID;
	}

	public void setSessionID( String sessionID )
	{

		this.sessionID = sessionID;
	}

	public String getContextName()
	{

		return contextName;
	}

	public void setContextName( String contextName )
	{

		this.contextName = contextName;
	}

	public long getLastAccessed()
	{

		return lastAccessed;
	}

	public void setLastAccessed( long lastAccessed )
	{

		this.lastAccessed = lastAccessed;
	}

	public long getCreated()
	{

		return created;
	}

	public void setCreated( long created )
	{

		this.created = created;
	}

	public String getSingleSignOnID()
	{

		return singleSignOnID;
	}

	public void setSingleSignOnID( String singleSignOnID )
	{

		this.singleSignOnID = singleSignOnID;
	}

	public long getInfoAge()
	{

		return infoAge;
	}

	public void setInfoAge( long infoAge )
	{

		this.infoAge = infoAge;
	}

	public String getUsername()
	{

		return username;
	}

	public void setUsername( String username )
	{

		this.username = username;
	}

	public String getIpAddress()
	{

		return ipAddress;
	}

	public void setIpAddress( String ipAddress )
	{

		this.ipAddress = ipAddress;
	}

	public HttpSessionInfo()
	{

		super();
	}

	public HttpSessionInfo( String username, String sessionID, String singleSignOnID, String contextName,
							String ipAddress, long lastAccessed, long created )
	{

		super();

		this.username = username;
		// Taken from the clock here rather than passed in, so it records when the snapshot was
		// made, not any time of the session itself.
		this.infoAge = System.currentTimeMillis();
		this.sessionID = sessionID;
		this.contextName = contextName;
		this.lastAccessed = lastAccessed;
		this.created = created;
		this.singleSignOnID = singleSignOnID;
		this.ipAddress = ipAddress;
	}
}
