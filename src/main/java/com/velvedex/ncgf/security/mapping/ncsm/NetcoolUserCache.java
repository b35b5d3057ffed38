/*
 * Holds a singleton TimerTask that caches user-administration data when the "cache.refresh"
 * property in server.props is positive: the administrable domains, the configured domain's users
 * as an array and by name, its groups, and the users that pass the fixed ncw_user/ncw_admin role
 * filter. initialize() fills the live caches once and schedules run() to repeat every
 * cache.refresh seconds. Each run rebuilds a parallel set of temp_ caches straight from the admin
 * interface and then swaps them in under the instance lock. The synchronized public getters return
 * cached data when caching is on and that cache is filled, and otherwise query the admin interface
 * directly. Domains are indexed by the configured domain id minus one.
 */
package com.velvedex.ncgf.security.mapping.ncsm;

import com.velvedex.common.config.GenericConfigRepository;
import com.velvedex.common.security.AdminDomainIfc;
import com.velvedex.common.security.AdminGroupIfc;
import com.velvedex.common.security.AdminIfc;
import com.velvedex.common.security.AdminRoleIfc;
import com.velvedex.common.security.AdminUserIfc;
import com.velvedex.common.security.SecurityModelException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.UserException;
import org.apache.log4j.Logger;

public class NetcoolUserCache extends TimerTask
{
	private static Logger log = Logger.getLogger(NetcoolUserCache.class);
	
	private static NetcoolUserCache instance = null;
	/**
	 * These are the live caches read by the getters; reInitialize() replaces them all together.
	 */
	private static HashMap userCache = null; 
	private static AdminDomainIfc[] domainCache = null;	
	private static AdminUserIfc[] allUsersCache = null;
	private static AdminGroupIfc[] allGroupsCache = null;
	private static HashMap filterUserCollection = null;

	/**
	 * Filled by setTempCache() during a refresh and nulled by destroyTemp() after the swap, so
	 * each refresh starts empty.
	 */
	private static HashMap temp_userCache = null; 
	private static AdminDomainIfc[] temp_domainCache = null;	
	private static AdminUserIfc[] temp_allUsersCache = null;
	private static AdminGroupIfc[] temp_allGroupsCache = null;
	private static HashMap temp_filterUserCollection = null;
	
	
	/**
	 * True only while setTempCache() runs, so setFilterUsers() reads fresh data instead of the
	 * live caches being replaced.
	 */
	private static boolean tempCacheRequired = false;

	/**
	 * Measured in seconds. The default of 0 leaves caching off, and the value is multiplied by
	 * 1000 for the Timer.
	 */
	private static long smUserCacheRefreshTime = 0;

    private static boolean cacheEnabled = false;
    
    static
    {
    	// For example, cache.refresh=300 enables caching with a refresh every 300000 ms; a missing
    	// value or 0 sends every getter straight to the admin interface.
    	smUserCacheRefreshTime = GenericConfigRepository.getIntegerProperty( "server.props", "cache.refresh", 0 );
    	
        if( smUserCacheRefreshTime > 0 ) cacheEnabled = true;
    }
    
    public static NetcoolUserCache getInstance()
    {
		if(instance == null)
			instance = new NetcoolUserCache();
	return instance;
    }
    
    private NetcoolUserCache()
    {}

    /**
     * The order of steps matters: domainCache must be set first because the users and groups steps
     * index into it, and allUsersCache must be set before setUserToCache reads it.
     */
    public void initialize()
    {
        if ( cacheEnabled )
        {
            log.debug("initializing user cache");
            try
            {
            	long start = System.currentTimeMillis();
            	
                String filterProfileUser = "role='ncw_user' OR role='ncw_admin'";
                
                domainCache = setDomainCache();
                allUsersCache =  setAllUsersToCache(); 
                userCache = setUserToCache(false);
                allGroupsCache = setAllGroupsTocache();
                filterUserCollection = new HashMap();
                filterUserCollection.put(filterProfileUser,setFilterUsers(filterProfileUser));
                
            	log.debug("The cache initialization completed in " + ((System.currentTimeMillis() - start) / 1000) + " seconds");
            }
            catch(SecurityModelException sme)
            {
                // Failures are only logged and the timer still starts, so a later refresh can fill
                // caches left null here.
                log.error(sme.getMessage(),sme);
            }
            catch(JetspeedSecurityException jse)
            {
                log.error(jse.getMessage(),jse);
            }
            startRefreshTimer();
        } 
    }
    
