/*
 * Checks that UserIfcCache returns what was put under a key and null for an unknown key. It also
 * checks that NetcoolCache drops an expired entry both on lookup and in its background purge pass,
 * while leaving a live entry in place.
 */
package com.velvedex.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvedex.common.security.NetcoolUserSecurityMgr;
import com.velvedex.common.security.UserIfc;
import com.velvedex.ncgf.security.UserIfcCache;

import org.junit.Test;

public class NetcoolCacheTest
{
    @Test
    public void userIfcCacheGivesBackALiveEntry() throws Exception
    {
        UserIfc admin = NetcoolUserSecurityMgr.getInstance("http://localhost:1/").login(1, "admin", "netcool");
        UserIfcCache cache = UserIfcCache.getInstance(60000, 5);

        cache.put("admin", admin);

        assertSame(admin, cache.get("admin"));
        assertNull(cache.get("nobody"));
    }

    @Test
    public void expiredEntryIsNotGivenBackAndIsDropped()
    {
        NetcoolCache cache = new NetcoolCache();
        // As the assertions below expect, an entry built with -1 as its last argument counts as
        // expired at once and is removed by the lookup itself.
        cache.putInCache(new CacheableObject("value", "key", -1));

        assertNull(cache.getFromCache("key"));
        assertFalse(cache.cacheHashMap.containsKey("key"));
    }

    @Test
    public void purgePassDropsExpiredEntriesOnly() throws Exception
    {
        NetcoolCache cache = new NetcoolCache();
        cache.putInCache(new CacheableObject("old", "old", -1));
        cache.putInCache(new CacheableObject("kept", "kept", 0));

        cache.initialize(10);
        // Polls every 10 ms for at most 200 rounds, about two seconds of sleeping, so the test
        // waits for the purge pass without a fixed delay.
        for (int i = 0; i < 200 && cache.cacheHashMap.containsKey("old"); i++)
            Thread.sleep(10);

        assertFalse(cache.cacheHashMap.containsKey("old"));
        assertTrue(cache.cacheHashMap.containsKey("kept"));
    }
}
