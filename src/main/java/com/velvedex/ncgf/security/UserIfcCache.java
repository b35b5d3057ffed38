package com.velvedex.ncgf.security;

import com.velvedex.cache.CacheableObject;
import com.velvedex.cache.NetcoolCache;
import com.velvedex.common.security.UserIfc;

import org.apache.log4j.Logger;

/**
 * A cache for UserIfc objects
 *
 * To Do later - make this cache hold any type of object, not just UserIfc
 *   details - because it is effectively a hashmap that 'expires' entries, so
 *   it could be useful elsewhere.
 */
public class UserIfcCache extends NetcoolCache {
    public static final int DEFAULT_DATA_TIME_TO_LIVE_IN_MINUTES = 2880; //2880 minutes = 48 hours
    public static final int DEFAULT_CACHE_CULL_IN_MS = 5 * 60 * 1000; //5 minutes
    private static UserIfcCache instance = null;
    private static Logger logger = Logger.getLogger(UserIfcCache.class);
    private int dataTimeToLiveInMinutes = 0;

	/**
	 * The arguments only take effect on the first call. Later calls return the existing instance
	 * with its original cull interval and time to live.
	 */
	public static synchronized UserIfcCache getInstance(int cacheCullIntervalInMs, int dataTimeToLiveInMinutes) {
		if(instance == null) {
			//cache does not yet exist - create it now
			instance = new UserIfcCache();
			instance.initialize(cacheCullIntervalInMs);
			// Both settings are in place before the instance is returned, under the class lock.
			instance.dataTimeToLiveInMinutes = dataTimeToLiveInMinutes;			
		}
	    return instance;
	}
    
	public void put(String key, UserIfc value) {
		putInCache(new CacheableObject(value, key, dataTimeToLiveInMinutes));
	}
	
    /**
     * Returns null for a key not found and also when reading the entry fails. A failure is only
     * logged.
     */
    public UserIfc get(String cacheKey) {
        try {
        	CacheableObject value = null;
        	if( (value = getFromCache(cacheKey)) == null) {
        		return null;
        	}
   	    	return (UserIfc)value.getObject();
        }
        catch (Exception e) {
            logger.error("Could not get user '" + cacheKey + "'from cache", e);
        }
        return null;
    }
    
}