    /**
     * Builds a name-to-user map only while the chosen map is null. When users share a name, the
     * later one overwrites the earlier, and the map is empty when there are no domains.
     */
    private HashMap setUserToCache(boolean tempCache) throws SecurityModelException
    {
    	if( getAdminIfc() == null ) return null;
        
    	AdminUserIfc[] users = null;
        
        if(tempCache)
        {
	        if( temp_userCache == null )
    	    {
        		temp_userCache = new HashMap();
	            
        		if( temp_domainCache.length != 0 )
        		{
        			users = temp_allUsersCache;
        		}
        		
        		if( users != null )
        		{
        			for( int i=0; i<users.length; i++ )
        			{
        				temp_userCache.put(users[i].getName(),users[i]);
        			}
        		}
    	    }
	        
	        return temp_userCache;            	
        }
        else
        {
        	if( userCache == null )
        	{
        		userCache = new HashMap();
	            
        		if( domainCache.length != 0 )
        		{
        			users = allUsersCache; 
        		}
        		
        		if( users != null )
        		{
        			for( int i=0; i<users.length; i++ )
        			{
        				userCache.put(users[i].getName(),users[i]);
        			}
        		}
        	}
            
            return userCache;        	
        }
    }

    public synchronized AdminUserIfc getUser(String username) throws SecurityModelException
    { 
        // Once the map exists, an unknown name returns null with no fallback to a direct lookup.
        if ( cacheEnabled && userCache != null )
        { 
        	return (AdminUserIfc)userCache.get(username);
        }
        else
        {
        	return getNoncachedUser(username);
        }
    }
    
    private AdminUserIfc getNoncachedUser(String username) throws SecurityModelException
    {
    	AdminIfc adminIfc = getAdminIfc();
        if( adminIfc == null ) return null;
        
        AdminDomainIfc[] domains = adminIfc.getAdministrableDomains();        
        AdminUserIfc[] users = null;
        int domainId = new NetcoolJetspeedConfiguration().getDomainId();
        
        if( domains.length != 0 )
        {
            // The domain id is 1-based, so an id of 1 reads domains[0].
            users = domains[domainId-1].getAdministrableUsers();
        }
		
		if( users != null )
		{
			for( int i=0; i<users.length; i++ )
			{
				// A linear scan that returns the first exact, case-sensitive name match.
				if( users[i].getName().equals(username) ) return users[i];
			}
		}
		
        return null;        	
    }

	private AdminDomainIfc[] setDomainCache() throws SecurityModelException    
    {
		if(domainCache == null)
		{
			domainCache = getAdminIfc().getAdministrableDomains();
        }
        return domainCache;
    }
    
    public synchronized AdminDomainIfc[] getDomains() throws SecurityModelException
    {
    	if( cacheEnabled && domainCache != null )
    	{
    		return domainCache;
    	}
    	
    	return nonCachedDomains();
    }
	
	private AdminDomainIfc[] nonCachedDomains() throws SecurityModelException
	{
    	AdminIfc adminIfc = getAdminIfc();

    	if( adminIfc == null ) return null;
    	
    	return adminIfc.getAdministrableDomains();	
	}

    
    private AdminUserIfc[] setAllUsersToCache() throws SecurityModelException
    {
	int domainId = new NetcoolJetspeedConfiguration().getDomainId();
	
	// If the domain list is empty, the cache stays null and getAllUsersFromCache() falls back to a
	// direct query.
	if( allUsersCache == null && domainCache.length != 0 )
	{
		allUsersCache = domainCache[domainId-1].getAdministrableUsers();
	}
	return allUsersCache;
    }
    
