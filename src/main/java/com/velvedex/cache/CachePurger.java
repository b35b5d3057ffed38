package com.velvedex.cache;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class implements a time based cache purging mechanism. To avoid
 * interfering with low memory conditions this class keeps a weak reference to
 * the NetcoolCache rather than a hard one. If this reference is ever whiped out
 * then the purge task would stop doing anything and then cancell itself.
 * <p>
 *
 */
public class CachePurger extends Timer {

    /**
     * Weak, so this timer never keeps the cache alive; once the cache is collected, get() returns
     * null.
     */
    private WeakReference cache;

    private int purgeInterval;

    private static Logger logger = Logger.getLogger(CachePurger.class);

    public CachePurger(NetcoolCache cache, int purgeInterval) {
        this.cache = new WeakReference(cache);
        this.purgeInterval = purgeInterval;
    }

    /**
     * Actually starts the task - keeps purging the cache indefinitely until the
     * cache weak reference has disappeared.
     */
    public void startTask() {
        logger.debug("Starting purge cache at interval " + purgeInterval);
        // Delay and period are both purgeInterval milliseconds; zero or less makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        this.scheduleAtFixedRate(new PurgeCacheTask(this), purgeInterval, purgeInterval);
    }

    /**
     * This task really purges the cache. It always has a reference to the
     * weakly reached cache. If this is ever unreachable then the task timer is
     * cancelled. If the cache is reachable then it will always be blocked
     * during the purge activity.
     */
    private static class PurgeCacheTask extends TimerTask {

        private final CachePurger purger;

        private PurgeCacheTask(CachePurger purger) {
            this.purger = purger;
        }

        public void run() {
            try {
                logger.debug("Purging the cache...");
                NetcoolCache cache = (purger.cache != null) ? (NetcoolCache) purger.cache.get() : null;
                if (cache != null) {

                    // Same monitor as putInCache and getFromCache, so those calls wait while a
                    // pass runs.
                    synchronized (cache.cacheHashMap) {
                        Iterator purgeIterator = cache.cacheHashMap.entrySet().iterator();
                        while (purgeIterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) purgeIterator.next();
                            CacheableObject cachedObject = (CacheableObject) entry.getValue();
                            if (cachedObject.isExpired()) {
                                // Removing through the iterator avoids
                                // ConcurrentModificationException during the walk.
                                purgeIterator.remove();
                                logger.debug("Remove expired object " + entry.getKey() + " from the cache");
                            }
                        }
                    }
                } else {
                    logger.warn("Cache for purge has disappeared - task timer cancelled");
                    // Cancels the timer, which ends its thread, so this task never runs again.
                    purger.cancel();
                }
            } catch (Exception e) {
                logger.warn("Error during cache purge operation", e);
            }

        }

    }

}
