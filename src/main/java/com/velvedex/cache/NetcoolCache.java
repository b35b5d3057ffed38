package com.velvedex.cache;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class NetcoolCache {

    /**
     * Every access locks this map, including the purge pass in CachePurger.
     */
    protected HashMap cacheHashMap = new HashMap();

    private CachePurger purgingTimer;

    private static Logger logger = Logger.getLogger(NetcoolCache.class);

    public NetcoolCache() {

    }

    public void initialize(int purgeInterval) {
        CachePurger timer = null;
        try {
            timer = new CachePurger(this, purgeInterval);
            timer.startTask();
            // Set only after the task has started, so finalize has a timer to cancel only when
            // purging is running.
            this.purgingTimer = timer;
        } catch (Exception e) {
            logger.error("Cannot start purge thread for cache - aborting", e);
            try {
                timer.cancel();
            } catch (Exception e1) {
                logger.error("Cannot stop purge thread for cache", e1);
            }
        }
    }

    /**
     * Runs only once the cache is unreachable, which the purger's weak reference allows;
     * cancelling ends the timer thread.
     */
    public void finalize() {
        if (this.purgingTimer != null) {
            this.purgingTimer.cancel();
        }
    }

    /**
     * To put an object in cache Accessed by the public methods of cache
     * sub-classes
     */
    protected void putInCache(CacheableObject anObject) {
        synchronized (cacheHashMap) {
            // A same identifier replaces the earlier entry; the log text calls toString even when
            // debug is off.
            cacheHashMap.put(anObject.getIdentifier(), anObject);
            logger.debug("Put object  <" + anObject + "> in cache with id <" + anObject.getIdentifier() + ">");
        }
    }

    /**
     * Accessed by the public methods of cache sub-classes
     * 
     * @param anIdentifier the identifier of the object
     * @return the retrieved CacheableObject or null if didn't find or expired
     */
    protected CacheableObject getFromCache(Object anIdentifier) {
        CacheableObject dbObjectClass = null;
        synchronized (cacheHashMap) {
            Object value = cacheHashMap.get(anIdentifier);
            // purge the cached object
            if (value != null) {
                dbObjectClass = (CacheableObject) value;
                // Expired entries are dropped on read as well, so callers never get one between
                // purge passes.
                if (dbObjectClass.isExpired()) {
                    logger.debug("Object <" + dbObjectClass + "> is expired: removing");
                    cacheHashMap.remove(anIdentifier);
                    dbObjectClass = null;
                }
            } else {
                logger.debug("Could not find cached object for <" + anIdentifier + ">");
            }
        }
        return dbObjectClass;
    }

}