    public synchronized AdminUserIfc[] getAllUsersFromCache() throws SecurityModelException
    {
        if( cacheEnabled && allUsersCache != null)
        {        
            return allUsersCache;
        }
        
        return getAllUsers();
    }
    
    private AdminUserIfc[] getAllUsers() throws SecurityModelException
    {
        AdminIfc adminIfc = getAdminIfc();

        if( adminIfc == null ) return null;
    	
        AdminDomainIfc[] domains = adminIfc.getAdministrableDomains();        
        AdminUserIfc[] users = null;
        int domainId = new NetcoolJetspeedConfiguration().getDomainId();
        
        if( domains.length != 0 )
        {
            users = domains[domainId-1].getAdministrableUsers();
        }
        return users;
    }
    
    private AdminGroupIfc[] setAllGroupsTocache() throws SecurityModelException
    {
	int domainId = new NetcoolJetspeedConfiguration().getDomainId();
        
	if (allGroupsCache == null && domainCache.length != 0)
	{
		allGroupsCache = domainCache[domainId-1].getAdministrableGroups(); 
	}
        
        return allGroupsCache;
    }
    
    public synchronized AdminGroupIfc[] getAllGroupsFromCache() throws SecurityModelException
    {
        if( cacheEnabled && allGroupsCache != null)
        {
            return allGroupsCache;
        }
        
        return getAllGroups();
    }
    
    private AdminGroupIfc[] getAllGroups() throws SecurityModelException
    {
        AdminIfc adminIfc = getAdminIfc();

        // Unlike getAllUsers(), which returns null, this method throws when no admin interface is
        // available.
        if( adminIfc == null ) throw new SecurityModelException("Unable to get a valid NCSM Admin object.");
    	
        AdminDomainIfc[] domains = adminIfc.getAdministrableDomains();        
        AdminGroupIfc[] groups = null;
        int domainId = new NetcoolJetspeedConfiguration().getDomainId();
        
        if( domains.length != 0 )
        {
            groups = domains[domainId-1].getAdministrableGroups();
        }
        return groups;
    }
    
    private AdminIfc getAdminIfc() throws SecurityModelException
    {
    	NetcoolJetspeedConfiguration config = null;
    	
		try 
		{
			config = new NetcoolJetspeedConfiguration(); 
		    // Each call builds a new configuration object and asks its admin user for a fresh
		    // admin interface.
		    return config.getAdminUser().getAdminIfc();			
		}
		catch (SecurityModelException e)
		{
			throw e;
		}
    }
    
    private void extractGroupRoles(AdminGroupIfc[] groups, int[] members, Collection roles) throws SecurityModelException
    {
    	// For each group id the user belongs to, adds the role names of the matching group.
    	// Because roles is normally a set, duplicates collapse.
    	for( int i=0; i<members.length; i++ )
    	{
    		for( int j=0; j<groups.length; j++)
    		{
    			if( members[i] == groups[j].getId() )
    			{
    				AdminRoleIfc[] groupRoles = groups[j].getAllRoles();
    				
    				for( int k=0; k<groupRoles.length; k++)
    				{
        				roles.add(groupRoles[k].getName());
    				}
    			}	
    		}	
    	}
    }

    public synchronized Collection getFilterUsers(String filterProfile) throws JetspeedSecurityException
    {
        // Only the fixed ncw_user/ncw_admin filter string is served from the cache; any other
        // filter is computed on every call.
        if ( cacheEnabled && filterUserCollection != null && "role='ncw_user' OR role='ncw_admin'".equals(filterProfile) )
        {
            return (Collection)filterUserCollection.get(filterProfile);
        }
        else
        {
            return setFilterUsers(filterProfile);
        }
    }

