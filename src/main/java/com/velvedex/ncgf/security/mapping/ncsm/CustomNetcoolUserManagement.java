/*
 * Exposes Jetspeed user and credential management as a Turbine service by forwarding user reads,
 * writes and password operations to one NetcoolUserManagement instance, while filtered user
 * listings come from the shared NetcoolUserCache singleton. init prepares the cache before the
 * delegate, so it must run before getUsers(filter) or the forwarded calls are used.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.security.AdminGroupIfc;
import com.velvedex.common.security.AdminIfc;
import com.velvedex.common.security.AdminRoleIfc;
import com.velvedex.common.security.SecurityModelException;

import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletConfig;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.services.security.CredentialsManagement;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.UserManagement;
import org.apache.log4j.Logger;
import org.apache.turbine.services.InitializationException;
import org.apache.turbine.services.TurbineBaseService;

public class CustomNetcoolUserManagement extends TurbineBaseService implements UserManagement, CredentialsManagement
{
	/**
	 * One delegate per service instance, created at construction; each user and password method
	 * below forwards to it unchanged, exceptions included.
	 */
	private NetcoolUserManagement _userMgmt = new NetcoolUserManagement();

	/** Logging **/
	private static Logger log = Logger.getLogger(CustomNetcoolUserManagement.class);

	public Iterator getUsers( String filter ) throws JetspeedSecurityException
	{
		NetcoolUserCache userCache = NetcoolUserCache.getInstance();

		// The filter goes to the cache as is, and the resulting collection is exposed only through
		// its iterator.
		return userCache.getFilterUsers( filter ).iterator();
	}

	/**
	 * Appends the role names of each available group whose id appears in groups. A group id listed
	 * twice, or matched by two available entries, adds its names again, so whether duplicates
	 * remain depends on the Collection passed in. Ids with no matching group add nothing.
	 */
	private void extractGroupRoles(AdminGroupIfc[] available, int [] groups, Collection roles) throws SecurityModelException
	{
		for( int i = 0; i<groups.length; i++ )
		{
			for( int j = 0; j<available.length; j++ )
			{
				if( groups[i] == available[j].getId() )
				{	
					for( AdminRoleIfc adminRole : available[j].getAllRoles() )
						roles.add( adminRole.getName() );
				}
			}
		}		
	}	

	/**
	 * Builds a new NetcoolJetspeedConfiguration on every call and returns its admin user's
	 * AdminIfc; a SecurityModelException from either step reaches the caller unchanged.
	 */
	private AdminIfc getAdminIfc() throws SecurityModelException
	{
		NetcoolJetspeedConfiguration config = null;
                AdminIfc adminIfc = null;

		try
		{
			config = new NetcoolJetspeedConfiguration();
        	        adminIfc = config.getAdminUser().getAdminIfc();
		}
		catch( SecurityModelException sme )
		{
			throw sme;
		}
		return adminIfc;
	}

	public void addUser( JetspeedUser user ) throws JetspeedSecurityException
	{
		_userMgmt.addUser( user );
	}

	public void removeUser( Principal user ) throws JetspeedSecurityException
	{
		this._userMgmt.removeUser( user );
	}

	public void saveUser( JetspeedUser user ) throws JetspeedSecurityException
	{
		_userMgmt.saveUser( user );
	}

	public JetspeedUser getUser( Principal login ) throws JetspeedSecurityException
	{
		return _userMgmt.getUser( login );
	}

	public Iterator getUsers() throws JetspeedSecurityException
	{
		return _userMgmt.getUsers();
	}

	public void changePassword( JetspeedUser user, String old_passwd, String new_passwd ) throws JetspeedSecurityException
	{
		_userMgmt.changePassword( user, old_passwd, new_passwd );
	}

	public void forcePassword( JetspeedUser user, String password ) throws JetspeedSecurityException
	{
		_userMgmt.forcePassword( user, password );
	}

    public String encryptPassword( String plainPassword ) throws JetspeedSecurityException
    {
		return _userMgmt.encryptPassword( plainPassword );
    }

	public synchronized void init( ServletConfig config ) throws InitializationException 
	{
		NetcoolUserCache userCache = NetcoolUserCache.getInstance();

            userCache.initialize();
            
        _userMgmt.init( config );
	}
}