    private Collection setFilterUsers(String filterProfile) throws JetspeedSecurityException
    {
        //need this to add JetspeedUser objects to the Collection
        Collection userCollection = new HashSet();
        AdminUserIfc[] users = null;
        AdminGroupIfc[] groups = null;
        
        try
        {
            AdminDomainIfc[] domains = null;
            
            if ( cacheEnabled && tempCacheRequired != true )
            {
                users = getAllUsersFromCache();
	            groups = getAllGroupsFromCache();
            }
            else
            {
            	int domainId = new NetcoolJetspeedConfiguration().getDomainId();
                domains = getAdminIfc().getAdministrableDomains();
                if( domains.length != 0 )
                {
                    users = domains[domainId-1].getAdministrableUsers();
                    groups = domains[domainId-1].getAdministrableGroups();
                }
            }

			// If users or groups are null, for example because there are no domains, an empty set
			// is returned.
			if( users != null && groups != null )
			{
				UserFilter filter = new UserFilter(filterProfile);
				for(int i=0;i < users.length;i++)
				{
					// A user's roles are their direct roles plus the roles of every group they
					// belong to, and UserFilter.match decides inclusion on that combined set.
					Collection roles = new HashSet();
					
					AdminRoleIfc[] userRoles = users[i].getAllRoles();
					
					for( int j=0; j<userRoles.length; j++)
					{
						roles.add(userRoles[j].getName());
					}
					
					extractGroupRoles(groups,users[i].getMembers(),roles);
					
					if(filter.match(roles))
					{
						userCollection.add (new NetcoolJetspeedUser(users[i]));
					}
				}
			}
        }
        catch (SecurityModelException e)
        {
			log.error(e.getMessage(),e);
            // Callers see only Jetspeed exceptions, so the model exception is wrapped in a
            // UserException with the same message.
            throw new UserException (e.getMessage());
        }
        return userCollection;
    }

    private void destroyTemp()
    {
		temp_domainCache = null;	
		temp_allUsersCache = null;
		temp_userCache = null;
		temp_allGroupsCache = null;
		temp_filterUserCollection = null;
    }
    
   private void setTempCache()
    {
        if ( cacheEnabled )
        {
            try
            {
    			log.debug("NetcoolUserCache trying to populate a temp cache");
            	
            	long start = System.currentTimeMillis(); 
            	
            	tempCacheRequired = true;
                
                String filterProfileUser = "role='ncw_user' OR role='ncw_admin'";
                
                temp_domainCache = nonCachedDomains();
                temp_allUsersCache =  getAllUsers(); 
                temp_userCache = setUserToCache(true);
                temp_allGroupsCache = getAllGroups();
                temp_filterUserCollection = new HashMap();
                temp_filterUserCollection.put(filterProfileUser,setFilterUsers(filterProfileUser));
            
            	log.debug("Temp cache constructed in " + ((System.currentTimeMillis() - start) / 1000) + " seconds");
            }
            catch(SecurityModelException sme)
            {
                log.error(sme.getMessage(),sme);
            }
            catch(JetspeedSecurityException jse)
            {
            	log.error(jse.getMessage(),jse);
            }
        } 

        // Reset whether or not the build succeeded, so later filter calls go back to using the
        // live caches.
        tempCacheRequired = false;
        
    }
    
    private synchronized void reInitialize()
    {
        // If building the temp caches failed partway, the fields still null are swapped in as
        // null, and the getters then query directly until a later refresh fills them.
        domainCache = temp_domainCache;	
        allUsersCache = temp_allUsersCache;
        userCache = temp_userCache;
        allGroupsCache = temp_allGroupsCache;
        filterUserCollection = temp_filterUserCollection;
        
        // clean up the temporary reference 'cause we don't need it anymore
        destroyTemp();    	
    }
    
    private void startRefreshTimer()
    {
    	if( cacheEnabled )
    	{
    		// The singleton is the task itself, and a TimerTask can be scheduled only once, so
    		// calling initialize() again with caching on throws IllegalStateException. The first
    		// refresh runs one period after the start.
    		new Timer().schedule(NetcoolUserCache.getInstance(),smUserCacheRefreshTime*1000,smUserCacheRefreshTime*1000);
    	}
    }
    
	public void run()
	{
		// Exceptions are caught because an uncaught one would end the Timer thread and stop all
		// later refreshes.
		try
		{
			this.setTempCache();
			// Only the swap holds the instance lock. The slow rebuild runs unlocked, so getters
			// keep serving the old caches until the swap.
			this.reInitialize();
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
	}
}
